/*
 * Sends text to a command sender after translating & colour codes, substituting a red "Null" for
 * null.
 */
package net.zalnedor.minecomputer;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/**
 * 消息处理模块
 * 建议Command调用消息都用这个。
 */
public class Message {
    public static void send(CommandSender sender, String str) {
        if (str == null) {
            str = "&cNull";
        }
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', str));
    }
}
