/*
 * Turns strings into a reversible Base64 text form and back, and supplies the app's base and
 * config server addresses. encode and encodeId shift each byte by an offset chosen by its index
 * modulo 6 and put a filler byte after it, so the payload before Base64 is twice the input length;
 * decode keeps the data bytes and applies the opposite offsets. encode draws its fillers from the
 * shared Random, while encodeId derives them from the byte index, so the same id always yields the
 * same text. Both address getters prefer AppConfig.serverOverride() when it is non-null.
 */
package app.codec;

import android.util.Base64;

import java.util.Random;

import v9.AppConfig;

public class CodecHelper {
    /**
     * Source of the filler bytes in encode; decode discards the fillers, so their values never
     * affect the round trip.
     */
    Random random = new Random();

    public CodecHelper() {
    }

    // Reverses encode(): takes every other byte and undoes the position-dependent shift.
    public String decode(String decodeString) {
        if (decodeString == null) {
            return null;
        } else {
            byte[] decodedData = Base64.decode(decodeString, Base64.DEFAULT);
            // Half the decoded length, since each original byte was stored with one filler after
            // it; with an odd length the last byte is ignored by the integer division.
            byte[] data = new byte[decodedData.length / 2];

            int i;
            for (i = 0; i < data.length; ++i) {
                byte b = decodedData[i * 2];
                // Offsets are the negatives of encode's table: index 0 subtracts 3, so 'A' (65)
                // stored as 68 returns to 65. The byte casts wrap modulo 256, so a shift that
                // overflowed during encoding still comes back exactly.
                switch (i % 6) {
                    case 0:
                        b = (byte) (b - 3);
                        break;
                    case 1:
                        b = (byte) (b - 1);
                        break;
                    case 2:
                        b = (byte) (b - 5);
                        break;
                    case 3:
                        b = (byte) (b + 0);
                        break;
                    case 4:
                        b = (byte) (b + 3);
                        break;
                    case 5:
                        b = (byte) (b - 2);
                        break;
                }

                data[i] = b;
            }

            try {
                // Reads the bytes as UTF-8; on failure it logs and returns null rather than
                // throwing.
                return new String(data, 0, data.length, "utf-8");
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Builds a fixed text pattern around the decimal userId and encodes it like encode, but the
     * filler after the byte at index i is base62Char(i), e.g. '0' after index 0 and 'A' after
     * index 10, so the output is repeatable.
     */
    public String encodeId(long userId) {
        String query = String.format("MyKara_%d_Encoded", userId);

        try {
            byte[] data = query.getBytes("utf-8");
            byte[] encodedData = new byte[data.length * 2];

            int encodeString;
            for (encodeString = 0; encodeString < data.length; ++encodeString) {
                byte b = data[encodeString];
                // Same offset table as encode, chosen by index modulo 6; index 7, for example,
                // uses the index-1 offset of +1.
                if (encodeString % 6 == 0) {
                    b = (byte) (b + 3);
                } else if (encodeString % 6 == 1) {
                    b = (byte) (b + 1);
                } else if (encodeString % 6 == 2) {
                    b = (byte) (b + 5);
                } else if (encodeString % 6 == 3) {
                    b = (byte) (b + 0);
                } else if (encodeString % 6 == 4) {
                    b = (byte) (b - 3);
                } else if (encodeString % 6 == 5) {
                    b = (byte) (b + 2);
                }

                encodedData[encodeString * 2] = b;
                encodedData[encodeString * 2 + 1] = this.base62Char(encodeString);
            }

            // Base64.DEFAULT inserts line breaks, including one at the end, which trim() removes.
            encodeString = Base64.DEFAULT;
            query = Base64.encodeToString(encodedData, encodeString);
            query = query.trim();
        } catch (Throwable e) {
            e.printStackTrace();
            // On failure the unencoded pattern text is returned instead of null.
            return query;
        }

        try {
            char lastChar = query.charAt(query.length() - 1);
            if (lastChar == 10) {
                query = query.substring(0, query.length() - 2);
            }
        } catch (Throwable e) {
            ;
        }

        return query;
    }

    // Shifts each byte by a position-dependent offset and follows it with a random filler byte.
    public String encode(String queryString) {
        if (queryString == null) {
            return null;
        } else {
            byte[] data = queryString.getBytes();
            byte[] encodedData = new byte[data.length * 2];

            for (int i = 0; i < data.length; ++i) {
                byte b = data[i];
                switch (i % 6) {
                    case 0:
                        b = (byte) (b + 3);
                        break;
                    case 1:
                        b = (byte) (b + 1);
                        break;
                    case 2:
                        b = (byte) (b + 5);
                        break;
                    case 3:
                        b = (byte) (b + 0);
                        break;
                    case 4:
                        b = (byte) (b - 3);
                        break;
                    case 5:
                        b = (byte) (b + 2);
                }

                encodedData[i * 2] = b;
                // Random filler from randomChar(), so two encodings of the same input differ; only
                // the even positions carry data.
                encodedData[i * 2 + 1] = (byte) this.randomChar();
            }

            int flags = Base64.DEFAULT;
            data = Base64.encode(encodedData, 0, encodedData.length, flags);
            String encodeString = null;

            try {
                encodeString = new String(data, 0, data.length, "utf-8");
                encodeString = encodeString.trim();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return encodeString;
        }
    }

    /**
     * With an override set, returns it followed by the config file name; otherwise
     * AppConfig.isReady picks one of two fixed config addresses.
     */
    public String getConfigUrl(boolean isTestEnv) {
        String server = AppConfig.serverOverride();
        if (server != null) return server + "config.plist";
        return AppConfig.isReady ? "https://config.example/config_android/app_enterprise_5_10_76.plist" : "https://config.example/config_android/app_5_10_76.plist";
    }

    /**
     * The pool holds 75 characters, matching nextInt(75)'s range of 0 to 74, so every character
     * can be drawn.
     */
    public char randomChar() {
        String sRand = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz";
        return sRand.charAt(this.random.nextInt(75));
    }

    /**
     * Maps 0..61 to digits, then upper-case, then lower-case letters; any index outside that
     * range, such as 62 for a long id text, gets the fixed byte 88.
     */
    byte base62Char(int iValue) {
        if (iValue >= 0 && iValue < 62) {
            String sBase62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
            return (byte) sBase62.charAt(iValue);
        } else {
            return 88;
        }
    }

    /**
     * Override when set, else a fixed default API address.
     */
    public String getBaseUrl() {
        String server = AppConfig.serverOverride();
        if (server != null) return server;
        return "http://api.example/4.1/";
    }
}
