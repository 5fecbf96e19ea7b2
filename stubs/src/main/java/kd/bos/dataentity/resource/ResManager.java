// Stand-in for the host platform (kd.bos): resource texts; returns the given text, formatted with
// the arguments ({0} placeholders, or %s).
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        // Ignores resourceId and project, which the platform uses to load the translated text.
        if (args == null || args.length == 0) {
            return text;
        }
        return text.contains("%s") ? String.format(text, args) : MessageFormat.format(text, args);
    }
}
