/*
 * Encodes a PCM or WAV file in the work directory to AAC-LC with the platform MediaCodec encoder,
 * then wraps the result in an M4A file and reports progress through EncodeListener. The caller
 * builds it, which empties the AAC and PCM work files, and then calls configure to create the
 * codec. renamePcm puts the source in place, and startAsync runs runEncode on a background thread.
 * runEncode feeds 2048-byte reads to encodeChunk, which drains the encoded frames, gives each a
 * 7-byte ADTS header and collects them in dataBuffer. muxToM4a turns that ADTS stream into an M4A
 * container, and stop sets a flag that the loop checks between chunks.
 */
package app.audio2;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.tortefen.mykara.recorder.PlayerActivity;

import builder.IsoBuilder;
import com.coremedia.iso.boxes.Container;
import tracks.StreamDataSource;
import app.system.AppUtils;
import app.util.CountingThread;
import app.util2.AppHelper;
import app.util2.FileUtils;
import app.util2.HttpResponse;

import com.googlecode.mp4parser.authoring.Movie;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

public class AacEncoder {


  /**
   * Callbacks run on the encoding thread. Progress goes from 0 to 0.9 while encoding and from 0.9
   * to 1.0 while muxing, then exactly one of onSuccess or onError follows.
   */
  public interface EncodeListener {
    void onProgress(float progress);
    void onSuccess(String m4aFile);
    void onError(String message);
  }

  /**
   * Created by configure; runEncode starts it and always releases it at the end, so each encoder
   * object encodes one file.
   */
  MediaCodec codec;
  ByteBuffer[] inputBuffers;
  ByteBuffer[] outputBuffers;
  ByteBuffer inputBuffer;
  ByteBuffer outputBuffer;
  MediaCodec.BufferInfo bufferInfo;
  String aacFileName;
  String m4aFileName;
  String pcmFileName;
  EncodeListener callback;
  /**
   * Written by stop from the caller's thread and read by the encoding thread, hence volatile.
   */
  volatile boolean stopRequested;
  int sampleRate;
  int channelCount;
  String workDir;
  int inputIndex;
  int outputIndex;
  int offset = 0;

  /**
   * Holds ADTS frames in memory and is flushed to the AAC work file once it passes 220 KB, which
   * stays below the 256 KB size it is created with.
   */
  HttpResponse dataBuffer;

  public AacEncoder(EncodeListener callback) {
    this.callback = callback;
    workDir = PlayerActivity.getDataPathPrimary();
    aacFileName = "aacdata.dat";
    m4aFileName = "audio.m4a";
    pcmFileName = "pcm.dat";
    dataBuffer = new HttpResponse(256*1024);
    FileUtils.resetFile(workDir,aacFileName);
    FileUtils.resetFile(workDir,pcmFileName);
  }

  /**
   * Reused between frames and only grown when a frame plus its 7-byte header no longer fits.
   */
  byte[] adtsBuffer = null;

