// Stand-in for the Bukkit API: the chat colours the plugin names, and '&' code translation.
package org.bukkit;

public enum ChatColor {
    /**
     * Only five colours are defined here, unlike Bukkit's full set of chat colours.
     */
    BLUE('9'), GREEN('a'), RED('c'), YELLOW('e'), GOLD('6');

    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRr";
    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }

    public static String translateAlternateColorCodes(char alt, String text) {
        char[] b = text.toCharArray();
        for (int i = 0; i < b.length - 1; i++) {
            if (b[i] == alt && CODES.indexOf(b[i + 1]) > -1) {
                b[i] = '\u00a7';
                b[i + 1] = Character.toLowerCase(b[i + 1]);
            }
        }
        return new String(b);
    }
}
