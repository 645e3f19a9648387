package app.player;

/**
 * Nhận dữ liệu từ StreamPlayer
 */
public interface DataListener {
    /**
     * Interface để thực hiện callback từ StreamPlayer
     * @param dataBuffer dữ liệu nhận được
     * @param length độ dài dữ liệu
     */
        public void onData(byte[] dataBuffer, int length);
    }
