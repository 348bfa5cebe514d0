/*
 * Prints a line to standard output behind the coloured plugin prefix, translating & codes in both.
 */
package net.zalnedor.minecomputer;

import org.bukkit.ChatColor;

public class ZLogger {

    public static void print(String data) {
        data = "&c&l[ &6&lMine &b&lComputer &c&l]&r " + data;
        // 默认控制台消息前缀
        data = ChatColor.translateAlternateColorCodes('&', data);
        System.out.println(data);
    }
}
