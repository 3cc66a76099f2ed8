/*
 * Stand-in for the host platform's ResManager: every text is given in the default language, which
 * is the text passed in.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project) {
        return text;
    }
}
