/*
 * Holds a byte array with a count, a flag and a version. They are set once in the constructor and
 * read through getters, and the array is stored exactly as passed.
 */
package support;

public class ChunkData {

	private byte[] data;
	private int count;
	private boolean flag;
	private int version;

	public ChunkData(byte[] data, int count, boolean flag, int version) {
		this.data = data;
		this.count = count;
		this.flag = flag;
		this.version = version;
	}

	public byte[] getData() {
		return data;
	}

	public int getVersion() {
		return version;
	}
	
	public int getCount() {
		return count;
	}

	public boolean isFlag() {
		return flag;
	}
}
