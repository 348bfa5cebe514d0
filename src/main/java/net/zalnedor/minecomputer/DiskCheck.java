/*
 * Stops any running computer whose files outgrow its disk. A single daemon thread wakes every ten
 * seconds and goes through checkList. For each computer that has a positive disk size and is in
 * Main.runningDocker, it adds up the bytes under data/<name> in Main.PATH. If the total is over
 * the limit, it calls Docker.stop and drops the name from Main's four tracking collections.
 * startCheck is synchronized and returns once checkThread is set, so repeated calls still leave
 * one thread.
 */
package net.zalnedor.minecomputer;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;

/**
 * 硬盘空间检查
 * Every 10 seconds, a running computer whose data folder is larger than its disk is stopped.
 */
public class DiskCheck {

    /**
     * 电脑名称 (world-x-y-z) 与硬盘大小 (MB)
     */
    public static Map<String, Long> checkList = new ConcurrentHashMap<String, Long>();
    private static Thread checkThread;

    /**
     * 启动检查，已在运行时不再重复启动
     */
    public static synchronized void startCheck() {
        if (checkThread != null) {
            return;
        }
        checkThread = new Thread() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException ex) {
                        // An interrupt ends the loop for good: checkThread stays set, so a later
                        // startCheck does not start a new thread.
                        return;
                    }
                    for (Map.Entry<String, Long> entry : checkList.entrySet()) {
                        String name = entry.getKey();
                        long disk = entry.getValue();
                        // A disk size of zero or less turns the check off for that computer, and
                        // computers that are not running are skipped.
                        if (disk <= 0 || !Main.runningDocker.contains(name)) {
                            continue;
                        }
                        // The limit is in MB, and only a larger total stops the computer. With
                        // disk 1 the limit is 1048576 bytes: 1048577 bytes of files stops it,
                        // while exactly 1048576 does not.
                        if (getSize(new File(Main.PATH, "data/" + name)) > disk * 1024 * 1024) {
                            Docker.stop(name);
                            Main.runningDocker.remove(name);
                            Main.processlist.remove(name);
                            Main.islist.remove(name);
                            Main.oslist.remove(name);
                            ZLogger.print(ChatColor.RED + "电脑 " + name + " 的硬盘空间已用完（" + disk + " MB），已强制关机！");
                        }
                    }
                }
            }
        };
        checkThread.setDaemon(true);
        checkThread.start();
    }

    /**
     * 取得文件夹内所有文件的大小
     * @param file 文件或文件夹
     * @return long 字节数
     */
    private static long getSize(File file) {
        // Folders are summed recursively. Any other path goes to File.length, which gives 0 for a
        // path that does not exist.
        if (file.isDirectory()) {
            long size = 0;
            for (File f : file.listFiles()) {
                size += getSize(f);
            }
            return size;
        }
        return file.length();
    }
}
