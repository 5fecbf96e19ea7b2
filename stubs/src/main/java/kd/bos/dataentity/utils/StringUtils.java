// Stand-in for the host platform (kd.bos): null-safe text helpers.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static boolean isPhoneNumberValid(String s) {
        return s != null && s.matches("1\\d{10}");
    }

    public static String join(Object[] array, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object o : array) {
            sb.append(sb.length() == 0 ? "" : separator).append(o);
        }
        return sb.toString();
    }
}
