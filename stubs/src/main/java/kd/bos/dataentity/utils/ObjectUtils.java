// Stand-in for the host platform (kd.bos): emptiness of any value.
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;

public class ObjectUtils {
    public static boolean isEmpty(Object o) {
        return o == null || "".equals(o) || o instanceof Collection && ((Collection<?>) o).isEmpty()
                || o instanceof Map && ((Map<?, ?>) o).isEmpty() || o.getClass().isArray() && java.lang.reflect.Array.getLength(o) == 0;
    }
}
