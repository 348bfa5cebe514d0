// Stand-in for the Bukkit API: a plugin loaded from a jar; the server calls init before onEnable.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File jar, dataFolder;
    private FileConfiguration config;

    public final void init(Server server, String name, File jar, File dataFolder) {
        this.server = server;
        this.name = name;
        this.jar = jar;
        this.dataFolder = dataFolder;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return Logger.getLogger(name);
    }

    /** Writes the jar's config.yml into the data folder, unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (JarFile in = new JarFile(jar); InputStream data = in.getInputStream(in.getEntry("config.yml"))) {
            dataFolder.mkdirs();
            Files.copy(data, file.toPath());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public void reloadConfig() {
        // Bukkit's reloadConfig also sets the jar's config.yml as defaults; this reads only the
        // data-folder file.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }
}
