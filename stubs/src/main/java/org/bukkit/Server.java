// Stand-in for the Bukkit API: the server as a plugin sees it.
package org.bukkit;

import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();

    PluginCommand getPluginCommand(String name);

    /** The player with this id while online, else null. */
    Player getPlayer(UUID id);

    /** The player with this id, online or not; the name is null for one who never joined. */
    OfflinePlayer getOfflinePlayer(UUID id);
}
