/*
 * Converts a PCM file in the data directory into an m4a file on a background thread. Callers must
 * call configure() first, which creates the MediaCodec encoder. They may then call
 * moveOutputFile() to place the PCM at workDir/pcm.dat, and finally call startAsync(). runEncoding
 * feeds the PCM to encodeChunk in 2048-byte chunks, then drainToEnd empties the codec and muxToM4a
 * builds audio.m4a. pcmBuffer is shared state: encoded ADTS packets gather there and are appended
 * to aacdata.dat in batches, so that file becomes a raw ADTS stream.
 */
package app.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;

import v9.AppConfig;
import app.util2.AppHelper;
import app.util2.DataReader;
import app.util2.FileUtils;
import app.util2.HttpResponse;

/**
 *  将pcm.dat中的PCM数据用MediaCodec编码为AAC(ADTS)，再封装为m4a文件
 */
public class AacEncoder {
    /**
     * Callbacks run on the thread started by startAsync(). Progress goes from 0 to 0.9 while encoding
     * and from 0.9 to 1.0 while building the m4a.
     */
    public interface EncoderListener {
        void onProgress(float progress);
        void onSuccess(String outputFilePath);
        void onError(String errorMsg);
    }

    /**
     * Created by configure(). releaseCodec() sets it to null, which turns any later release into a
     * no-op.
     */
    MediaCodec codec;
    ByteBuffer inputBuffer;
    ByteBuffer outputBuffer;
    /**
     * Legacy buffer arrays. encodeChunk fetches both again on every call, and drainToEnd fetches
     * the output array again after a buffers-changed notice.
     */
    ByteBuffer[] inputBuffers;
    ByteBuffer[] outputBuffers;
    MediaCodec.BufferInfo bufferInfo;
    int inputIndex;
    int outputIndex;
    /**
     * sampleRate and channelCount are set by configure() and written into every ADTS header, so
     * they must match the codec's input format.
     */
    int sampleRate;
    int channelCount = 2;
    int bytesWritten = 0;

    /**
     * Scratch packet holding 7 header bytes followed by the frame payload. It is reallocated only
     * when a larger frame arrives, so it can be longer than the current packet and only
     * outPacketSize bytes are used.
     */
    byte[] adtsBuffer = null;
    int pendingBytes = 0;
    EncoderListener listener;

    String workDir;
    String aacFileName;
    String m4aFileName;
    String pcmFileName;
    /**
     * Staging buffer. Bytes present when runEncoding starts are flushed to pcm.dat; after that it
     * collects ADTS packets for aacdata.dat.
     */
    HttpResponse pcmBuffer;
    /**
     * Checked by the read loop and before onSuccess; runEncoding resets it to false on entry.
     */
    boolean stopped;

    public AacEncoder(EncoderListener listener) {
        super();
        this.listener = listener;
        this.workDir = AppConfig.dataDir;
        this.aacFileName = "aacdata.dat";
        this.m4aFileName = "audio.m4a";
        this.pcmFileName = "pcm.dat";
        this.pcmBuffer = new HttpResponse(256 * 1024);

        // flushToFile appends rather than overwrites, so a leftover aacdata.dat is removed here to
        // keep earlier packets out of the new stream.
        FileUtils.deleteInDir(this.workDir,this.aacFileName);
    }

