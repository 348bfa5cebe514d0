/*
 * Starts a plugin server through StandIn, feeds it scripted console and player lines, and checks
 * the text it prints. Covers help under each alias, writing the config on first enable, the item
 * commands and their permission checks, and reload.
 */
package net.zalnedor.minecomputer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;

/** Jobs 1, 3, 4, 5, 6 and 15: enable, help, the item commands and reload. */
class CommandHandlerTest {

    @Test
    void helpUnderEveryAliasForConsoleAndPlayer() throws Exception {
        try (StandIn mc = new StandIn("help")) {
            // The console runs mcp with no argument and with the unknown argument foo, and non-op
            // alex runs the full name and an unknown subcommand. Each of these is expected to
            // print the help.
            String out = mc.run("join alex", "mcp", "minec foo", "alex /minecomputer", "alex /mcp nothing");
            // Splitting on the pattern and subtracting one counts the matches. Text always follows
            // each match, so no trailing empty part is dropped and the count stays right.
            assertEquals(2, out.split("\\[to console\\] .*获得一台电脑").length - 1, out);
            assertEquals(2, out.split("\\[to alex\\] .*获得一台电脑").length - 1, out);
        }
    }

    @Test
    void firstEnableWritesTheBundledConfigAndStorageAndKeepsAnEditedConfig() throws Exception {
        try (StandIn mc = new StandIn("enable")) {
            // The config on disk must equal, as UTF-8 text, the config.yml entry in the jar named
            // by the plugin.jar system property.
            try (JarFile jar = new JarFile(System.getProperty("plugin.jar"));
                    InputStream bundled = jar.getInputStream(jar.getEntry("config.yml"))) {
                assertEquals(new String(bundled.readAllBytes(), "UTF-8"), mc.read("config.yml"));
            }
            assertTrue(mc.file("storage.yml").isFile());
            mc.run("stop");
            // The config is edited while the server is stopped. After load, the unknown-item
            // message shows the edited text, so enable kept the existing file instead of writing
            // the bundled one again.
            mc.write("config.yml", mc.read("config.yml").replace("找不到这个物品", "edited"));
            mc.load();
            assertTrue(mc.run("join alex op", "alex /mcp getcpu nothing").contains("edited"));
        }
    }

    @Test
    void itemCommandsGiveConfiguredItemsOrRefuse() throws Exception {
        try (StandIn mc = new StandIn("items")) {
            String out = mc.run("join alex op", "join bob", "alex /mcp getcomputer", "alex /mcp getimg alpine",
                    "alex /mcp getcpu dual", "alex /mcp getmem 4G", "alex /mcp getdisk 20G", "alex inventory");
            assertTrue(out.contains("0 IRON_BLOCK x1 MineComputer [§6MineComputer 电脑主机]"), out);
            assertTrue(out.contains("1 GOLD_RECORD x1 Alpine Linux [§6轻量的 Alpine Linux 系统, alpine]"), out);
            assertTrue(out.contains("2 QUARTZ x1 双核 CPU [§62 核心处理器, CPU.dual]"), out);
            assertTrue(out.contains("3 EMERALD x1 4GB 内存 [§64GB 内存条, Memory.4G]"), out);
            assertTrue(out.contains("4 DIAMOND x1 20GB 硬盘 [§620GB 硬盘, Disk.20G]"), out);
            assertTrue(mc.run("alex /mcp getimg nothing").contains("找不到这个物品"));
            // A console sender is refused item commands with the in-game-only message.
            assertTrue(mc.run("mcp getcomputer").contains("[to console] §c§l[ §6§lMine §b§lComputer §c§l]§r §c此命令只能在游戏中使用"));
            out = mc.run("bob /mcp getdisk 10G", "bob /mcp getcomputer", "bob inventory");
            // Non-op bob gets two permission refusals, one for getdisk and one for getcomputer.
            // His inventory prints no header, so no item reached him.
            assertEquals(2, out.split("你没有权限").length - 1, out);
            assertFalse(out.contains("[inventory bob]"), out);
        }
    }

    @Test
    void reloadReadsAChangedConfig() throws Exception {
        try (StandIn mc = new StandIn("reload")) {
            // Renaming the config key dual to octa changes only the item tag. After reload, octa
            // gives the same display name tagged CPU.octa, and dual is no longer found.
            mc.write("config.yml", mc.read("config.yml").replace("    dual:", "    octa:"));
            assertTrue(mc.run("mcp reload").contains("配置文件已重新载入"));
            String out = mc.run("join alex op", "alex /mcp getcpu octa", "alex /mcp getcpu dual", "alex inventory");
            assertTrue(out.contains("QUARTZ x1 双核 CPU [§62 核心处理器, CPU.octa]"), out);
            assertTrue(out.contains("找不到这个物品"), out);
        }
    }
}
