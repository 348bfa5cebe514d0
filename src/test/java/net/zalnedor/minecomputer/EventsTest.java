/*
 * Checks the block events and the getinfo command through a StandIn server. Placing the computer
 * item stores a computer under world-x-y-z with a random IP, while a plain iron block stores
 * nothing. Right-clicking with a part fits it unless the computer is running, and the fitted
 * values persist across a restart. Only the owner or an op with an iron pickaxe can remove a
 * computer.
 */
package net.zalnedor.minecomputer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Jobs 7, 8, 9 and 14: placing, fitting, info and breaking. */
class EventsTest {
    /**
     * This is the same name-based id the Player stub gives alex, so the owner line in storage.yml
     * can be matched exactly.
     */
    private static final String ALEX = UUID.nameUUIDFromBytes("OfflinePlayer:alex".getBytes()).toString();

    @Test
    void placingTheComputerItemStoresAComputerAndAPlainBlockNothing() throws Exception {
        try (StandIn mc = new StandIn("place")) {
            // A plain IRON_BLOCK placed at 5 64 5 has the same material as the computer item, but
            // it must not become a computer.
            String out = mc.run("join alex op", "alex /mcp getcomputer", "alex hold 0", "alex place 1 64 2",
                    "alex hold IRON_BLOCK", "alex place 5 64 5", "alex inventory");
            String ip = out.replaceAll("(?s).*IP 地址: §6(\\S+).*", "$1");
            // The pattern accepts only a third part of 0 to 255 without leading zeros and a fourth
            // part of 1 to 254.
            assertTrue(ip.matches("192\\.168\\.(\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5])\\.([1-9]|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-4])"), ip);
            assertFalse(out.contains("[inventory alex]"), out);
            // Right-clicking a CPU on the plain block fits nothing, so the CPU stays in slot 2.
            out = mc.run("alex /mcp getcpu dual", "alex hold 2", "alex right 5 64 5", "alex inventory");
            assertTrue(out.contains("2 QUARTZ x1"), out);
            // The whole storage file is compared. There is one computer with zero parts and an
            // empty system string, and nothing was stored for 5 64 5.
            assertTrue(mc.read("storage.yml").equals("computers:\n  world-1-64-2:\n    owner: " + ALEX + "\n    ip: " + ip
                    + "\n    cpu: 0\n    memory: 0\n    disk: 0\n    system: ''\n"), mc.read("storage.yml"));
        }
    }

    @Test
    void fittingSetsThePartsUnlessRunningAndGetinfoShowsThem() throws Exception {
        try (StandIn mc = new StandIn("fit")) {
            String out = mc.run(StandIn.fitted("1 64 3"));
            assertTrue(out.contains("系统已更换为 Alpine Linux") && out.contains("CPU 已更换为 §62 核心")
                    && out.contains("内存 已更换为 §62 GB") && out.contains("硬盘 已更换为 §610 GB"), out);
            String storage = mc.read("storage.yml");
            // Sizes are stored as a count of cores and as MB. For example, 2G gives 2048 and 10G
            // gives 10240.
            assertTrue(storage.contains("cpu: 2\n    memory: 2048\n    disk: 10240\n    system: alpine/socat\n"), storage);
            out = mc.run("alex inventory", "alex /mcp getinfo world-1-64-3", "alex /mcp getinfo world-0-0-0");
            assertFalse(out.contains("[inventory alex]"), out);
            // getinfo resolves the owner id back to a name and shows MB as GB, so 2048 and 10240
            // display as 2 and 10.
            assertTrue(out.contains("玩家: §calex") && out.contains("CPU: §c2 核心") && out.contains("内存: §c2 GB")
                    && out.contains("硬盘: §c10 GB") && out.contains("系统: §calpine/socat"), out);
            assertTrue(out.contains("找不到这台电脑"), out);
            // Of the two 20G disks, one is fitted while the computer is off, and one stays in the
            // inventory. Storage then records 20480 MB.
            out = mc.run("alex /mcp getdisk 20G", "alex /mcp getdisk 20G", "alex hold 5", "alex right 1 64 3", "alex inventory");
            assertTrue(out.contains("5 DIAMOND x1 20GB"), out);
            storage = mc.read("storage.yml");
            assertTrue(storage.contains("disk: 20480\n"), storage);
            mc.run("alex hold AIR", "alex left 1 64 3");
            mc.connect("1 64 3");
            out = mc.run("alex /mcp getcpu quad", "alex hold 6", "alex right 1 64 3",
                    "alex /mcp getimg netshoot", "alex hold 7", "alex right 1 64 3", "alex inventory");
            // While the computer runs, both the CPU and the image are refused, which gives two
            // occurrences. The items stay in slots 6 and 7, and storage.yml is unchanged.
            assertTrue(out.split("请先关闭电脑").length == 3, out);
            assertTrue(out.contains("6 QUARTZ") && out.contains("7 GREEN_RECORD"), out);
            assertTrue(mc.read("storage.yml").equals(storage));
            mc.run("stop");
            mc.load();
            // After a restart, another op still sees alex as owner and the 20 GB disk, so the
            // fitting was saved to storage.yml.
            out = mc.run("join bob op", "bob /mcp getinfo world-1-64-3");
            assertTrue(out.contains("玩家: §calex") && out.contains("硬盘: §c20 GB"), out);
        }
    }

    @Test
    void onlyAnIronPickaxeOfTheOwnerOrAnOpRemovesAComputer() throws Exception {
        try (StandIn mc = new StandIn("break")) {
            mc.run("join alex", "join bob", "join op op", "op /mcp getcomputer", "op hold 0", "op place 1 64 4",
                    "op hold IRON_PICKAXE");
            // Ownership is moved to non-op alex in the file, and the reload makes the plugin read
            // it.
            mc.write("storage.yml", mc.read("storage.yml").replaceAll("owner: .*", "owner: " + ALEX));
            // alex breaks with an empty hand and is told to use an iron pickaxe. bob, not the
            // owner, is refused in creative mode and again when holding a pickaxe.
            String out = mc.run("mcp reload", "alex left 1 64 4", "alex break 1 64 4", "bob gamemode CREATIVE",
                    "bob break 1 64 4", "bob hold IRON_PICKAXE", "bob break 1 64 4");
            // The data folder made at placement is still there after the refused breaks.
            assertTrue(out.contains("这台电脑还没有安装 CPU") && mc.file("data/world-1-64-4").isDirectory(), out);
            assertFalse(out.contains("[to bob] §c§l[ §6§lMine §b§lComputer §c§l]§r §c这台电脑还没有安装 CPU"), out);
            assertTrue(out.contains("[to alex] §c§l[ §6§lMine §b§lComputer §c§l]§r §c请使用铁镐拆除电脑")
                    && out.contains("[to bob] §c§l[ §6§lMine §b§lComputer §c§l]§r §c你没有权限"), out);
            assertTrue(mc.read("storage.yml").contains("world-1-64-4"));
            // The owner with a pickaxe removes the computer and gets the computer item back. A
            // later left-click on the spot must give no computer message.
            out = mc.run("alex hold IRON_PICKAXE", "alex break 1 64 4", "alex inventory", "alex left 1 64 4");
            assertTrue(out.contains("电脑已移除") && out.contains("IRON_BLOCK x1 MineComputer [§6MineComputer 电脑主机]"), out);
            assertFalse(mc.read("storage.yml").contains("world-1-64-4"));
            assertFalse(mc.file("data/world-1-64-4").exists());
            assertFalse(out.contains("还没有安装"), out);
        }
    }
}
