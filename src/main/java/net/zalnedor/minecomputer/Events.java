/*
 * Handles placing, breaking, clicking and chatting for computer blocks, each identified by a key
 * of the block's world name and coordinates and stored under "computers.<key>" in storage.yml,
 * which is held in Main.storage and saved and then reloaded after every change. A running
 * container is tracked in Main.runningDocker and in the per-computer process and stream maps
 * (processlist, islist, oslist), and all of them are cleared together whenever a container stops.
 * A player's terminal session is a flag in Main.terminal plus entries in the connect_* maps, set
 * by right-clicking. While that flag is true, the player's chat lines go to the container's output
 * stream instead of being shown.
 */
package net.zalnedor.minecomputer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class Events implements Listener{
	/**
	 * Only an item whose type is Main.computer, whose display name is "MineComputer" and whose
	 * first lore line contains "MineComputer" registers a computer. Any other placement passes
	 * through untouched. The new record gets a random IP, cpu, memory and disk set to 0, and an
	 * empty system.
	 */
	@SuppressWarnings("deprecation")
	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = false)
	public void onBlockPlace(BlockPlaceEvent e) {
		Material ItemType = e.getItemInHand().getType();
		String ItemName = e.getItemInHand().getItemMeta().getDisplayName();
		List<String> Lore = e.getItemInHand().getItemMeta().getLore();
		Player player = e.getPlayer();
		// The size check comes before Lore.get(0), so an item with empty lore cannot throw an
		// index error.
		if(Lore != null && Lore.size() > 0){
			if(ItemType.equals(Main.computer) && ItemName.equals("MineComputer") && Lore.get(0).contains("MineComputer")) {
				// The handler is registered with ignoreCancelled = false, so it runs even for
				// cancelled events, and the cancellation has to be checked here.
				if (e.canBuild() && !e.isCancelled()) {
					File file = new File(Main.PATH, "storage.yml");
					// Reloads from disk before writing, so the new entry is added to what the file
					// holds at that moment.
					Main.storage = Main.load(file);
					Block block = e.getBlockPlaced();
					String computerName = block.getWorld().getName();
					String randomIP = RandomIP.random();
					// For example, world "world" at 10, 64, -3 gives the key "world-10-64--3". The
					// other handlers build the same key, so they find this record.
					computerName = computerName + "-" + block.getX() + "-" + block.getY() + "-" + block.getZ();
					Main.storage.set("computers." + computerName + ".owner", player.getUniqueId().toString());
					Main.storage.set("computers." + computerName + ".ip", randomIP);
					Main.storage.set("computers." + computerName + ".cpu", 0);
					Main.storage.set("computers." + computerName + ".memory", 0);
					Main.storage.set("computers." + computerName + ".disk", 0);					
					Main.storage.set("computers." + computerName + ".system", "");
					try {
						Main.storage.save(file);
						Main.storage = Main.load(file);
						Message.send(player, Lang.format("PlaceSuccess").replace("{IP}", randomIP));
					} catch (IOException ex) {
						ZLogger.print(ex.getLocalizedMessage());
					}
	            } else {
					Message.send(player, "&cYou can't build your computer here.");
	            }
			}
		}
	}
	
	/**
	 * Only an iron pickaxe can remove a computer. With any other item the break is cancelled and
	 * UsePickAxe is shown. In creative mode, an owner or admin who breaks it this way starts the
	 * computer instead, because onPlayerInteract ignores creative left-clicks on computers. Any
	 * exception on this path is only logged.
	 */
	@SuppressWarnings("deprecation")
	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = false)
    public void onBlockBreak(BlockBreakEvent event) {
		Block block = event.getBlock();
		if(block.getType().equals(Main.computer)) {
			if (event.isCancelled()) return;
			try {
				Player player = event.getPlayer();
				Material ItemType = player.getItemInHand().getType();				
				if(ItemType.equals(Material.IRON_PICKAXE)){
					// Remove Entry
					String computerName = block.getWorld().getName();
					computerName = computerName + "-" + block.getX() + "-" + block.getY() + "-" + block.getZ();
					String owner = Main.storage.getString("computers." + computerName + ".owner", "");
					if(owner == null) {
						owner = "";
					}
					// Removal is allowed for the owner's UUID, ops, and holders of
					// minecomputer.breakanyone or minecomputer.*. A block with no record has the
					// owner "", which never matches a UUID.
					if (owner.equals(player.getUniqueId().toString()) || player.isOp() || player.hasPermission("minecomputer.breakanyone") || player.hasPermission("minecomputer.*")) {
						// A running container is stopped and its map entries removed before the
						// record is deleted. The terminal flag is reset only for the breaking
						// player.
						if(Main.runningDocker != null) {
							if(Main.runningDocker.contains(computerName)) {
								Message.send(player, Lang.format("Stopped"));
								Main.terminal.put(player.getUniqueId().toString(), false);
								Docker.stop(computerName);
								Main.runningDocker.remove(computerName);
								Main.processlist.remove(computerName);
								Main.islist.remove(computerName);
								Main.oslist.remove(computerName);
							}
						}
						// Turns off the normal block drop. A replacement item is added to the
						// inventory below, except in creative mode.
						event.setDropItems(false);
						File file = new File(Main.PATH, "storage.yml");
						// Setting the section to null removes the whole computer entry, including
						// owner, ip and hardware values.
						Main.storage.set("computers." + computerName, null);
						Main.storage.save(file);
						Main.storage = Main.load(file);
						// Give back items
						if(!player.getGameMode().equals(GameMode.CREATIVE)) {
							byte dam = 0;
							ItemStack stack = new ItemStack(Main.computer, 1, dam);
							// Uses the same name and a lore line containing "MineComputer" that
							// onBlockPlace checks for, so the returned item can be placed again as
							// a computer.
							String[] lores = {ChatColor.GOLD + "MineComputer 电脑主机"};
							stack = CommandHandler.createItem(stack, "MineComputer", lores);
							player.getInventory().addItem(stack);
						}
						// Delete Docker Files
						String dataPath = Main.PATH.getCanonicalPath() + "/data/" + computerName;
						File f = new File(dataPath);
						Computer.deleteDir(f);
						f.delete();
						Message.send(player, Lang.format("ComputerRemove"));
					} else {
						Message.send(player, Lang.format("NoPerm"));
						// Cancelling keeps the block in place for players without permission.
						event.setCancelled(true);
					}
				} else {
					if(player.getGameMode().equals(GameMode.CREATIVE)) {
						String computerName = block.getWorld().getName();
						computerName = computerName + "-" + block.getX() + "-" + block.getY() + "-" + block.getZ();
						String owner = Main.storage.getString("computers." + computerName + ".owner", "");
						if (owner.equals(player.getUniqueId().toString()) || player.isOp() || player.hasPermission("minecomputer.admin.useanyone") || player.hasPermission("minecomputer.*"))
							Computer.StartComputer(computerName, player);
					}
					Message.send(player, Lang.format("UsePickAxe"));
					// Every non-pickaxe break is cancelled, including the creative start case
					// above.
					event.setCancelled(true);
				}
			} catch (Exception ex) {
				ZLogger.print(ex.getLocalizedMessage());
			}
		}
    }
	
	/**
	 * A chat message exactly equal to "<<disconnect" (the match is case-sensitive) ends the
	 * sender's terminal session by setting the flag to false. The connect_* entries are left in
	 * place, and the message is always suppressed. Any other message is forwarded only while the
	 * sender's terminal flag is true.
	 */
	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = false)
	public void onPlayerChatEvent(PlayerChatEvent e) throws UnsupportedEncodingException {
		Player player = e.getPlayer();
		switch(e.getMessage()) {
		case "<<disconnect":
			if (player.hasPermission("minecomputer.*") || player.hasPermission("minecomputer.disconnect") || player.isOp()) {
				// A message already cancelled by another handler leaves the session unchanged.
				if (e.isCancelled()) return;
				Main.terminal.put(player.getUniqueId().toString(), false);
				e.setCancelled(true);
			} else {
				Message.send(player, Lang.format("NoPerm"));
				e.setCancelled(true);
			}
			break;
		default:
			try {
				// Unboxing a missing Boolean from Main.terminal, or a missing connect_oslist
				// stream, throws a NullPointerException. The empty catch below turns that into
				// ordinary chat.
				if(Main.terminal.get(player.getUniqueId().toString())) {
					if (e.isCancelled()) return;
					e.setCancelled(true);
					if(Main.logInput)
						ZLogger.print(player.getName() + " send command: " + e.getMessage());
					try {
						// The appended newline gives the process a complete input line, and flush
						// sends it at once.
						String message = e.getMessage() + "\n";
						Main.connect_oslist.get(player.getUniqueId().toString()).write(message.getBytes(Charset.forName("UTF-8")));
						Main.connect_oslist.get(player.getUniqueId().toString()).flush();
					} catch (IOException ex) {
						Message.send(player, Lang.format("Stopped"));
						Main.terminal.put(player.getUniqueId().toString(), false);
						String computerName = Main.connect_computer.get(player.getUniqueId().toString());
						Docker.stop(computerName);
						Main.runningDocker.remove(computerName);
						Main.processlist.remove(computerName);
						Main.islist.remove(computerName);
						Main.oslist.remove(computerName);
						ZLogger.print("&c为了保护服务器安全，已强制终止了容器：&6" + computerName);
					}
				}
			} catch (NullPointerException ex) {
				// Player has no terminal state or no connected stream
			}
			break;
		}
	}
	
	/**
	 * A left-click on a computer with an empty hand starts or stops its container. A left-click
	 * with an iron pickaxe lets breaking go ahead, and any other item shows MustAir. A main-hand
	 * right-click with an empty hand connects or disconnects the terminal. A right-click with an
	 * item whose second lore line names a system image or a drive changes the stored
	 * configuration.
	 */
	@SuppressWarnings("deprecation")
	@EventHandler
	public void onPlayerInteract(PlayerInteractEvent e) {
		if (e.isCancelled()) return;
		Action a = e.getAction();
		Player player = e.getPlayer();
		if (a.equals(Action.LEFT_CLICK_BLOCK)) {
			Block block = e.getClickedBlock();
			// Creative left-clicks are left to onBlockBreak, which starts the computer on a break
			// attempt.
			if(block.getType() == Main.computer && player.getGameMode() == GameMode.CREATIVE)
				return;
			String computerName = null;
			String owner = null;
			if(block.getType() == Main.computer) {
				try {
					computerName = block.getWorld().getName();
					computerName = computerName + "-" + block.getX() + "-" + block.getY() + "-" + block.getZ();
					// A NullPointerException here leaves both values as "". That case, and any
					// block without a record, exits at the check below.
					owner = Main.storage.getString("computers." + computerName + ".owner", "");
				} catch (NullPointerException ex) {
					computerName = "";
					owner = "";
				}
				ZLogger.print("Owner: " + owner);
				if("".equals(owner) || "".equals(computerName))
					return;
				// For left-clicks the bypass permission is minecomputer.admin.useanyone.
				if (owner.equals(player.getUniqueId().toString()) || player.isOp() || player.hasPermission("minecomputer.admin.useanyone") || player.hasPermission("minecomputer.*")) {
					try {
						ItemStack is = player.getItemInHand();
						if (is == null || is.getType().equals(Material.AIR)) {
							e.setCancelled(true);
							// A null runningDocker is treated as nothing running, so the computer
							// is started.
							if (Main.runningDocker != null) {
								if (Main.runningDocker.contains(computerName)) {
									String connected = Main.connect_computer.getOrDefault(player.getUniqueId().toString(), "");
									// If the clicking player is attached to this computer, they
									// are detached before the container stops.
									if (connected.equals(computerName)) {
										String ip = Main.storage.getString("computers." + computerName + ".ip", "");
										Main.terminal.put(player.getUniqueId().toString(), false);
										Main.connect_computer.remove(player.getUniqueId().toString());
										Message.send(player, Lang.format("Disconnect").replace("{IP}", ip));
									}
									Message.send(player, Lang.format("Stopping"));
									Docker.stop(computerName);
									Message.send(player, Lang.format("Stopped"));
									Main.runningDocker.remove(computerName);
									Main.processlist.remove(computerName);
									Main.islist.remove(computerName);
									Main.oslist.remove(computerName);
								} else {
									Message.send(player, Lang.format("Starting"));
									// Running is reported only when StartComputer returns true.
									if (Computer.StartComputer(computerName, player)) {
										Message.send(player, Lang.format("Running"));
									}
								}
							} else {
								Message.send(player, Lang.format("Starting"));
								if (Computer.StartComputer(computerName, player)) {
									Message.send(player, Lang.format("Running"));
								}
							}
						} else if (is.getType().equals(Material.IRON_PICKAXE)) {
							if (owner.equals(player.getUniqueId().toString()) || player.isOp() || player.hasPermission("minecomputer.breakanyone") || player.hasPermission("minecomputer.*")) {
								// Un-cancelling lets the break reach onBlockBreak, which checks
								// permission again.
								e.setCancelled(false);
							} else {
								Message.send(player, Lang.format("NoPerm"));
								e.setCancelled(true);
							}
						} else {
							Message.send(player, Lang.format("MustAir"));
							e.setCancelled(true);
						}
					} catch (NullPointerException ex) {
						ex.printStackTrace();
					}
				} else {
					Message.send(player, Lang.get("NoPerm"));
				}
			}
		} else if (a.equals(Action.RIGHT_CLICK_BLOCK)) {
			Block block = e.getClickedBlock();
			if(!block.getType().equals(Main.computer))
				return;
			// Bukkit fires one interact event per hand, so the off-hand event is ignored here to
			// avoid toggling twice.
			if(!e.getHand().equals(EquipmentSlot.HAND))
				return;
			String owner = null;
			String computerName = null;
			try {
				computerName = block.getWorld().getName();
				computerName = computerName + "-" + block.getX() + "-" + block.getY() + "-" + block.getZ();
				owner = Main.storage.getString("computers." + computerName + ".owner", "");
			} catch (NullPointerException ex) {
				computerName = "";
				owner = "";
			}
			if("".equals(owner) || "".equals(computerName))
				return;
			// For right-clicks the bypass permission is minecomputer.useanyone, without the admin
			// segment.
			if (owner.equals(player.getUniqueId().toString()) || player.isOp() || player.hasPermission("minecomputer.useanyone") || player.hasPermission("minecomputer.*")) {
				if(e.getItem() == null) {
					try {
						// When runningDocker is null, no running check is made and the connect
						// logic continues.
						if(Main.runningDocker != null) {
							if(!Main.runningDocker.contains(computerName)) {
								Message.send(player, Lang.format("NotStarted"));
								return;
							}
						}
					} catch (NullPointerException ex) {
						Message.send(player, Lang.format("NotStarted"));
						ex.printStackTrace();
						return;
					}
					String connected = Main.connect_computer.getOrDefault(player.getUniqueId().toString(), "");
					// Disconnect
					if(Main.terminal.getOrDefault(player.getUniqueId().toString(), false)) {
						if(connected.equals(computerName)) {
							String ip = Main.storage.getString("computers." + computerName + ".ip", "");
							Main.terminal.put(player.getUniqueId().toString(), false);
							Main.connect_computer.remove(player.getUniqueId().toString());
							Message.send(player, Lang.format("Disconnect").replace("{IP}", ip));
						} else {
							Message.send(player, Lang.format("NotStarted"));
						}
					} else {
						// Connect
						if(!connected.equals("") && !connected.equals(computerName)) {
							Message.send(player, Lang.format("MustDisconn"));
						} else {
							// Copies this computer's process and streams into the player's
							// connect_* entries, which the chat handler uses to reach the
							// container.
							Main.terminal.put(player.getUniqueId().toString(), true);
							String ip = Main.storage.getString("computers." + computerName + ".ip", "");
							Process ps = Main.processlist.get(computerName);
							InputStream is = Main.islist.get(computerName);
							OutputStream os = Main.oslist.get(computerName);
							Main.connect_processlist.put(player.getUniqueId().toString(), ps);
							Main.connect_islist.put(player.getUniqueId().toString(), is);
							Main.connect_oslist.put(player.getUniqueId().toString(), os);
							Main.connect_computer.put(player.getUniqueId().toString(), computerName);
							Message.send(player, Lang.format("Connect").replace("{IP}", ip));
						}
					}
				} else {
					ItemStack item = e.getItem();
					// One item of the held stack is used up per change.
					ItemStack usedItem = item.clone();
					usedItem.setAmount(1);
					// The second lore line is a selector key. It is first looked up as
					// SystemImage.<key>.image. Failing that, it is matched by substring against
					// "CPU.", "Memory." and "Disk." and read from ServerDrives.<key>.
					List<String> lore = item.getLore();
					if(lore != null && lore.size() > 1) {
						String selName = lore.get(1);
						String image = Main.conf.getString("SystemImage." + selName + ".image");
						// Set System
						if(image != null) {
							e.setCancelled(true);
							// Changes are refused while the container is running.
							if(Main.runningDocker != null && Main.runningDocker.contains(computerName)) {
								Message.send(player, Lang.format("NotStopped"));
								return;
							}
							Main.storage.set("computers." + computerName + ".system", image);
							try {
								File file = new File(Main.PATH, "storage.yml");
								Main.storage.save(file);
								Main.storage = Main.load(file);
								Message.send(player, Lang.format("ChangeImage").replace("{IMAGE}", Main.conf.getString("SystemImage." + selName + ".Name")));
								player.getInventory().removeItem(usedItem);
							} catch (IOException ex) {
								ZLogger.print(ex.getLocalizedMessage());
							}
							return;
						}
						// Set CPU
						if (selName.contains("CPU.")) {
							e.setCancelled(true);
							if (Main.runningDocker != null) {
								if (Main.runningDocker.contains(computerName)) {
									Message.send(player, Lang.format("NotStopped"));
									return;
								}
							}
							// Bukkit's getInt returns 0 for a missing key, so an unknown drive
							// stores 0 cores.
							int cpucore = Main.conf.getInt("ServerDrives." + selName + ".Core");
							Main.storage.set("computers." + computerName + ".cpu", cpucore);
							try {
								File file = new File(Main.PATH, "storage.yml");
								Main.storage.save(file);
								Main.storage = Main.load(file);
								Message.send(player, Lang.format("ChangeDevice").replace("{NAME}", Lang.get("DeviceName.cpu")).replace("{DEVICE}", Integer.toString(cpucore) + Lang.get("DevicePer.cpu")));
								player.getInventory().removeItem(usedItem);
							} catch (IOException ex) {
								ZLogger.print(ex.getLocalizedMessage());
							}
							return;
						}
						// Set Memory
						else if (selName.contains("Memory.")){
							e.setCancelled(true);
							if (Main.runningDocker != null) {
								if (Main.runningDocker.contains(computerName)) {
									Message.send(player, Lang.format("NotStopped"));
									return;
								}
							}
							int meminfo = Main.conf.getInt("ServerDrives." + selName + ".Capacity");
							Main.storage.set("computers." + computerName + ".memory", meminfo);
							try {
								File file = new File(Main.PATH, "storage.yml");
								Main.storage.save(file);
								Main.storage = Main.load(file);
								// The amount is shown after integer division by 1024: 2048 shows
								// "2", and 1536 shows "1".
								Message.send(player, Lang.format("ChangeDevice").replace("{NAME}", Lang.get("DeviceName.memory")).replace("{DEVICE}", Integer.toString(meminfo / 1024) + Lang.get("DevicePer.memory")));
								player.getInventory().removeItem(usedItem);
							} catch (IOException ex) {
								ZLogger.print(ex.getLocalizedMessage());
							}
							return;
						}
						// Set Disk
						else if (selName.contains("Disk.")) {
							e.setCancelled(true);
							if (Main.runningDocker != null) {
								if (Main.runningDocker.contains(computerName)) {
									Message.send(player, Lang.get("NotStopped"));
									return;
								}
							}
							int diskinfo = Main.conf.getInt("ServerDrives." + selName + ".Capacity");
							Main.storage.set("computers." + computerName + ".disk", diskinfo);
							try {
								File file = new File(Main.PATH, "storage.yml");
								Main.storage.save(file);
								Main.storage = Main.load(file);
								Message.send(player, Lang.format("ChangeDevice").replace("{NAME}", Lang.get("DeviceName.disk")).replace("{DEVICE}", Integer.toString(diskinfo / 1024) + Lang.get("DevicePer.disk")));
								player.getInventory().removeItem(usedItem);
							} catch (IOException ex) {
								ZLogger.print(ex.getLocalizedMessage());
							}
							return;
						}
					}
				}
			} else {
				Message.send(player, Lang.get("NoPerm"));
			}
		}
	}
}
