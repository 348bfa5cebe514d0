/*
 * Fits two computers, cuts the first one's disk to 1 MB in storage.yml and starts both. It then
 * writes a file into each data folder and checks that only the computer over its limit is shut
 * down.
 */
package net.zalnedor.minecomputer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** A running computer whose data folder outgrows its disk is stopped; one within it runs on. */
class DiskCheckTest {

    @Test
    void stopsOnlyTheComputerOverItsDiskSize() throws Exception {
        try (StandIn mc = new StandIn("disk")) {
            mc.run(StandIn.fitted("4 64 1"));
            mc.run(StandIn.fitted("4 64 2"));
            // replaceFirst changes only the first stored computer, world-4-64-1. The reload makes
            // the plugin read the new size.
            mc.write("storage.yml", mc.read("storage.yml").replaceFirst("disk: 10240", "disk: 1"));
            mc.run("mcp reload", "alex left 4 64 1", "alex left 4 64 2");
            // 1048577 bytes is one byte over the 1 MB limit. The other file is 2 MiB, well under
            // its 10240 MB disk.
            Files.write(mc.file("data/world-4-64-1/big").toPath(), new byte[1024 * 1024 + 1]);
            Files.write(mc.file("data/world-4-64-2/big").toPath(), new byte[2 * 1024 * 1024]);
            // The await polls for up to 30 seconds, which covers the ten-second check interval.
            mc.await("world-4-64-1 的硬盘空间已用完");
            String out = mc.run("mcp list");
            assertTrue(out.contains("§bworld-4-64-2"), out);
            assertFalse(out.contains("§bworld-4-64-1"), out);
        }
    }
}
