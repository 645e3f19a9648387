/*
 * Static helpers for an Android app: composing Vietnamese letters in UTF-8 text, formatting byte
 * counts, opening files, reading storage, screen and density metrics, hashing the signing key,
 * checking raw audio headers, picking theme colors, finding the current activity by reflection,
 * hiding the keyboard and reading typed values from plist dictionaries. Many methods catch
 * Throwable and return a fallback such as null, 0, false, an empty string, the input or the
 * caller's default instead of throwing. normalizeVietnamese writes through appendUtf8Bytes,
 * readWavInfo opens its file through openInputStream, and getDarkActionBarColor chains
 * getActionBarColor with darkenColor. The static enabled flag is the only shared state these
 * methods read, through isFeatureEnabled.
 */
package app.system;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import com.tortefen.karacore.BridgeToSuperpowered;
import com.tortefen.mykara.R;

import app.util.AppPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import app.util2.AppHelper;
import app.util2.DataReader;
import app.util2.FileUtils;
import app.config.AppConfig;

public class AppUtils {
  /**
   * Seeded with a fixed value, so this generator yields the same sequence of numbers each time the
   * class is loaded.
   */
  static Random random = new Random(123);

  static StringBuffer buffer = new StringBuffer();

  /**
   * Public and static, so any caller can switch it; isFeatureEnabled returns it whenever tablet
   * mode is off.
   */
  public static boolean enabled = false;

