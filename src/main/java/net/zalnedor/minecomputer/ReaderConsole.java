/*
 * Runnable that decodes one process output stream with a given charset and sends each line to a
 * player, echoing it to the console when logOutput is set. It forwards lines only while that
 * player's Main.terminal flag is true.
 */
package net.zalnedor.minecomputer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.bukkit.entity.Player;

/**
 * 控制台输出，用于读取控制台的输出
 * Reads one process output stream and forwards each line to the player.
 */
class ReaderConsole implements Runnable {

    private InputStream is;
    private String ConsoleEncode;
    private Player ChatPlayer;

    /**
     * 初始化控制台输出流
     * @param is 输入流
     * @param encode 控制台编码/当前系统编码
     * @param player 调用控制台的玩家
     */
    ReaderConsole(InputStream is, String encode, Player player) {
        this.is = is;
        this.ConsoleEncode = encode;
        this.ChatPlayer = player;
    }

    @Override
    public void run() {
        InputStreamReader isr = null;
        try {
            isr = new InputStreamReader(is, ConsoleEncode);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        BufferedReader br = new BufferedReader(isr);
        try {
            String c;
            // Reading stops at end of stream, such as when the process exits or onDisable closes
            // it; lines that arrive while the flag is false are still read and dropped.
            while ((c = br.readLine()) != null) {
                if (Main.terminal.get(ChatPlayer.getUniqueId().toString())) {
                    ChatPlayer.sendMessage(c);
                    if (Main.logOutput) {
                        ZLogger.print(c);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
