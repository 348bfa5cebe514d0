package net.zalnedor.minecomputer;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import standin.StandInServer;

/**
 * The stand-in server on the built plugin jar, in its own folder under target/servers, and what it prints.
 */
final class StandIn implements AutoCloseable {
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    static {
        System.setOut(new PrintStream(OUT, true, StandardCharsets.UTF_8));
    }

    /** A player "alex" (op) with a computer at POS fitted with the bundled parts, holding nothing. */
    static String[] fitted(String pos) {
        return new String[] {"join alex op", "alex /mcp getcomputer", "alex /mcp getimg alpine", "alex /mcp getcpu dual",
            "alex /mcp getmem 2G", "alex /mcp getdisk 10G", "alex hold 0", "alex place " + pos, "alex hold 1",
            "alex right " + pos, "alex hold 2", "alex right " + pos, "alex hold 3", "alex right " + pos, "alex hold 4",
            "alex right " + pos, "alex hold AIR"};
    }

    final File folder;
    private final int start = all().length();
    private StandInServer server;

    StandIn(String name) throws Exception {
        folder = new File("servers/" + name + "-" + System.nanoTime()).getAbsoluteFile();
        folder.mkdirs();
        load();
    }

    private static String all() {
        return OUT.toString(StandardCharsets.UTF_8);
    }

    /** Starts the server (again), once the images are checked. */
    void load() throws Exception {
        server = new StandInServer(folder);
        server.load(new File(System.getProperty("plugin.jar")));
        await("nicolaka/netshoot (已存在|下载完成)");
    }

    /** What the lines printed while they ran. */
    String run(String... lines) {
        int from = all().length();
        for (String line : lines) {
            server.run(line);
        }
        return all().substring(from);
    }

    /** All this server printed, once it holds a match of the regex. */
    String await(String regex) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (Pattern.compile(regex).matcher(all().substring(start)).find()) {
                return all().substring(start);
            }
            Thread.sleep(100);
        }
        return fail("no " + regex + " in:\n" + all().substring(start));
    }

    /** Alex connects to the running computer at POS, and a command runs in it. */
    void connect(String pos) throws InterruptedException {
        String marker = "ready-" + System.nanoTime();
        run("alex right " + pos, "alex chat echo " + marker);
        await("\\[to alex\\] " + marker);
    }

    File file(String path) {
        return new File(folder, "plugins/MineComputer/" + path);
    }

    String read(String path) throws IOException {
        return Files.readString(file(path).toPath());
    }

    void write(String path, String text) throws IOException {
        Files.writeString(file(path).toPath(), text);
    }

    @Override
    public void close() {
        server.run("stop");
    }
}
