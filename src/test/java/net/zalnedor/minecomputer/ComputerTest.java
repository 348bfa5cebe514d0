/*
 * Drives a computer through its life from clicks and commands: power on, listing, the chat
 * terminal and power off. A computer at 2 64 9 without a CPU refuses to start. Left-clicking the
 * fitted one starts it and puts it in mcp list. Right-clicking toggles the terminal, and a second
 * test uses the poweron and poweroff commands.
 */
package net.zalnedor.minecomputer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Jobs 10 to 13: power on, list, the terminal in chat, power off. */
class ComputerTest {

    @Test
    void clicksPowerOnConnectRunCommandsAndPowerOff() throws Exception {
        try (StandIn mc = new StandIn("terminal")) {
            mc.run(StandIn.fitted("2 64 1"));
            String out = mc.run("alex /mcp getcomputer", "alex hold 5", "alex place 2 64 9", "alex hold AIR",
                    "alex left 2 64 9", "alex left 2 64 1", "mcp list");
            assertTrue(out.contains("这台电脑还没有安装 CPU") && out.contains("电脑已启动"), out);
            // Only the started computer is listed. The unfitted one at 2 64 9 must not show up.
            assertTrue(out.contains("[to console] §bworld-2-64-1") && !out.contains("world-2-64-9\n"), out);
            out = mc.run("alex right 2 64 1", "alex chat echo marker-$((6*7)) $(pwd)");
            // While connected, chat goes to the computer, so no public <alex> line is printed.
            assertTrue(out.contains("已连接到") && !out.contains("<alex>"), out);
            // Terminal output comes back asynchronously, hence the await. The shell must expand
            // $((6*7)) to 42 and report a working directory under data/world-2-64-1.
            mc.await("\\[to alex\\] marker-42 /.*/data/world-2-64-1\n");
            out = mc.run("alex chat <<disconnect", "alex chat hello", "alex right 2 64 1", "alex right 2 64 1",
                    "alex right 2 64 1", "alex right 2 64 1", "alex chat hello again");
            assertTrue(out.contains("[to alex] <alex> hello\n") && out.contains("<alex> hello again"), out);
            // Two parts over three means two occurrences of each message. The four right-clicks
            // alternate connecting and disconnecting, so the last chat line is ordinary chat
            // again.
            assertTrue(out.split("已连接到").length == 3 && out.split("已断开与").length == 3, out);
            out = mc.run("alex left 2 64 1", "mcp list", "alex /mcp poweroff world-2-64-1");
            // A left-click on the running computer shuts it down. After that, poweroff reports
            // that it is not started.
            assertTrue(out.contains("电脑已关机") && !out.contains("§bworld-2-64-1") && out.contains("电脑尚未启动"), out);
        }
    }

    @Test
    void commandsPowerOnAStoredComputerAndPowerItOff() throws Exception {
        try (StandIn mc = new StandIn("poweron")) {
            mc.run(StandIn.fitted("2 64 2"));
            // .docker/runs is read as a log of engine runs. Counting from its length at this point
            // keeps earlier tests' runs out of the count.
            Path runs = Path.of(".docker/runs");
            int from = Files.exists(runs) ? Files.readString(runs).length() : 0;
            String out = mc.run("alex /mcp poweron world-2-64-2", "alex /mcp poweron world-0-0-0", "mcp list");
            assertTrue(out.contains("电脑已启动") && out.contains("找不到这台电脑") && out.contains("§bworld-2-64-2"), out);
            mc.connect("2 64 2");
            // The container named world-2-64-2 was started exactly once, even though poweron ran
            // and then the terminal connected.
            assertEquals(1, Files.readString(runs).substring(from).split("--name world-2-64-2 ").length - 1);
            out = mc.run("alex /mcp poweroff world-2-64-2", "mcp list");
            assertTrue(out.contains("电脑已关机") && !out.contains("§bworld-2-64-2"), out);
            // Once the computer is off, poweron from the console must not start it.
            assertFalse(mc.run("mcp poweron world-2-64-2").contains("电脑已启动"));
        }
    }
}