  /**
   * Returns false instead of throwing when the codec cannot be created or configured. Bit rate is
   * fixed at 128 kbit/s, and the rate and channel count are stored because the ADTS header needs
   * them.
   */
  public boolean configure(int sampleRate, int chCount) {
    try {
      this.sampleRate = sampleRate;
      this.channelCount = chCount;
      codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
      MediaFormat format = new MediaFormat();
      format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
      format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, chCount);
      format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
      format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
      format.setInteger(MediaFormat.KEY_AAC_PROFILE,
              MediaCodecInfo.CodecProfileLevel.AACObjectLC);
      codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      return true;
    }
    catch (Throwable e){
      e.printStackTrace();
    }
    return false;
  }

  int headerSize = 0;

  private void writeAdtsHeader(byte[] data, int packetLen) {

    int freqIdx = 4;  // 44.1 kHz
    // Maps the sample rate to the ADTS sampling-frequency index; any rate not listed keeps index
    // 4.
    if(sampleRate == 96000)
      freqIdx = 0;
    else if(sampleRate == 88200)
      freqIdx = 1;
    else if(sampleRate == 64000)
      freqIdx = 2;
    else if(sampleRate == 48000)
      freqIdx = 3;
    else if(sampleRate == 44100)
      freqIdx = 4;
    else if(sampleRate == 32000)
      freqIdx = 5;
    else if(sampleRate == 24000)
      freqIdx = 6;
    else if(sampleRate == 22050)
      freqIdx = 7;
    else if(sampleRate == 16000)
      freqIdx = 8;
    else if(sampleRate == 12000)
      freqIdx = 9;
    else if(sampleRate == 11025)
      freqIdx = 10;
    else if(sampleRate == 8000)
      freqIdx = 11;

    int chanCfg = channelCount;
    int fullLen = packetLen;  // already includes the adts header size
    data[0] = (byte) 0xFF; // sync
    data[1] = (byte) 0xF9; // MPEG-2 Layer, no CRC
    // Profile field is LC minus one, then the frequency index, then the high bit of the channel
    // count; for 44100 Hz stereo this is 64 + 16 + 0 = 80.
    data[2] = (byte) (((MediaCodecInfo.CodecProfileLevel.AACObjectLC - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
    // The 13-bit frame length is split over bytes 3 to 5. For a 300-byte frame, fullLen 307 gives
    // 0 here, 38 in byte 4 and (3 << 5) + 31 = 127 in byte 5.
    data[3] = (byte) (((chanCfg & 3) << 6) + (fullLen >> 11));
    data[4] = (byte) ((fullLen & 0x7FF) >> 3);
    data[5] = (byte) (((fullLen & 7) << 5) + 0x1F);
    data[6] = (byte) 0xFC;
  }

  public boolean encodeChunk(byte[] data, int len)
  {
    return encodeChunk(data, len, false);
  }

  /**
   * With last set, queues the chunk as end of stream and waits until every remaining frame is out.
   */
  private boolean encodeChunk(byte[] data, int len, boolean last)
  {
    // Buffer arrays are fetched again on every call because the codec can replace them.
    try {
      inputBuffers = codec.getInputBuffers();
      outputBuffers = codec.getOutputBuffers();

      // Waits without limit for a free input slot, so a stalled codec blocks the encoding thread
      // here.
      inputIndex = codec.dequeueInputBuffer(-1);
      if (inputIndex >= 0) {
        inputBuffer = inputBuffers[inputIndex];
        inputBuffer.clear();
        inputBuffer.put(data,0,len);
        codec.queueInputBuffer(inputIndex, 0, len, 0, last ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
        if(bufferInfo == null)
          bufferInfo = new MediaCodec.BufferInfo();
        // At the end it waits in 10 ms steps, about one second in all, for the frames still in
        // the encoder, so a codec that never reports end of stream cannot hang the encode.
        int waits = 0;
        outputIndex = codec.dequeueOutputBuffer(bufferInfo, last ? 10000 : 0);
        // In normal calls the loop ends at the first negative index, so it only drains output that
        // is ready now; leftover frames come out on later calls or at the final flush.
        while (outputIndex >= 0 || (last && waits++ < 100)) {
          if (outputIndex < 0) {
            // A negative index can mean the output buffers changed, so they are reloaded before
            // the next wait.
            outputBuffers = codec.getOutputBuffers();
            outputIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
            continue;
          }
          outputBuffer = outputBuffers[outputIndex];
          // Codec config data and empty buffers carry no audio frame.
          if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0) {
            outputBuffer.position(bufferInfo.offset);
            outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
            // Frame bytes are copied after the first 7 bytes, leaving room for the header written
            // next.
            if(adtsBuffer == null || adtsBuffer.length < (bufferInfo.size + 7))
            {
              adtsBuffer = new byte[bufferInfo.size + 7];
            }
            outputBuffer.get(adtsBuffer,7, bufferInfo.size);
            writeAdtsHeader(adtsBuffer,bufferInfo.size + 7);
            // Flushing before the append keeps the in-memory buffer under its capacity.
            if(dataBuffer.size() > (220*1024)){
              onError(aacFileName);
            }
            dataBuffer.append(adtsBuffer,0,bufferInfo.size + 7);
          }
          // Every dequeued buffer, config data included, is handed back so the codec can reuse it.
          codec.releaseOutputBuffer(outputIndex, false);
          if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
            break;
          outputIndex = codec.dequeueOutputBuffer(bufferInfo, last ? 10000 : 0);
        }
        return true;
      }
    }
    catch (Throwable e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Despite its name, this only appends any buffered bytes to the named work file and empties the
   * buffer. muxToM4a and runEncode call it as a flush.
   */
  void onError(String fileName){
    if (dataBuffer.size() > 0) {
      FileUtils.appendBytes(dataBuffer.getBytes(), 0, dataBuffer.size(), workDir, fileName);
      dataBuffer.reset();
    }
  }

  /**
   * Returns the M4A path, or null on any failure. The work files are emptied only after a
   * successful write.
   */
  public String muxToM4a() {
    // Frames still in memory must reach the AAC file before it is opened for reading.
    onError(aacFileName);
    float lastProgress = 0.90f;
    // Muxing covers 0.90 to 1.0: 0.91 at start, 0.91 + 0.08 × builder progress while building,
    // then 1.0 when written.
    final  float stage = 0.10f/10;
    InputStream fis = null;
    FileOutputStream out = null;
    try {
      String outFile = workDir+"/"+m4aFileName;

      FileUtils.resetFile(workDir, m4aFileName);
      File data = new File(workDir,aacFileName);
      fis = new FileInputStream(data);
      // The AAC work file is read as a raw ADTS stream through a stream that allows 100 bytes of
      // push-back.
      PushbackInputStream stream = new PushbackInputStream (fis, 100);
      System.err.println("well you got "+fis.available());
      Movie movieData = new Movie();
      StreamDataSource source = new StreamDataSource(stream);
      movieData.addTrack(source);
      callback.onProgress(lastProgress + stage);
      IsoBuilder builder = new IsoBuilder();
      Container muxFile = builder.build(movieData, new IsoBuilder.ProgressListener() {
        @Override
        public void onProgress(float progress) {
          callback.onProgress(lastProgress+stage*(1+8*progress));
        }
      });
      out = new FileOutputStream(outFile);
      WritableByteChannel wbc = out.getChannel();
      muxFile.writeContainer(wbc);
      out.close();
      callback.onProgress(1.0f);
      FileUtils.resetFile(workDir,pcmFileName);
      FileUtils.resetFile(workDir,aacFileName);
      return outFile;
    } catch (Throwable e) {
      e.printStackTrace();
    } finally {
      try {
        if (fis != null) fis.close();
      } catch (Throwable e) {
      }
      try {
        if (out != null) out.close();
      } catch (Throwable e) {
      }
    }
    return null;
  }

  /**
   * Uses the codec made by configure, so configure must succeed first.
   */
  void runEncode() {
    // Anything still in dataBuffer goes to the PCM file and the buffer is cleared, so the AAC
    // output starts empty.
    onError(pcmFileName); //ensure all data in file
    dataBuffer.reset();  //release data
    codec.start();
    stopRequested = false;
    int[]params = {0,0,0,0};
    // If the file has a WAV header, params[0] is its size and that many bytes are skipped;
    // otherwise the data is read from byte 0.
    int wavSkip = AppUtils.readWavInfo(workDir+"/"+pcmFileName,params)?params[0]:0;
    InputStream fis = AppUtils.openFileInDir(workDir,pcmFileName);
    if(wavSkip != 0){
      try {
        fis.skip(wavSkip);
      }
      catch (Throwable e){
      }
    }
    int pcmLen = FileUtils.fileSize(workDir,pcmFileName);
    byte[]buffer = new byte[2048];
    double done = 0;
    try {
      while(!stopRequested) {
        int len = fis.read(buffer);
        if (len <= 0) break;
        if (encodeChunk(buffer, len) == false)
          break;

        done += len;
        // Ratio of bytes read to the whole file size, header included, scaled into the first 90
        // percent.
        float p = (float)(done/pcmLen);

        p = p*0.9f;

        if(callback != null)
          callback.onProgress(p);
      }
      fis.close();
      // An empty end-of-stream input makes encodeChunk wait for the frames still inside the codec.
      encodeChunk(buffer, 0, true);
      String result = muxToM4a();
      // A stop request counts as failure even when muxing produced a file.
      if(result == null || stopRequested)
      {
        callback.onError("ERROR: Could not encode!");
      }
      else{
        callback.onSuccess(result);
      }
    }
    catch (Throwable e){
      e.printStackTrace();
      callback.onError("ERROR: Could not encode!");
    }
    finally {
      try {
        codec.release();
      }
      catch (Throwable e){
      }
    }
  }

  public void stop(){
    stopRequested = true;
  }

  /**
   * Exceptions from runEncode are swallowed here, so the listener is the only place that sees the
   * outcome.
   */
  public void startAsync(){
    new CountingThread(new Runnable() {
      @Override
      public void run() {
        try {
          runEncode();
        }
        catch (Throwable e){
        }
      }
    }).start();
  }

  /**
   * Moves the source file onto the PCM work path, unless it already is that path (compared without
   * case). If renaming fails, the file is copied and the source deleted. Errors are ignored.
   */
  public void renamePcm(String srcFileName){
    try {
      String dst = workDir + "/" + pcmFileName;
      if(dst.equalsIgnoreCase(srcFileName) == false) {
        FileUtils.resetFile(workDir, pcmFileName);
        File src = new File(srcFileName);
        if (!src.renameTo(new File(dst))) {
          copyFile(src, new File(dst));
          src.delete();
        }
      }
    }
    catch (Throwable e){
    }
  }

  private static void copyFile(File src, File dst) throws IOException {
    InputStream in = new FileInputStream(src);
    try {
      FileOutputStream out = new FileOutputStream(dst);
      try {
        byte[] buf = new byte[2048];
        int n;
        while ((n = in.read(buf)) > 0)
          out.write(buf, 0, n);
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
  }

  @Override
  protected void finalize() throws Throwable {
    AppHelper.logError("----MediaCodecAudioEncoder released");
    super.finalize();
  }
}
