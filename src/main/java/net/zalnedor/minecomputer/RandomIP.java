package net.zalnedor.minecomputer;

import java.util.Random;

/**
 * 随机 IP 生成
 * The address is only stored and shown, never connected to.
 */
public class RandomIP {

    /**
     * @return String 192.168.x.y，x 为 0-255，y 为 1-254
     */
    public static String random() {
        Random random = new Random();
        return "192.168." + random.nextInt(256) + "." + (random.nextInt(254) + 1);
    }
}
