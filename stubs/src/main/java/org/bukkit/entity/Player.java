// Stand-in for the Bukkit API: an online player. As on a server, permissions that no plugin declares go
// to operators only.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player implements CommandSender, OfflinePlayer {
    private final String name;
    private final UUID id;
    private final boolean op;
    private final PlayerInventory inventory = new PlayerInventory();
    private GameMode gameMode = GameMode.SURVIVAL;

    public Player(String name, boolean op) {
        this.name = name;
        this.op = op;
        // the id an offline-mode server gives this name
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return id;
    }

    public boolean isOp() {
        return op;
    }

    /**
     * Ignores the permission name: only operators pass. Bukkit also grants a declared permission
     * to everyone when its default is true.
     */
    public boolean hasPermission(String permission) {
        return op;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public ItemStack getItemInHand() {
        return inventory.getItemInHand();
    }

    @Override
    public void sendMessage(String message) {
        // Prints to standard output instead of messaging a client, and the tests read this output.
        System.out.println("[to " + name + "] " + message);
    }
}
