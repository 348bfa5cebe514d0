/*
 * Reads messages under "lang." in Main.conf; format adds lang.prefix in front, and both return ""
 * for a null or missing key.
 */
package net.zalnedor.minecomputer;

public class Lang {
    public static String format(String str) {
        if(str == null)
            return "";
        return Main.conf.getString("lang.prefix", "") + Main.conf.getString("lang." + str, "");
    }

    public static String get(String str) {
        if(str == null)
            return "";
        return Main.conf.getString("lang." + str, "");
    }
}