    // ADTS头共有7个字节，分为2部分adts_fixed_header和adts_variable_header。字节之间是按顺序到来的，但是每个字节内部，是高位（MSB）到低位（LSB）的顺序
    // length应该是编码后一帧aac数据长度+7的和，注意：7是adts头长度
    private void writeAdtsHeader(byte[] packet, int length) {
        // Sample rates not listed below keep index 4.
        int freqIdx = 4; // 44.1KHz(decimal:4)
        // 48kHz(decimal:3)  44.1kHz(decimal:4)  32kHz(decimal:5) 24kHz (decimal:6)
        // fill in ADTS data
        byte profile = 2;		// AAC LC, object type = 2
        byte chanCfg = (byte)channelCount;		// follows the channel count given to configure()
        if (sampleRate == 96000) freqIdx = 0;
        else if (sampleRate == 88200) freqIdx = 1;
        else if (sampleRate == 64000) freqIdx = 2;
        else if (sampleRate == 48000) freqIdx = 3;
        else if (sampleRate == 44100) freqIdx = 4;
        else if (sampleRate == 32000) freqIdx = 5;
        else if (sampleRate == 24000) freqIdx = 6;
        else if (sampleRate == 22050) freqIdx = 7;
        else if (sampleRate == 16000) freqIdx = 8;
        else if (sampleRate == 12000) freqIdx = 9;
        else if (sampleRate == 11025) freqIdx = 10;
        else if (sampleRate == 8000 ) freqIdx = 11;
        // Frame length is a 13-bit field spread over bytes 3 to 5, so packets up to 8191 bytes
        // fit. Example with 44100 Hz, 2 channels and a 371-byte frame (length 378): byte 2 =
        // (1<<6)+(4<<2)+(2>>2) = 0x50, byte 3 = (2<<6)+(378>>11) = 0x80, byte 4 = 378>>3 = 0x2F,
        // byte 5 = (2<<5)+0x1F = 0x5F.
        packet[0] = (byte)0xFF;			// 11111111  	= syncword ,前8bit
        packet[1] = (byte)0xF9;			// 1111 1 00 1 	= syncword后4bit / MPEG-2 / layer 00 / protection absent
        packet[2] = (byte)(((profile-1)<<6) + (freqIdx<<2) +(chanCfg>>2));	// profile 2bit + 采样率索引 4bit + private 1bit + 声道配置高1bit
        packet[3] = (byte)(((chanCfg&3)<<6) + (length>>11));                 // 声道配置低2bit + 帧长度高2bit
        packet[4] = (byte)((length&0x7FF) >> 3);                             // 帧长度中间8bit
        packet[5] = (byte)(((length&7)<<5) + 0x1F);                          // 帧长度低3bit + buffer fullness高5bit
        packet[6] = (byte)0xFC;                                              // FC 1111 1100 buffer fullness低6bit + 2bit帧数
    }

