/*
 * Bukkit plugin entry point that wires the command executor and event listener, publishes the
 * server, plugin, logger and data folder through static fields, and makes sure the data folder,
 * storage.yml and config.yml exist before calling loadConfig. loadConfig reads both YAML files,
 * resolves the computer item from a numeric id, and either starts a background image check plus
 * disk-size registration with DiskCheck, or disables the plugin when Docker is not found. The
 * static maps hold per-session processes and streams that other classes share, and onDisable stops
 * every listed container, kills every stored process and closes every stored stream.
 */
package net.zalnedor.minecomputer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {

    // 初始化基本参数
    public static FileConfiguration conf, storage;
    /**
     * Set in onEnable; loadConfig passes it straight to load, so loadConfig needs onEnable to have
     * run first.
     */
    public static File config;
    /**
     * images is the SystemImage section, whose child keys carry Name and image strings; computers
     * is the storage.yml computers section, whose children carry disk, and is null when
     * storage.yml has no such section.
     */
    public static ConfigurationSection images, computers;
    public static File PATH;
    public static Material computer;
    public static Server server;
    public static JavaPlugin plugin;
    public static Logger logger;
    /**
     * Holds the names that onDisable hands to Docker.stop; it is replaced with an empty list on
     * each enable.
     */
    public static List<String> runningDocker;

    /**
     * logOutput starts as false so ReaderConsole can unbox it before loadConfig runs; logInput
     * stays null until then.
     */
    public static Boolean logInput;
    public static Boolean logOutput = false;

    // 参数初始化结束

    public static Map<String, Boolean> terminal = new HashMap<String, Boolean>();
    public static Map<String, Integer> portmap = new HashMap<String, Integer>();
    /**
     * onDisable destroys every process and closes every stream stored in these three maps.
     */
    public static Map<String, Process> processlist = new HashMap<String, Process>();
    public static Map<String, OutputStream> oslist = new HashMap<String, OutputStream>();
    public static Map<String, InputStream> islist = new HashMap<String, InputStream>();

    public static Map<String, Process> connect_processlist = new HashMap<String, Process>();
    public static Map<String, String> connect_computer = new HashMap<String, String>();
    public static Map<String, OutputStream> connect_oslist = new HashMap<String, OutputStream>();
    public static Map<String, InputStream> connect_islist = new HashMap<String, InputStream>();

    @Override
    public void onEnable() {
        ZLogger.print(ChatColor.GOLD + "MineComputer by Sample Dev");
        ZLogger.print(ChatColor.YELLOW + "https://www.sample-site.example/");
        // The lookup only returns a command when minecomputer is declared in the plugin
        // descriptor.
        Bukkit.getPluginCommand("minecomputer").setExecutor(new CommandHandler());
        Bukkit.getPluginManager().registerEvents(new Events(), this);
        // These statics must be assigned before loadConfig, which is static and reads PATH, server
        // and plugin.
        PATH = this.getDataFolder();
        server = this.getServer();
        plugin = this;
        logger = this.getLogger();
        runningDocker = new ArrayList<String>();
        config = new File(PATH, "config.yml");
        File storage_file = new File(PATH, "storage.yml");
        // The folder is created first because createNewFile below fails when the parent directory
        // is missing.
        if (!this.getDataFolder().exists()) {
            this.getDataFolder().mkdir();
            ZLogger.print(ChatColor.YELLOW + "配置文件不存在，正在创建...");
        }
        // An empty storage.yml loads as an empty configuration, which leaves computers null.
        if (!storage_file.exists()) {
            try {
                storage_file.createNewFile();
            } catch (IOException ex) {
                ZLogger.print("无法创建配置: storage.yml");
            }
        }
        // Only a missing config.yml is replaced with the bundled default; loadConfig still rereads
        // the file itself through load.
        if (!config.exists()) {
            this.saveDefaultConfig();
            ZLogger.print(ChatColor.GREEN + "成功写入新的配置文件！");
            this.reloadConfig();
            ZLogger.print(ChatColor.BLUE + "配置文件加载完成！");
        }
        loadConfig();
    }

    /**
     * Rereads both files on each call, so it can serve as a reload, but each call also starts
     * another image-check thread and calls DiskCheck.startCheck again.
     */
    public static void loadConfig() {
        // 重载配置文件
        conf = load(config);
        storage = load(new File(PATH, "storage.yml"));
        // A missing key yields 0; an id with no matching Material yields null, which is reported
        // with {ID} replaced by the number while loading continues.
        int id = conf.getInt("Computer.item.id");
        computer = Material.getMaterial(id);
        logInput = conf.getBoolean("Console.logInput");
        logOutput = conf.getBoolean("Console.logOutput");
        if (computer == null) {
            System.out.println(Lang.get("UnknownID").replace("{ID}", id + ""));
        }
        images = conf.getConfigurationSection("SystemImage");
        // 镜像节点
        computers = storage.getConfigurationSection("computers");
        // 计算机节点
        // 检测 Docker
        if (Docker.isInstalled()) {
            ZLogger.print(ChatColor.BLUE + "已检测到系统安装了 Docker！插件运行中...");
            // 镜像校验开始
            Thread dockerThread = new Thread() {
                @Override
                public void run() {
                    // 校验镜像是否存在
                    images.getKeys(false).stream().map((key) -> {
                        ZLogger.print(ChatColor.GOLD + "正在检查 " + images.getString(key + ".Name"));
                        return key;
                    }).forEach((key) -> {
                        // The {IMAGE} placeholder in the command template is replaced by the image
                        // name, so a template "cmd {IMAGE}" with image "base" becomes "cmd base".
                        String imagecmd = conf.getString("Computer.listimage");
                        String imagename = images.getString(key + ".image");
                        imagecmd = imagecmd.replace("{IMAGE}", imagename);
                        if (Docker.isImageExist(imagecmd)) {
                            ZLogger.print(ChatColor.GREEN + "Docker 镜像 " + imagename + " 已存在。");
                        } else {
                            ZLogger.print(ChatColor.RED + "Docker 镜像 " + imagename
                                    + " 不存在，正在尝试下载镜像，最长可能需要几分钟的时间，下载期间请勿强行停止服务器！");
                            String result = Docker.runSystemCommand(conf.getString("Computer.getimage").replace("{IMAGE}", imagename));
                            // A pull counts as successful only when its output contains "Pull
                            // complete"; any other output is logged in full.
                            if (result.contains("Pull complete")) {
                                ZLogger.print(ChatColor.GREEN + "Docker 镜像 " + imagename + " 下载完成！");
                            } else {
                                ZLogger.print(ChatColor.RED + "Docker 镜像 " + imagename + " 下载失败！");
                                ZLogger.print("执行结果如下：\n" + result);
                            }
                        }
                    });
                }
            };
            dockerThread.start();
            // 镜像校验结束
            if (computers != null) {
                // 在控制台显示现有的计算机
                computers.getKeys(false).stream().map((key) -> {
                    ZLogger.print(ChatColor.GREEN + "找到电脑 " + key);
                    return key;
                }).forEach((key) -> {
                    long disksize = computers.getLong(key + ".disk");
                    DiskCheck.checkList.put(key, disksize);
                });
            }
            // Runs whether or not any computers were found.
            DiskCheck.startCheck();
        } else {
            ZLogger.print(ChatColor.RED + "未检测到 Docker，请确认系统已安装 Docker！");
            ZLogger.print(ChatColor.RED + "正在禁用 MineComputer...");
            // Disabling through the plugin manager invokes onDisable, which then stops whatever is
            // already listed.
            server.getPluginManager().disablePlugin(plugin);
        }
    }

    @Override
    public void onDisable() {
        ZLogger.print("&c正在卸载 MineComputer...");
        ZLogger.print("&e正在结束所有运行中的 Docker 容器...");
        // runningDocker is null only if onEnable never ran; that skip also suppresses the process
        // message below.
        if (runningDocker != null) {
            for (String docker : runningDocker) {
                Docker.stop(docker);
                ZLogger.print("&aKilled: &6" + docker);
            }
            ZLogger.print("&e正在结束所有进程...");
        }
        if (processlist != null) {
            for (Process p : processlist.values()) {
                p.destroyForcibly();
                p.destroy();
            }
        }

        // Streams are closed after their processes are destroyed; a failing close is logged and
        // the loop moves on to the next stream.
        ZLogger.print("&e正在结束所有输入流...");
        if (islist != null) {
            for (InputStream is : islist.values()) {
                try {
                    is.close();
                } catch (IOException ex) {
                    ZLogger.print(ex.getLocalizedMessage());
                }
            }
        }

        ZLogger.print("&e正在结束所有输出流...");
        if (oslist != null) {
            for (OutputStream os : oslist.values()) {
                try {
                    os.close();
                } catch (IOException ex) {
                    ZLogger.print(ex.getLocalizedMessage());
                }
            }
        }
        ZLogger.print("&a插件已关闭，感谢您的使用！");
    }

    /**
     * Creates a missing file, ignoring any failure, then parses it; a missing or empty file gives
     * an empty configuration rather than null.
     */
    public static FileConfiguration load(File file) {
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException ex) {
            }
        }
        return YamlConfiguration.loadConfiguration(file);
    }
}