  /**
   * Resolves filename against dir and opens it only when it exists. Returns null for a missing
   * file or on any error, which is printed; an opened stream belongs to the caller to close.
   */
  public static InputStream openFileInDir(String dir, String filename) {
    InputStream myInput = null;
    try {
      File folderFile = new File(dir, filename);
      if (folderFile.exists()) {
        myInput = new FileInputStream(folderFile);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return myInput;
  }

  /**
   * Copies the UTF-8 bytes of s into buffer from start and returns the index just past the last
   * byte written, so start 5 with a two-byte character returns 7. An encoding or bounds error is
   * swallowed rather than passed to the caller.
   */
  static int appendUtf8Bytes(byte[] buffer, int start, String s) {
    int pos = start;
    try {
      byte[] utf8Bytes = s.getBytes("utf-8");
      for (int i = 0; i < utf8Bytes.length; ++i) {
        buffer[pos++] = utf8Bytes[i];
      }
    } catch (Throwable e) {
    }
    return pos;
  }

  // Composes decomposed Vietnamese letters (base letter + combining tone mark) into precomposed characters.
  public static String normalizeVietnamese(String source) {
    String result = source;
    try {
      int bufferSize = 128;
      byte[] sourceBuffer = source.getBytes("utf-8");
      // Every replacement writes no more bytes than it consumes (four become three, three become
      // two or three, two become two), so the output never outgrows the input; the extra 128 bytes
      // are slack.
      byte[] buffer = new byte[sourceBuffer.length + bufferSize];
      int bufferIndex = 0;

      for (int i = 0; i < sourceBuffer.length; ++i) {
        // Java bytes are signed; adding 256 maps them to 0..255 so they can be compared with the
        // unsigned values tested below.
        int sb0 = sourceBuffer[i];
        if (sb0 < 0) {
          sb0 += 256;
        }

        // The final two bytes are copied as they are because every sequence handled below needs at
        // least three bytes; this check also keeps the reads at i+1 and i+2 in bounds.
        if (i >= sourceBuffer.length - 2) {
          buffer[bufferIndex] = sourceBuffer[i];
          bufferIndex++;
          continue;
        }

        int sb1 = sourceBuffer[i + 1];
        if (sb1 < 0) {
          sb1 += 256;
        }
        int sb2 = sourceBuffer[i + 2];
        if (sb2 < 0) {
          sb2 += 256;
        }

        // Each block like this one handles a two-byte UTF-8 letter, the same one written in its
        // fallback branch, that may be followed by a two-byte mark starting with 204; the mark's
        // second byte (128, 129, 137, 131 or 163) picks one of five composed letters.
        if (sb0 == 195 && sb1 == 170) {
          boolean isConverted = false;
          // The fourth byte can only be read when i+3 is inside the array; otherwise just the
          // fallback runs.
          if (i < sourceBuffer.length - 3) {
            int sb3 = sourceBuffer[i + 3];
            if (sb3 < 0) {
              sb3 += 256;
            }

            if (sb2 == 204 && sb3 == 128) {
              bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u1ec1");
              // Skips the three bytes after i; the loop's own increment then steps past the
              // fourth.
              i += 3;
              isConverted = true;
            } else if (sb2 == 204 && sb3 == 129) {
              bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u1ebf");
              i += 3;
              isConverted = true;
            } else if (sb2 == 204 && sb3 == 137) {
              bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u1ec3");
              i += 3;
              isConverted = true;
            } else if (sb2 == 204 && sb3 == 131) {
              bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u1ec5");
              i += 3;
              isConverted = true;
            } else if (sb2 == 204 && sb3 == 163) {
              bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u1ec7");
              i += 3;
              isConverted = true;
            }
          }
          if (!isConverted) {
            // No recognised mark follows, so the same letter is written back and i moves one extra
            // byte, past the pair; whatever follows is handled on its own in the next iteration.
            bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u00ea");
            i += 1;
          }
          continue;
        }

        // Same scheme as the block above for another base letter; each block tests a distinct lead
        // pair, so at most one of them matches.
        if (sb0 == 195 && sb1 == 180) {
          boolean isConverted = false;
          if (i < sourceBuffer.length - 3) {
            int sb3 = sourceBuffer[i + 3];
            if (sb3 < 0) {
              sb3 += 256;
            }

            if (sb2 == 204 && sb3 == 128) {
              bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u1ed3");
              i += 3;
              isConverted = true;
            } else if (sb2 == 204 && sb3 == 129) {
              bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u1ed1");
              i += 3;
              isConverted = true;
            } else if (sb2 == 204 && sb3 == 137) {
              bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u1ed5");
              i += 3;
              isConverted = true;
            } else if (sb2 == 204 && sb3 == 131) {
              bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u1ed7");
              i += 3;
              isConverted = true;
            } else if (sb2 == 204 && sb3 == 163) {
              bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u1ed9");
              i += 3;
              isConverted = true;
            }
          }
          if (!isConverted) {
            bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u00f4");
            i += 1;
          }
          continue;
        }

        if (sb0 == 198 && sb1 == 176) {
          boolean isConverted = false;
          if (i < sourceBuffer.length - 3) {
            int sb3 = sourceBuffer[i + 3];
            if (sb3 < 0) {
              sb3 += 256;
            }

            if (sb2 == 204 && sb3 == 128) {
              bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u1eeb");
              i += 3;
              isConverted = true;
            } else if (sb2 == 204 && sb3 == 129) {
              bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u1ee9");
              i += 3;
              isConverted = true;
            } else if (sb2 == 204 && sb3 == 137) {
              bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u1eed");
              i += 3;
              isConverted = true;
            } else if (sb2 == 204 && sb3 == 131) {
              bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u1eef");
              i += 3;
              isConverted = true;
            } else if (sb2 == 204 && sb3 == 163) {
              bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u1ef1");
              i += 3;
              isConverted = true;
            }
          }
          if (!isConverted) {
            bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u01b0");
            i += 1;
          }
          continue;
        }

        if (sb0 == 196 && sb1 == 131) {
          boolean isConverted = false;
          if (i < sourceBuffer.length - 3) {
            int sb3 = sourceBuffer[i + 3];
            if (sb3 < 0) {
              sb3 += 256;
            }

            if (sb2 == 204 && sb3 == 128) {
              bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u1eb1");
              i += 3;
              isConverted = true;
            } else if (sb2 == 204 && sb3 == 129) {
              bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u1eaf");
              i += 3;
              isConverted = true;
            } else if (sb2 == 204 && sb3 == 137) {
              bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u1eb3");
              i += 3;
              isConverted = true;
            } else if (sb2 == 204 && sb3 == 131) {
              bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u1eb5");
              i += 3;
              isConverted = true;
            } else if (sb2 == 204 && sb3 == 163) {
              bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u1eb7");
              i += 3;
              isConverted = true;
            }
          }
          if (!isConverted) {
            bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u0103");
            i += 1;
          }
          continue;
        }

        if (sb0 == 195 && sb1 == 162) {
          boolean isConverted = false;
          if (i < sourceBuffer.length - 3) {
            int sb3 = sourceBuffer[i + 3];
            if (sb3 < 0) {
              sb3 += 256;
            }

            if (sb2 == 204 && sb3 == 128) {
              bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u1ea7");
              i += 3;
              isConverted = true;
            } else if (sb2 == 204 && sb3 == 129) {
              bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u1ea5");
              i += 3;
              isConverted = true;
            } else if (sb2 == 204 && sb3 == 137) {
              bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u1ea9");
              i += 3;
              isConverted = true;
            } else if (sb2 == 204 && sb3 == 131) {
              bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u1eab");
              i += 3;
              isConverted = true;
            } else if (sb2 == 204 && sb3 == 163) {
              bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u1ead");
              i += 3;
              isConverted = true;
            }
          }
          if (!isConverted) {
            bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u00e2");
            i += 1;
          }
          continue;
        }

        // The last of the six two-byte base letters; a byte that matches none of them falls
        // through to the single-byte checks below.
        if (sb0 == 198 && sb1 == 161) {
          boolean isConverted = false;
          if (i < sourceBuffer.length - 3) {
            int sb3 = sourceBuffer[i + 3];
            if (sb3 < 0) {
              sb3 += 256;
            }

            if (sb2 == 204 && sb3 == 128) {
              bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u1edd");
              i += 3;
              isConverted = true;
            } else if (sb2 == 204 && sb3 == 129) {
              bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u1edb");
              i += 3;
              isConverted = true;
            } else if (sb2 == 204 && sb3 == 137) {
              bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u1edf");
              i += 3;
              isConverted = true;
            } else if (sb2 == 204 && sb3 == 131) {
              bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u1ee1");
              i += 3;
              isConverted = true;
            } else if (sb2 == 204 && sb3 == 163) {
              bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u1ee3");
              i += 3;
              isConverted = true;
            }
          }
          if (!isConverted) {
            bufferIndex = appendUtf8Bytes(buffer, bufferIndex, "\u01a1");
            i += 1;
          }
          continue;
        }

        // Plain letter followed by a two-byte combining tone mark
        if (sb1 == 204) {
          // Stays null unless sb0 is one of the twelve listed ASCII vowels (six letters, both
          // cases) and sb2 is one of the five mark values; then byte i is copied and the mark
          // bytes pass through unchanged in later iterations.
          String append = null;
          if (sb2 == 128) {
            if (sb0 == 97) {
              // 'à'
              append = "\u00e0";
            } else if (sb0 == 65) {
              // 'À'
              append = "\u00c0";
            } else if (sb0 == 105) {
              // 'ì'
              append = "\u00ec";
            } else if (sb0 == 73) {
              // 'Ì'
              append = "\u00cc";
            } else if (sb0 == 101) {
              // 'è'
              append = "\u00e8";
            } else if (sb0 == 69) {
              // 'È'
              append = "\u00c8";
            } else if (sb0 == 111) {
              // 'ò'
              append = "\u00f2";
            } else if (sb0 == 79) {
              // 'Ò'
              append = "\u00d2";
            } else if (sb0 == 117) {
              // 'ù'
              append = "\u00f9";
            } else if (sb0 == 85) {
              // 'Ù'
              append = "\u00d9";
            } else if (sb0 == 121) {
              // 'ỳ'
              append = "\u1ef3";
            } else if (sb0 == 89) {
              // 'Ỳ'
              append = "\u1ef2";
            }
          } else if (sb2 == 129) {
            if (sb0 == 97) {
              // 'á'
              append = "\u00e1";
            } else if (sb0 == 65) {
              // 'Á'
              append = "\u00c1";
            } else if (sb0 == 105) {
              // 'í'
              append = "\u00ed";
            } else if (sb0 == 73) {
              // 'Í'
              append = "\u00cd";
            } else if (sb0 == 101) {
              // 'é'
              append = "\u00e9";
            } else if (sb0 == 69) {
              // 'É'
              append = "\u00c9";
            } else if (sb0 == 111) {
              // 'ó'
              append = "\u00f3";
            } else if (sb0 == 79) {
              // 'Ó'
              append = "\u00d3";
            } else if (sb0 == 117) {
              // 'ú'
              append = "\u00fa";
            } else if (sb0 == 85) {
              // 'Ú'
              append = "\u00da";
            } else if (sb0 == 121) {
              // 'ý'
              append = "\u00fd";
            } else if (sb0 == 89) {
              // 'Ý'
              append = "\u00dd";
            }
          } else if (sb2 == 137) {
            if (sb0 == 97) {
              // 'ả'
              append = "\u1ea3";
            } else if (sb0 == 65) {
              // 'Ả'
              append = "\u1ea2";
            } else if (sb0 == 105) {
              // 'ỉ'
              append = "\u1ec9";
            } else if (sb0 == 73) {
              // 'Ỉ'
              append = "\u1ec8";
            } else if (sb0 == 101) {
              // 'ẻ'
              append = "\u1ebb";
            } else if (sb0 == 69) {
              // 'Ẻ'
              append = "\u1eba";
            } else if (sb0 == 111) {
              // 'ỏ'
              append = "\u1ecf";
            } else if (sb0 == 79) {
              // 'Ỏ'
              append = "\u1ece";
            } else if (sb0 == 117) {
              // 'ủ'
              append = "\u1ee7";
            } else if (sb0 == 85) {
              // 'Ủ'
              append = "\u1ee6";
            } else if (sb0 == 121) {
              // 'ỷ'
              append = "\u1ef7";
            } else if (sb0 == 89) {
              // 'Ỷ'
              append = "\u1ef6";
            }
          } else if (sb2 == 131) {
            if (sb0 == 97) {
              // 'ã'
              append = "\u00e3";
            } else if (sb0 == 65) {
              // 'Ã'
              append = "\u00c3";
            } else if (sb0 == 105) {
              // 'ĩ'
              append = "\u0129";
            } else if (sb0 == 73) {
              // 'Ĩ'
              append = "\u0128";
            } else if (sb0 == 101) {
              // 'ẽ'
              append = "\u1ebd";
            } else if (sb0 == 69) {
              // 'Ẽ'
              append = "\u1ebc";
            } else if (sb0 == 111) {
              // 'õ'
              append = "\u00f5";
            } else if (sb0 == 79) {
              // 'Õ'
              append = "\u00d5";
            } else if (sb0 == 117) {
              // 'ũ'
              append = "\u0169";
            } else if (sb0 == 85) {
              // 'Ũ'
              append = "\u0168";
            } else if (sb0 == 121) {
              // 'ỹ'
              append = "\u1ef9";
            } else if (sb0 == 89) {
              // 'Ỹ'
              append = "\u1ef8";
            }
          } else if (sb2 == 163) {
            if (sb0 == 97) {
              // 'ạ'
              append = "\u1ea1";
            } else if (sb0 == 65) {
              // 'Ạ'
              append = "\u1ea0";
            } else if (sb0 == 105) {
              // 'ị'
              append = "\u1ecb";
            } else if (sb0 == 73) {
              // 'Ị'
              append = "\u1eca";
            } else if (sb0 == 101) {
              // 'ẹ'
              append = "\u1eb9";
            } else if (sb0 == 69) {
              // 'Ẹ'
              append = "\u1eb8";
            } else if (sb0 == 111) {
              // 'ọ'
              append = "\u1ecd";
            } else if (sb0 == 79) {
              // 'Ọ'
              append = "\u1ecc";
            } else if (sb0 == 117) {
              // 'ụ'
              append = "\u1ee5";
            } else if (sb0 == 85) {
              // 'Ụ'
              append = "\u1ee4";
            } else if (sb0 == 121) {
              // 'ỵ'
              append = "\u1ef5";
            } else if (sb0 == 89) {
              // 'Ỵ'
              append = "\u1ef4";
            }
          }
          if (append != null) {
            bufferIndex = appendUtf8Bytes(buffer, bufferIndex, append);
            i += 2;
            continue;
          }
        }

        // A byte that starts no handled sequence, including ASCII and the bytes of other
        // multi-byte characters, is copied one for one.
        buffer[bufferIndex] = sourceBuffer[i];
        bufferIndex++;
      }

      // Only the filled prefix of buffer is decoded; the unused slack at the end is ignored.
      result = new String(buffer, 0, bufferIndex, "utf-8");
    } catch (Throwable e) {
    }

    return result;
  }

  /**
   * Scales by powers of 1000 with suffixes K, M and B using strict greater-than tests, picks fewer
   * decimals for larger scaled values, and formats with Locale.US so the decimal separator is a
   * dot. Example: 1,500,000 is above 1e6, becomes 1.5 and gets "%.2fM", giving "1.50M"; exactly
   * 1000 stays unscaled as "1000".
   */
  public static String formatSize(long n) {
    double t = (double) n;
    String negative = "";
    // The sign is kept apart and only the magnitude a is formatted, so -2500 prints as "-2.50K".
    if (t < 0.0) {
      negative = "-";
    }
    double a = Math.abs(t);
    String format;
    if (a > 1000000000.0) {
      t = t / 1000000000.0;
      format = "%.0fB";
      a = Math.abs(t);
      // Above 100 the zero-decimal format set just before is kept, since this branch is empty.
      // Rounding can then reach the next unit's size: 999,999 scales to 999.999 and prints as
      // "1000K".
      if (a > 100.0) {
      } else if (a > 10.0) {
        format = "%.1fB";
      } else {
        format = "%.2fB";
      }
    } else if (a > 1000000.0) {
      t = t / 1000000.0;
      format = "%.0fM";
      a = Math.abs(t);
      if (a > 100.0) {
      } else if (a > 10.0) {
        format = "%.1fM";
      } else {
        format = "%.2fM";
      }
    } else if (a > 1000.0) {
      t = t / 1000.0;
      format = "%.0fK";
      a = Math.abs(t);
      if (a > 100.0) {
      } else if (a > 10.0) {
        format = "%.1fK";
      } else {
        format = "%.2fK";
      }
    } else {
      format = "%.0f";
    }

    format = "%s" + format;
    return String.format(Locale.US, format, negative, a);
  }

  /**
   * Decrypts url into one fixed file in the cache directory and returns that path on success,
   * otherwise url itself. The old file is deleted first so the exists check cannot pass on output
   * left by an earlier call; every call writes the same file.
   */
  public static String resolveSelfieVideo(String url) {
    String filename = AppConfig.cacheDir + "/selfie_user1.mp4";

    FileUtils.deleteFile(filename);
    boolean result = BridgeToSuperpowered.getInstance().decryptSelfieVideo(url, filename);
    if (result && FileUtils.exists(filename)) {
      return filename;
    }

    return url;
  }

  /**
   * Returns 0 for a missing path, a directory or any error; otherwise the file length cast to int.
   */
  public static int getFileSize(String path) {
    int length = 0;
    try {
      File file = new File(path);
      if (file.isFile()) {
        length = (int) file.length();
      }
    } catch (Throwable e) {
    }
    return length;
  }

  @SuppressWarnings("deprecation")
  public static long getAvailableStorageMb() {
    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
    // Block count and block size are widened to long before multiplying so large volumes do not
    // overflow int; dividing by 1024*1024 gives whole mebibytes, rounded down.
    long bytesAvailable = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
    return bytesAvailable / (1024 * 1024);
  }

  /**
   * context is cast straight to Activity, so any other Context throws ClassCastException to the
   * caller.
   */
  public static int getScreenHeight(Context context) {
    DisplayMetrics dm = new DisplayMetrics();
    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
    return dm.heightPixels;
  }

  /**
   * Hashes only the first signing certificate with SHA (SHA-1) and Base64-encodes the digest;
   * Base64.DEFAULT wraps lines and ends the text with a newline. Returns an empty string when the
   * package is not found, has no signatures or hashing fails.
   */
  public static String getKeyHash(Activity ac, String packageName) {
    String keyHash = "";
    try {
      PackageInfo info = ac.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
      Signature[] sigs = info.signatures;
      if (sigs.length > 0) {
        Signature sig = sigs[0];
        MessageDigest md = MessageDigest.getInstance("SHA");
        md.update(sig.toByteArray());
        keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
        AppHelper.logError("KeyHash:" + keyHash);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }

    return keyHash;
  }

  /**
   * infos must hold at least four ints; they are written as soon as the signature matches, even
   * when the result is false. A missing file, a short first read, a bad signature or any exception
   * returns false.
   */
  public static boolean readWavInfo(String url, int[] infos) {
    // read info
    try {
      InputStream inputStream = AppUtils.openInputStream(url);
      if (inputStream == null) {
        AppHelper.logError("AudioIO getRawPCMInfos: " + url + " inputStream is null");
        return false;
      }

      // 0x2c is 44 bytes, and a single read must fill it: a stream that returns fewer bytes on its
      // first read is rejected even if more would follow.
      byte[] headers = new byte[0x2c];
      int r = inputStream.read(headers);

      if (r < headers.length) {
        AppHelper.logError("AudioIO getRawPCMInfos: " + url + " bytes < " + headers.length);
        inputStream.close();
        return false;
      }

      // True only when the channel count is at most 2 and the sample rate lies in 8000..48000; for
      // example 44100 with 2 channels passes, while 96000 fails the upper bound.
      boolean valid;
      // Check fourcc
      if (headers[0] == '.' && headers[1] == 'r' && headers[2] == 'a' && headers[3] == 'w') {
        DataReader headerReader = new DataReader(headers, 0, headers.length);
        // Skips the four signature bytes; the four ints after them fill infos[0] to infos[3] in
        // order.
        headerReader.skip(4);
        infos[0] = headerReader.readInt();
        infos[1] = headerReader.readInt(); // samplePerSec
        infos[2] = headerReader.readInt(); // channel
        infos[3] = headerReader.readInt();

        AppHelper.logError("AudioIO getRawPCMInfos: OK");

        // Check info
        valid = !((infos[2] > 2) ||
            (infos[1] > 48000) || (infos[1] < 8000));
      } else {
        AppHelper.logError("AudioIO getRawPCMInfos: bad signature");
        valid = false;
      }

      inputStream.close();
      return valid;
    } catch (Throwable e) {
      e.printStackTrace();
      AppHelper.logError("AudioIO getRawPCMInfos: exception: " + e.getMessage());
    }

    return false;
  }

  public static int getColor(Context context, int id) {
    return ContextCompat.getColor(context, id);
  }

  /**
   * Theme values 1 to 6 each map to their own color; 0 and any other value use color0.
   */
  public static int getActionBarColor(Context context) {
    int theme = AppPreferences.getTheme(context);
    switch (theme) {
    case 1:
      return getColor(context, R.color.color_actionbar_color1);
    case 2:
      return getColor(context, R.color.color_actionbar_color2);
    case 3:
      return getColor(context, R.color.color_actionbar_color3);
    case 4:
      return getColor(context, R.color.color_actionbar_color4);
    case 5:
      return getColor(context, R.color.color_actionbar_color5);
    case 6:
      return getColor(context, R.color.color_actionbar_color6);

    default:
      return getColor(context, R.color.color_actionbar_color0);
    }
  }

  /**
   * Lowers each of red, green and blue by 16, clamped at 0, and keeps alpha. Example: 0xFF3366CC
   * becomes 0xFF2356BC, and a channel of 0x08 becomes 0.
   */
  public static int darkenColor(int color) {
    short delta = 0x10;
    int red = Math.max(0, ((color >> 16) & 0xFF) - delta);
    int green = Math.max(0, ((color >> 8) & 0xFF) - delta);
    int blue = Math.max(0, (color & 0xFF) - delta);
    int darkColor = (color & 0xff000000) | (red << 16) | (green << 8) | blue;

    return darkColor;
  }

  /**
   * The same theme choice as getActionBarColor, darkened by one darkenColor step.
   */
  public static int getDarkActionBarColor(Context context) {
    int color = getActionBarColor(context);

    return darkenColor(color);
  }

  /**
   * Reads the non-public mActivities map of the process's ActivityThread by reflection and returns
   * the activity of the first record whose paused flag is false, in the map's iteration order.
   * Returns null when the map is null, when every record is paused, or when any lookup or access
   * fails, for example if the platform lacks these fields or blocks access to them.
   */
  public static Activity getCurrentActivity() {
    try {
      Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");

      Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);

      Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
      activitiesField.setAccessible(true);


      Map<?, ?> activities = (Map<?, ?>) activitiesField.get(activityThread);
      if (activities == null) {
        return null;
      }

      for (Object activityRecord : activities.values()) {
        Class<?> activityRecordClass = activityRecord.getClass();
        Field pausedField = activityRecordClass.getDeclaredField("paused");
        pausedField.setAccessible(true);
        if (!pausedField.getBoolean(activityRecord)) {
          Field activityField = activityRecordClass.getDeclaredField("activity");
          activityField.setAccessible(true);
          return (Activity) activityField.get(activityRecord);
        }
      }
    } catch (Throwable e) {
    }

    return null;
  }

  public static int getScreenWidth(Context context) {
    DisplayMetrics dm = new DisplayMetrics();
    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
    return dm.widthPixels;
  }

  /**
   * With a view, its window token is used; otherwise an Activity context falls back to the
   * window's focused view. A null focus, a non-Activity context without a view, or any other error
   * leaves the keyboard as it is and throws nothing.
   */
  public static void hideKeyboard(Context viewController, View view) {
    try {
      InputMethodManager imm = (InputMethodManager) viewController.getSystemService(Context.INPUT_METHOD_SERVICE);

      if (view != null) {
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      } else if (viewController instanceof Activity) {
        imm.hideSoftInputFromWindow(((Activity) viewController).getWindow().getCurrentFocus().getWindowToken(), 0);
      }
    } catch (Throwable e) {
    }
  }

  /**
   * A null url throws inside the try and gives false.
   */
  public static boolean fileExists(String url) {
    try {
      return new File(url).exists();
    } catch (Throwable e) {
      return false;
    }
  }

  /**
   * On a thread without a Looper, myLooper returns null, so the result is false.
   */
  public static boolean isMainThread() {
    return android.os.Looper.myLooper() == android.os.Looper.getMainLooper();
  }

  public static boolean isFeatureEnabled(Context context) {
    // This is fully qualified because app.config.AppConfig is imported under the same simple name. In
    // tablet mode the result is true whatever enabled holds; context is not used.
    if (v9.AppConfig.isTabletMode()) {
      return true;
    } else {
      return enabled;
    }
  }

  /**
   * True for null, for an empty string, or for one made only of characters String.trim removes,
   * such as spaces, tabs and newlines.
   */
  public static boolean isBlank(String str) {
    String trimmedStr = (str != null) ? str.trim() : null;
    return (trimmedStr == null) || (trimmedStr.length() == 0);
  }

  /**
   * Uses 160 dpi as the baseline: 100 px on a 320 dpi screen gives 100*160/320 = 50 dp.
   */
  public static float pxToDp(float px, Context context) {
    Resources resources = context.getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    return px * 160 / metrics.densityDpi;
  }

  /**
   * The inverse of pxToDp through TypedValue, which scales by metrics.density: 50 dp at density
   * 2.0 gives 100 px.
   */
  public static float dpToPx(float dp, Context context) {
    Resources resources = context.getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
  }

  /**
   * The same contract as openFileInDir for a single path: null when the file is missing or opening
   * fails, and the caller closes the stream; readWavInfo opens its header through here.
   */
  public static InputStream openInputStream(String url) {
    InputStream myInput = null;
    try {
      File file = new File(url);
      if (file.exists()) {
        myInput = new FileInputStream(file);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }

    return myInput;
  }

  /**
   * Any exception, including one from a missing name or an unexpected type, returns defaultValue.
   * For NSNumber values, isBoolean() chooses between boolValue() and intValue() > 0. Other values are cast to NSString and parsed
   * with Boolean.parseBoolean, which gives true only for "true" in any letter case.
   */
  public static boolean getBoolean(NSDictionary configGroup, String name, boolean defaultValue) {
    try {
      // A missing key gives null, which fails the NSNumber test and then throws on getContent in
      // the NSString path, so defaultValue is returned.
      NSObject value = configGroup.objectForKey(name);
      if (value instanceof NSNumber) {
        if (((NSNumber) value).isBoolean()) {
          return ((NSNumber) value).boolValue();
        } else {
          int intValue = ((NSNumber) value).intValue();
          return (intValue > 0);
        }
      } else {
        return Boolean.parseBoolean(((NSString) configGroup.objectForKey(name)).getContent());
      }
    } catch (Throwable e) {
    }

    return defaultValue;
  }

  /**
   * Values that are neither NSNumber nor NSString fall through to defaultValue, as do exceptions.
   */
  public static float getFloat(NSDictionary configGroup, String name, float defaultValue) {
    try {
      // A missing key gives null, which matches neither branch, so defaultValue is returned.
      NSObject value = configGroup.objectForKey(name);
      if (value instanceof NSNumber) {
        return ((NSNumber) value).floatValue();
      } else if (value instanceof NSString) {
        String s = ((NSString) value).getContent();
        return AppHelper.parseFloatSafe(s);
      }
    } catch (Throwable e) {
    }

    return defaultValue;
  }

  /**
   * Values that are neither NSNumber nor NSString fall through to defaultValue, as do exceptions.
   */
  public static int getInt(NSDictionary configGroup, String name, int defaultValue) {
    try {
      // A missing key gives null, which matches neither branch, so defaultValue is returned.
      NSObject value = configGroup.objectForKey(name);
      if (value instanceof NSNumber) {
        return ((NSNumber) value).intValue();
      } else if (value instanceof NSString) {
        String s = ((NSString) value).getContent();
        return AppHelper.parseIntSafe(s);
      }
    } catch (Throwable e) {
    }

    return defaultValue;
  }

  /**
   * A value not of type NSString throws ClassCastException, which returns defaultValue.
   */
  public static String getString(NSDictionary configGroup, String name, String defaultValue) {
    try {
      // A missing key casts null without error and then fails on getContent, so it too returns
      // defaultValue.
      return ((NSString) configGroup.objectForKey(name)).getContent();
    } catch (Throwable e) {
      return defaultValue;
    }
  }
  /**
   * A wired headset or a Bluetooth headset is connected.
   */
  public static boolean isHeadsetConnected(Context context) {
    // A null AudioManager gives false rather than an exception.
    android.media.AudioManager am = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    return am != null && (am.isWiredHeadsetOn() || am.isBluetoothA2dpOn());
  }
}
