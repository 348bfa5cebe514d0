/*
 * Checks the plugin's enable and disable against the container engine. It uses the docker command
 * on the PATH, which the comment below says is a stub script in tests.
 */
package net.zalnedor.minecomputer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Jobs 1 and 2: enable checks and pulls the images, disable stops every container. */
class MainTest {

    /** What the engine (stubs/bin/docker in the tests) prints on standard output. */
    private static String docker(String... args) throws Exception {
        // Prefixes docker to the arguments and returns only what the command prints on standard
        // output.
        String[] command = new String[args.length + 1];
        command[0] = "docker";
        System.arraycopy(args, 0, command, 1, args.length);
        return new String(new ProcessBuilder(command).start().getInputStream().readAllBytes());
    }

    @Test
    void enablePullsAMissingImageAndLeavesOneThatIsThere() throws Exception {
        // The nanoTime suffix gives an image name that cannot already exist, so enable has to pull
        // it.
        String image = "fresh/image" + System.nanoTime();
        try (StandIn mc = new StandIn("images")) {
            mc.run("stop");
            mc.write("config.yml", mc.read("config.yml").replace("alpine/socat", image));
            mc.load();
            String out = mc.await("Docker 镜像 " + image + " 下载完成[\\s\\S]*nicolaka/netshoot (已存在|下载完成)");
            // Only the text after the last banner is kept, so the already-present message belongs
            // to the restart and not to the first load.
            out = out.substring(out.lastIndexOf("MineComputer by"));
            assertTrue(out.contains("Docker 镜像 nicolaka/netshoot 已存在") && !out.contains("netshoot 下载完成"), out);
        }
        // The pulled image is still present after the server has stopped.
        assertFalse(docker("images", "-q", image).isBlank());
    }

    @Test
    void stopEndsEveryRunningContainer() throws Exception {
        try (StandIn mc = new StandIn("stop")) {
            mc.run(StandIn.fitted("3 64 1"));
            mc.run("alex /mcp poweron world-3-64-1");
            mc.connect("3 64 1");
            String out = mc.run("stop");
            // Stopping the server lists each container it kills.
            assertTrue(out.contains("Killed: §6world-3-64-1"), out);
        }
        // Removing the container afterwards is expected to print nothing, which shows the stop had
        // already removed it.
        assertEquals("", docker("rm", "-f", "world-3-64-1"));
    }
}