    /**
     * Returns true only if the 4-byte '.raw' tag matches and the later range check passes. A
     * missing file, a read shorter than 44 bytes or any exception gives false. intVals needs at
     * least four slots, and they stay filled even when the range check then returns false.
     */
    public static boolean readWavInfo(String filePath, int[] intVals) {
        try {
            InputStream inputStream = openFile(filePath);
            if (inputStream == null) {
                AppHelper.logError("AudioIO getRawPCMInfos: "+filePath+" inputStream is null");
                return false;
            }
            byte[] headerBuffer = new byte[44];
            int nRead;
            try {
                nRead = inputStream.read(headerBuffer);
            } catch (Throwable ex) {
                inputStream.close();
                throw ex;
            }
            if (nRead<headerBuffer.length) {
                AppHelper.logError("AudioIO getRawPCMInfos: "+filePath+" bytes < "+headerBuffer.length);
                inputStream.close();
                return false;
            }
            boolean valid = true;
            if (!(headerBuffer[0] == '.' && headerBuffer[1] == 'r' && headerBuffer[2] == 'a' && headerBuffer[3] == 'w')) {
                valid = false;
                AppHelper.logError("AudioIO getRawPCMInfos: bad signature");
            }
            if (valid) {
                DataReader headerReader = new DataReader(headerBuffer, 0, headerBuffer.length);
                headerReader.skipBytes(4);
                intVals[0] = headerReader.readIntLe(); //header length
                intVals[1] = headerReader.readIntLe(); //sample rate
                intVals[2] = headerReader.readIntLe(); //wav sample bytes
                intVals[3] = headerReader.readIntLe();
                AppHelper.logError("AudioIO getRawPCMInfos: OK");

                // Accepts at most 2 bytes per sample and rates from 8000 to 48000. For example,
                // 44100 with 2 passes and 96000 fails.
                if (intVals[2] > 2 || intVals[1]>48000 || intVals[1]<8000) valid = false;
            }
            inputStream.close();
            return valid;
        } catch (Throwable ex) {
            ex.printStackTrace();
            AppHelper.logError("AudioIO getRawPCMInfos: exception: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Returns an open stream, or null when the file does not exist or cannot be opened; the caller
     * must close it.
     */
    public static InputStream openFile(String filePath) {
        File file = null;
        InputStream inputStream = null;
        try {
            file = new File(filePath);
            if (file.exists()) {
                inputStream = new FileInputStream(file);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return inputStream;
    }

    /**
     * Like openFile, but resolves fileName inside dirPath.
     */
    public static InputStream openFileInDir(String dirPath, String fileName) {
        File file = null;
        InputStream inputStream = null;
        try {
            file = new File(dirPath,fileName);
            if (file.exists()) {
                inputStream = new FileInputStream(file);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return inputStream;
    }

    // mux an existing raw aac(adts) to m4a
    public String muxToM4a() {
        // Writes any ADTS packets still held in pcmBuffer, so aacdata.dat is complete before it is
        // read.
        flushToFile(this.aacFileName);

        float totalPortion = 0.1f;
        // Muxing owns the last 10% of progress in steps of 0.01: one step after the track is
        // added, eight spread over the builder's progress, and the final jump to 1.0.
        float eachPortion = totalPortion/10;

        try {
            String m4aFilePath = workDir+"/"+m4aFileName;
            FileUtils.deleteInDir(workDir,m4aFileName);

            // ADTS文件读入内存
            File adtsFile = new File(workDir,aacFileName);
            InputStream inputStream = new FileInputStream(adtsFile);
            PushbackInputStream pushbackInput = new PushbackInputStream(inputStream, 100);
            System.err.println("well you got " + inputStream.available());
            com.googlecode.mp4parser.authoring.Movie movie = new com.googlecode.mp4parser.authoring.Movie();
            movie.addTrack(new tracks.StreamDataSource(pushbackInput));
            listener.onProgress(0.9f+eachPortion*1);

            com.coremedia.iso.boxes.Container finalMp4 = new builder.IsoBuilder().build(movie, new builder.IsoBuilder.ProgressListener() {
                @Override
                public void onProgress(float v) {
                    // Maps builder progress v in 0..1 onto 0.91..0.99. For example, v = 0.5 gives
                    // 0.9 + 0.01 + 0.04 = 0.95.
                    float completed = 0.9f+eachPortion*1+eachPortion*8*v;
                    listener.onProgress(completed);
                }
            });

            FileOutputStream output = new FileOutputStream(m4aFilePath);
            try {
                finalMp4.writeContainer(output.getChannel());
            } finally {
                output.close();
            }

            listener.onProgress(1.0f);

            // Intermediate files are deleted only after the m4a is written; on any exception they
            // are kept and null is returned.
            FileUtils.deleteInDir(workDir,pcmFileName);
            FileUtils.deleteInDir(workDir,aacFileName);

            return m4aFilePath;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return null;
    }

    void runEncoding() {
        // Bytes already in pcmBuffer belong to pcm.dat, so they are written there before the
        // buffer is reused for encoded output.
        flushToFile(this.pcmFileName);
        this.pcmBuffer.clear();

        // configure() must have run first, since this starts the codec it created.
        this.codec.start();

        this.stopped = false;
        int[] wavInfo = new int[]{0,0,0,0};
        // If the header check fails, encoding still runs but starts at byte 0. With a valid
        // header, the stated header length is skipped.
        boolean ok = readWavInfo(this.workDir + "/" + this.pcmFileName, wavInfo);
        InputStream inputStream = openFileInDir(this.workDir,this.pcmFileName);
        if (ok && wavInfo!=null && inputStream!=null) {
            try {
                inputStream.skip(wavInfo[0]); //wav header length
            } catch (Throwable ex) {}
        }
        // Progress divides by the whole file size. For example, a 1,000,000-byte file after
        // 500,000 bytes read gives 0.9 * 0.5 = 0.45.
        int fileSize = FileUtils.getFileSize(this.workDir,this.pcmFileName);

        byte[] buffer = new byte[2048];
        double readTotal = 0;
        try {
            while (!this.stopped) {
                // A missing pcm.dat leaves inputStream null, so this read throws and the catch
                // below reports onError.
                int readBytes = inputStream.read(buffer);
                if (readBytes<=0) break;
                // A false result from encodeChunk ends reading but still goes on to draining and
                // muxing.
                if (!encodeChunk(buffer,readBytes)) break;
                readTotal += readBytes;
                float progress = 0.9f * (float)(readTotal / fileSize);
                if (this.listener!=null) this.listener.onProgress(progress);
            }
            inputStream.close();
            drainToEnd();
            releaseCodec();
            String m4aFilePath = muxToM4a();
            // A stopped run reports onError even if an m4a was written.
            if (m4aFilePath!=null && !this.stopped) {
                this.listener.onSuccess(m4aFilePath);
                return;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // Reached after the success path's release too; releaseCodec returns at once because the
        // field is already null.
        releaseCodec();
        this.listener.onError("ERROR: Could not encode!");
    }

    /**
     * Appends the staged bytes to workDir/fileName and empties the buffer; nothing is written when
     * the buffer is empty.
     */
    void flushToFile(String fileName) {
        if (this.pcmBuffer.size()>0) {
            FileUtils.appendBytes(this.pcmBuffer.getBytes(),0,this.pcmBuffer.size(), this.workDir,fileName);
            this.pcmBuffer.clear();
        }
    }

    /**
     * Signals end of stream with an empty input buffer, then moves the codec's remaining frames
     * into pcmBuffer as ADTS packets. Returns on the end-of-stream flag, when no input buffer is
     * available, after the wait limit, or on any exception.
     */
    private void drainToEnd() {
        try {
            int index = codec.dequeueInputBuffer(-1);
            if (index < 0) return;
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            if (bufferInfo==null) bufferInfo = new MediaCodec.BufferInfo();
            outputBuffers = codec.getOutputBuffers();
            // Waits in 10 ms steps, about one second in all, so a codec that never reports end of
            // stream cannot hang the encode.
            int waits = 0;
            while (true) {
                int outIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
                if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) outputBuffers = codec.getOutputBuffers();
                // Every negative result counts toward the limit, including buffer-change and
                // format-change notices; the 101st one ends the drain.
                if (outIndex < 0 && waits++ >= 100) return;
                if (outIndex < 0) continue;
                if (bufferInfo.size > 0) {
                    int outPacketSize = bufferInfo.size + 7;
                    outputBuffer = outputBuffers[outIndex];
                    outputBuffer.position(bufferInfo.offset);
                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    if (adtsBuffer==null || adtsBuffer.length<outPacketSize) adtsBuffer = new byte[outPacketSize];
                    outputBuffer.get(adtsBuffer, 7, bufferInfo.size);
                    writeAdtsHeader(adtsBuffer, outPacketSize);
                    // Same 220 KB flush threshold as encodeChunk, checked before appending.
                    if (this.pcmBuffer.size()>1024*220) this.flushToFile(this.aacFileName);
                    this.pcmBuffer.append(adtsBuffer,0,outPacketSize);
                }
                codec.releaseOutputBuffer(outIndex, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops and releases the codec, ignoring failures from either call, then clears the field.
     */
    private void releaseCodec() {
        if (this.codec == null) return;
        try { this.codec.stop(); } catch (Throwable ex) {}
        try { this.codec.release(); } catch (Throwable ex) {}
        this.codec = null;
    }

    /**
     * Returns at once. Any exception escaping runEncoding is swallowed on the new thread with no
     * listener call.
     */
    public void startAsync() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try { runEncoding(); } catch (Throwable ex) {}
            }
        });
        thread.start();
    }

    @Override
    protected void finalize() throws Throwable {
        AppHelper.logError("----MediaCodecAudioEncoder released");
        super.finalize();
    }

    /**
     * Creates an AAC LC encoder at 128 kbit/s for the given rate and channel count. Returns false
     * if creation or configuration throws.
     */
    public boolean configure(int sampleRate, int channels) {
        try {
            this.sampleRate = sampleRate;
            this.channelCount = channels;
            codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 128 * 1000);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            codec.configure(format, null,null,MediaCodec.CONFIGURE_FLAG_ENCODE);
            return true;
        } catch (Throwable ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Queues inLength bytes, which must fit in one input buffer, with timestamp 0, then takes
     * every output frame already produced. Returns true once the input is queued, and false on any
     * exception or a negative input index.
     */
    public boolean encodeChunk(byte[] inBuffer,int inLength) {
        try {
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();

            // A timeout of -1 blocks until an input buffer is free.
            inputIndex = codec.dequeueInputBuffer(-1);
            if (inputIndex>=0) {
                inputBuffer = inputBuffers[inputIndex];
                inputBuffer.clear();
                inputBuffer.put(inBuffer,0,inLength);
                codec.queueInputBuffer(inputIndex,0,inLength,0,0);

                if (bufferInfo==null) bufferInfo = new MediaCodec.BufferInfo();
                // Timeout 0 collects only ready frames; later ones are taken by following calls or
                // by drainToEnd.
                outputIndex = codec.dequeueOutputBuffer(bufferInfo,0);
                // Any negative result ends this loop, including a buffers-changed notice; the next
                // call fetches the arrays again.
                while (outputIndex>=0) {
                    // Codec config data carries no audio frame.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        codec.releaseOutputBuffer(outputIndex, false);
                        outputIndex = codec.dequeueOutputBuffer(bufferInfo,0);
                        continue;
                    }
                    int outBitsSize = bufferInfo.size;
                    int outPacketSize = outBitsSize + 7; // 7 is ADTS size
                    outputBuffer = outputBuffers[outputIndex]; // Get the ByteBuffer
                    outputBuffer.position(bufferInfo.offset);
                    // Position and limit confine the copy to this frame's bytes within the codec's
                    // buffer.
                    outputBuffer.limit(bufferInfo.offset + outBitsSize);

                    if (adtsBuffer==null || adtsBuffer.length<outPacketSize) {
                        adtsBuffer = new byte[outPacketSize];
                    }

                    // The payload goes after the 7 reserved bytes; the header is written next
                    // because it needs the total length.
                    outputBuffer.get(adtsBuffer, 7, outBitsSize);
                    // ADTS is needed for every packet
                    writeAdtsHeader(adtsBuffer, outPacketSize);
                    // Flush buffered data to file before the buffer fills up
                    if (this.pcmBuffer.size()>1024*220) { //220KB
                        this.flushToFile(this.aacFileName);
                    }
                    this.pcmBuffer.append(adtsBuffer,0,outPacketSize);

                    // 释放输出缓冲区
                    codec.releaseOutputBuffer(outputIndex, false);
                    outputIndex = codec.dequeueOutputBuffer(bufferInfo,0);
                }
                return true;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Moves the file at absPath to workDir/pcm.dat, replacing any existing one, so that
     * runEncoding reads it. Does nothing when absPath already names that path, compared ignoring
     * case. Tries a rename first, then FileUtils.moveFile, and swallows all failures.
     */
    public void moveOutputFile(String absPath) {
        try {
            String dstFilePath = workDir + "/" + pcmFileName;
            if (!(dstFilePath).equalsIgnoreCase(absPath)) {
                FileUtils.deleteInDir(workDir,pcmFileName);
                File dstFile = new File(dstFilePath);
                File srcFile = new File(absPath);
                if (!srcFile.renameTo(dstFile)) FileUtils.moveFile(absPath, dstFilePath);
            }
        } catch (Throwable ex) {}
    }
}
