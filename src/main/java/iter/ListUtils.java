package iter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * List helpers.
 */
public class ListUtils {

    /** A new modifiable list holding the array's items in order. */
    public static <T> ArrayList<T> toArrayList(T[] items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
