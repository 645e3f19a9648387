package movie;

import java.util.Date;

public class MacTimeUtils {

    /**
     * MacTime stamps measure seconds from the 1st January 1904.
     *
     * @param date to be converted
     * @return seconds since the 1st January 1904.
     */
    public static long toMacTime(Date date) {
        long d = date.getTime() / 1000;
        d += (((1970 - 1904) * 365) + 17) * 24 * 60 * 60;
        return d;
    }
}
