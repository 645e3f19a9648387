/*
 * Turns a text string into a one-row barcode image. encode checks the size and contents, then
 * takes the total side margin from the MARGIN hint or getDefaultMargin. It asks the subclass's
 * encodeToBits for a row of black and white modules, and renderResult scales that row into a
 * BitMatrix. Subclasses can use appendPattern to build that row from run lengths.
 */
package barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Map;

public abstract class AbstractBarcodeWriter implements Writer {


  /**
   * Writes alternating runs of color into target from pos, where each pattern entry is a run
   * length, and returns how many cells were written. For example, pattern {2,1} with startColor
   * true writes true, true, false and returns 3. The caller must size target so every run fits.
   */
  protected static int appendPattern(boolean[] target, int pos, int[] pattern, boolean startColor) {
    int numAdded = 0;
    boolean color = startColor;
    for (int len : pattern) {
      for (int j = 0; j < len; j++) {
        target[pos++] = color;
      }
      numAdded += len;
      color = !color; // flip color after each segment
    }
    return numAdded;
  }

  private static BitMatrix renderResult(boolean[] code, int width, int height, int sidesMargin) {
    int inputWidth = code.length;
    // Add quiet zone on both sides.
    int fullWidth = inputWidth + sidesMargin;
    int outputWidth = Math.max(width, fullWidth);
    // A requested height of 0 still yields one row.
    int outputHeight = Math.max(1, height);

    // sidesMargin is the total margin, not the margin per side; centering splits it. For example,
    // 67 modules with margin 10 give fullWidth 77. A width of 200 then gives multiple 2 and
    // leftPadding (200-134)/2 = 33.
    int multiple = outputWidth / fullWidth;
    int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;

    BitMatrix output = new BitMatrix(outputWidth, outputHeight);

    for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
      if (code[inputX]) {
        output.setRegion(outputX, 0, multiple, outputHeight);
      }
    }

    return output;
  }


  public int getDefaultMargin() {
    return 10;
  }


  @Override
  public BitMatrix encode(String contents, BarcodeFormat format,
                                int width, int height, Map<EncodeHintType,?> hints) throws WriterException {

    if (contents.isEmpty()) {
      throw new IllegalArgumentException("Found empty contents");
    }

    if (width < 0 || height < 0) {
      throw new IllegalArgumentException("Negative size is not allowed. Input: "
          + width + 'x' + height);
    }

    int sidesMargin = getDefaultMargin();
    if (hints != null) {
      if (hints.containsKey(EncodeHintType.MARGIN)) {
        // The hint value is read through toString, so a number or a numeric string both work; any
        // other text throws NumberFormatException.
        sidesMargin = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
      }
    }

    boolean[] code = encodeToBits(contents);
    return renderResult(code, width, height, sidesMargin);
  }


  /**
   * @param contents barcode contents to encode
   * @return a {@code boolean[]} of horizontal pixels (false = white, true = black)
   */
  public abstract boolean[] encodeToBits(String contents);

}
