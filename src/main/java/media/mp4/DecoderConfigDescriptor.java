/*
 * Serializes a decoder configuration descriptor: a tag byte, a one-byte body length, thirteen
 * fixed bytes of settings, then the nested AudioSpecificInfo bytes. getSize and toByteBuffer share
 * the same arithmetic, so the buffer is allocated to exactly what is written. audioSpecificInfo
 * must be set before either is called, or they throw NullPointerException. The dead bytes and the
 * profile-level list appear only in toString and are not written.
 */
package media.mp4;

import app.velvetec.BytesUtil;
import app.velvetec.IsoTypeWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

public class DecoderConfigDescriptor extends BaseDescriptor {
    private static Logger LOGGER = Logger.getLogger(DecoderConfigDescriptor.class.getName());
    int objectTypeIndication;
    int streamType;
    int upStream;
    int bufferSizeDB;
    long maxBitRate;
    long avgBitRate;

    byte[] configDescriptorDeadBytes;
    AudioSpecificInfo audioSpecificInfo;
    List<Object> profileLevelIndicationDescriptors = new ArrayList<Object>();

    @Override
    public ByteBuffer toByteBuffer() {
        ByteBuffer data = ByteBuffer.allocate(getSize());
        IsoTypeWriter.writeUInt8(data, 0x04);
        // The length byte excludes the two header bytes, so a 2-byte AudioSpecificInfo gives a
        // size of 17 and writes 15.
        IsoTypeWriter.writeUInt8(data, getSize() - 2);
        IsoTypeWriter.writeUInt8(data, objectTypeIndication);
        // Packs streamType into the upper bits, upStream into bit 1, and always sets the lowest
        // bit; streamType 5 with upStream 0 gives 0x15.
        IsoTypeWriter.writeUInt8(data, (streamType << 2) | (upStream << 1) | 1);
        IsoTypeWriter.writeUInt24(data, bufferSizeDB);
        IsoTypeWriter.writeUInt32(data, maxBitRate);
        IsoTypeWriter.writeUInt32(data, avgBitRate);
        // Copies the entire backing array of the serialized info, so its length has to equal
        // getSerializedSize for the buffer to fill exactly.
        data.put(audioSpecificInfo.serialize().array());
        return data;
    }

    @Override
    public int getSize() {
        // 13 = 1 object type + 1 stream byte + 3 buffer size + 4 max bitrate + 4 average bitrate.
        return 2 + 13 + audioSpecificInfo.getSerializedSize();
    }

    public void setAudioSpecificInfo(AudioSpecificInfo audioSpecificInfo) {
        this.audioSpecificInfo = audioSpecificInfo;
    }

    public void setAvgBitRate(long avgBitRate) {
        this.avgBitRate = avgBitRate;
    }

    public void setBufferSizeDB(int bufferSizeDB) {
        this.bufferSizeDB = bufferSizeDB;
    }

    public void setMaxBitRate(long maxBitRate) {
        this.maxBitRate = maxBitRate;
    }

    public void setObjectTypeIndication(int objectTypeIndication) {
        this.objectTypeIndication = objectTypeIndication;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    @Override
    public String toString() {
        return "DecoderConfigDescriptor" +
                "{objectTypeIndication=" + objectTypeIndication +
                ", streamType=" + streamType +
                ", upStream=" + upStream +
                ", bufferSizeDB=" + bufferSizeDB +
                ", maxBitRate=" + maxBitRate +
                ", avgBitRate=" + avgBitRate +
                ", decoderSpecificInfo=" + null +
                ", audioSpecificInfo=" + audioSpecificInfo +
                ", configDescriptorDeadBytes=" + BytesUtil.format((configDescriptorDeadBytes == null ? new byte[0] : configDescriptorDeadBytes)) +
                ", profileLevelIndicationDescriptors=" + (profileLevelIndicationDescriptors == null ? "null" : Arrays.asList(profileLevelIndicationDescriptors).toString()) +
                '}';
    }
}
