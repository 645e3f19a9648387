/*
 * Opens a PCM or WAV file and reads its format from the WAV header, skipping the header so the
 * stream starts at the sample data. durationOf uses this to work out a file's length from its size
 * and byte rate, assuming 16-bit samples. For a 44100 Hz stereo file that is 176400 bytes per
 * second.
 */
package app.audio2;

import java.io.InputStream;

import app.system.AppUtils;
import app.util2.AppHelper;

public class PcmReader {

  String path;
  int totalBytes;
  InputStream stream;
  int sampleRate;
  int channels;
  int readPos;
  float durationSec;
  boolean closed;
  int headerSize;
  int dataSize;
  int bitsPerSample;

  public PcmReader(String pcmFile) {
    path = pcmFile;
    totalBytes = AppUtils.getFileSize(pcmFile);
    closed = false;
    this.headerSize = 0;
    openAt(0);
  }

  /**
   * Returns 0 if anything throws. For example, when no WAV header is read, channels and sampleRate
   * stay 0 and the division in getDuration fails.
   */
  static public double durationOf(String pcmFile){
    PcmReader reader = null;
    try {
      reader = new PcmReader(pcmFile);
      double duration = reader.getDuration();
      reader.close();
      return duration;
    }
    catch (Throwable e){
      if(reader != null)
        reader.close();
      return 0;
    }
  }

  public void close(){
    try {
      if(stream != null) {
        stream.close();
        stream = null;
      }
    }
    catch (Throwable e){
    }
  }

  public double getDuration(){
    int bps = channels*sampleRate*2;
    return (totalBytes - headerSize)/bps;
  }

  /**
   * readPos counts from the start of the file: the requested offset plus the header size, or 0
   * when there is no header.
   */
  void openAt(int offset){
    int[] info = {0,0,0,0,0};
    try{
      stream = AppUtils.openInputStream(path);
      if(AppUtils.readWavInfo(path,info)) {
        stream.skip(info[0]);
        headerSize = info[0];
        channels = info[1];
        sampleRate = info[2];
        bitsPerSample = info[3];
        dataSize = (totalBytes - 40)/(4);
        durationSec = (float) (totalBytes - headerSize)/(channels*sampleRate*bitsPerSample/8);
        AppHelper.logError("PCM duration: "+durationSec);
      }
      if(offset > 0)
        stream.skip(offset);
      readPos = offset + info[0];
    }
    catch (Throwable e){
      e.printStackTrace();
    }
  }

}
