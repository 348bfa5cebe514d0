// Stand-in for the server that hosts the plugin (no Minecraft server runs here). It does the host's part and no
// more: loads the plugin jar as a server does, then turns lines (from standard input, or from a test) into
// console commands, players, held items and events on the blocks of one world "world", until "stop".
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarFile;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager {
    private record Handler(Listener listener, Method method, EventHandler info) {
    }

    private final File folder;
    private final World world = new World("world");
    private final Map<String, Material> blocks = new HashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final CommandSender console = message -> System.out.println("[to console] " + message);
    private JavaPlugin plugin;
    private String name;
    private boolean enabled;

    /** A server whose plugins/ folder is under this working folder. */
    public StandInServer(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
    }

    /** Reads plugin.yml, creates the main class, registers its command and aliases, and enables it. */
    @SuppressWarnings("unchecked")
    public void load(File jar) throws Exception {
        Map<String, Object> description;
        try (JarFile file = new JarFile(jar); InputStream in = file.getInputStream(file.getEntry("plugin.yml"))) {
            description = new Yaml().load(in);
        }
        name = (String) description.get("name");
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
        for (Map.Entry<String, Map<String, Object>> entry : declared.entrySet()) {
            PluginCommand command = new PluginCommand(entry.getKey());
            commands.put(entry.getKey(), command);
            Object aliases = entry.getValue() == null ? null : entry.getValue().get("aliases");
            for (Object alias : aliases instanceof List ? (List<Object>) aliases : List.of()) {
                commands.put(alias.toString(), command);
            }
        }
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        File plugins = new File(folder, "plugins");
        plugins.mkdirs();
        plugin.init(this, name, jar, new File(plugins, name));
        enabled = true;
        plugin.onEnable();
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    @Override
    public Player getPlayer(UUID id) {
        for (Player player : players.values()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /** Players who ever joined are kept in usercache.txt, "id name" a line, as a server keeps its user cache. */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        String name = null;
        try {
            for (String line : Files.readAllLines(new File(folder, "usercache.txt").toPath())) {
                name = line.startsWith(id + " ") ? line.substring(line.indexOf(' ') + 1) : name;
            }
        } catch (IOException ex) {
            // no player joined yet
        }
        String known = name;
        return () -> known;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit gathers getMethods as well as getDeclaredMethods, so inherited public handlers
        // count; it also checks that the parameter is an Event and makes each method accessible.
        // This stub reads only the class's own declared methods and checks just the parameter
        // count.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method, info));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.info().priority()));
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (enabled) {
            enabled = false;
            // Handlers are cleared before onDisable runs, and the plugin argument goes unused.
            // Bukkit calls onDisable first and only then unregisters that plugin's handlers.
            handlers.clear();
            this.plugin.onDisable();
        }
    }

    /** Calls the handlers of the event's type by priority, skipping those that ignore cancelled events. */
    private <T extends Event> T call(T event) {
        for (Handler handler : new ArrayList<>(handlers)) {
            if (handler.method().getParameterTypes()[0].isInstance(event)
                    && !(handler.info().ignoreCancelled() && event.isCancelled())) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException | IllegalAccessException ex) {
                    System.out.println("Could not pass event " + event.getClass().getSimpleName() + " to " + name);
                    (ex.getCause() != null ? ex.getCause() : ex).printStackTrace(System.out);
                }
            }
        }
        return event;
    }

    private void command(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || !enabled) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException ex) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            ex.printStackTrace(System.out);
        }
    }

    private Block block(String[] words) {
        int x = Integer.parseInt(words[2]), y = Integer.parseInt(words[3]), z = Integer.parseInt(words[4]);
        return new Block(world, x, y, z, blocks.getOrDefault(x + " " + y + " " + z, Material.AIR));
    }

    /** Runs one line; false once the server has stopped. */
    public boolean run(String line) {
        String[] words = line.trim().split(" +");
        Player player = players.get(words[0]);
        if (words[0].equals("stop")) {
            disablePlugin(plugin);
            return false;
        } else if (words[0].equals("join")) {
            Player joined = new Player(words[1], words.length > 2 && words[2].equals("op"));
            players.put(words[1], joined);
            try {
                Files.writeString(new File(folder, "usercache.txt").toPath(), joined.getUniqueId() + " " + words[1] + "\n",
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException ex) {
                ex.printStackTrace(System.out);
            }
        } else if (player == null || words.length < 2) {
            command(console, line);
        } else if (words[1].startsWith("/")) {
            command(player, line.substring(line.indexOf('/') + 1));
        } else {
            act(player, words, line.substring(line.indexOf(words[1]) + words[1].length()).trim());
        }
        return true;
    }

    private void act(Player player, String[] words, String rest) {
        PlayerInventory inventory = player.getInventory();
        ItemStack held = player.getItemInHand();
        switch (words[1]) {
            case "hold" -> {
                if (rest.matches("\\d+")) {
                    inventory.setHeldItemSlot(Integer.parseInt(rest));
                } else if (rest.equals("AIR")) {
                    inventory.setHeldItemSlot(-1);
                } else {
                    ItemStack item = new ItemStack(Material.valueOf(rest), 1, (short) 0);
                    inventory.addItem(item);
                    inventory.setHeldItemSlot(inventory.firstSimilar(item));
                }
            }
            case "gamemode" -> player.setGameMode(GameMode.valueOf(rest));
            case "place" -> {
                Block before = block(words);
                String key = before.getX() + " " + before.getY() + " " + before.getZ();
                blocks.put(key, held.getType());
                // canBuild is always true here, whereas a real server works it out, for example
                // from spawn protection.
                if (call(new BlockPlaceEvent(block(words), held, player, true)).isCancelled()) {
                    blocks.put(key, before.getType());
                } else {
                    ItemStack one = held.clone();
                    one.setAmount(1);
                    // One item is taken even in creative mode, where a real server leaves the
                    // stack unchanged.
                    inventory.removeItem(one);
                }
            }
            case "left", "right" -> call(new PlayerInteractEvent(player,
                    words[1].equals("left") ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK,
                    held.getType() == Material.AIR ? null : held, block(words), EquipmentSlot.HAND));
            case "break" -> {
                Block block = block(words);
                if (!call(new BlockBreakEvent(block, player)).isCancelled()) {
                    // The block simply becomes air: nothing drops, whatever setDropItems was
                    // given, unlike on a real server.
                    blocks.remove(block.getX() + " " + block.getY() + " " + block.getZ());
                }
            }
            case "chat" -> {
                if (!call(new PlayerChatEvent(player, rest)).isCancelled()) {
                    for (Player other : players.values()) {
                        other.sendMessage("<" + player.getName() + "> " + rest);
                    }
                }
            }
            case "inventory" -> {
                List<ItemStack> items = inventory.getContents();
                for (int slot = 0; slot < items.size(); slot++) {
                    ItemStack item = items.get(slot);
                    if (item != null) {
                        System.out.println("[inventory " + player.getName() + "] " + slot + " " + item.getType() + " x"
                                + item.getAmount() + " " + item.getItemMeta().getDisplayName() + " " + item.getLore());
                    }
                }
            }
            default -> System.out.println("Unknown line: " + String.join(" ", words));
        }
    }

    /** java -jar stand-in-server.jar PLUGIN.jar: runs in the working folder, reading lines until "stop". */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."));
        server.load(new File(args[0]));
        System.out.println("Done: " + server.name + " loaded; type lines, \"stop\" to end");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && (line.isBlank() || server.run(line))) {
        }
        System.exit(0);
    }
}
