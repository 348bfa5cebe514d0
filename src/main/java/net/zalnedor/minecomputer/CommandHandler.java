/*
 * Handles the minecomputer command and its minec and mcp aliases. The first argument picks a
 * subcommand: some give the player an item built from Main.conf, some read or list computers from
 * Main.storage and Main.runningDocker, and some start or stop a computer through Computer and
 * Docker. Each subcommand first checks its own permission node, minecomputer.admin.<subcommand>,
 * or operator status. poweron fills the shared running list and the process and stream maps
 * through Computer.StartComputer, and poweroff clears the same entries. Missing or unknown
 * arguments fall back to sendHelp.
 */
package net.zalnedor.minecomputer;

import java.util.Arrays;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * One executor serves all three command names, so each subcommand below must accept whichever name
 * was typed.
 */
public class CommandHandler implements CommandExecutor{

    /**
     * Returns false only when the command name matches none of the three names; every other path,
     * including errors and help, returns true.
     */
    public boolean onCommand(CommandSender sender, Command command,String label, String[] args) {
        
        // ---------------------------------
        // Command Handler
        // ---------------------------------
        if (!command.getName().equalsIgnoreCase("minecomputer")
                && !command.getName().equalsIgnoreCase("minec")
                && !command.getName().equalsIgnoreCase("mcp")){
            // Returning false makes Bukkit show the command's usage text instead of any reply from
            // this handler.
            return false;
        }
        
        // With no arguments at all, only the help text is sent.
        if (args.length>0){
            // The switch on the subcommand is case-sensitive: "getcpu" matches, but "GetCPU" goes
            // to the default branch and shows help.
            switch (args[0]) {
                case "getcomputer":
                    /**
                     * 获取电脑主机
                     */
                    if (isPlayer(sender)){
                        Player player = (Player) sender;
                        // The permission node and operator status are alternatives, so an operator
                        // passes even without the node.
                        if (player.hasPermission("minecomputer.admin.getcomputer") || player.isOp() ){
                            byte color= 0x0;
                            // The host item uses Main.computer as its material, an amount of 1 and
                            // data value 0.
                            ItemStack computer = new ItemStack(Main.computer, 1, color);
                            String[] lores = {ChatColor.GOLD+"MineComputer 电脑主机"};
                            // The host item gets one gold lore line and the fixed display name
                            // MineComputer.
                            computer = createItem(computer,"MineComputer",lores);
                            player.getInventory().addItem(computer);
                        }else{
                            Message.send(sender, Lang.format("NoPerm"));
                        }
                    }else{
                        Message.send(sender, Lang.format("InGame"));
                    }
                    break;
                case "getimg":
                    /**
                     * 获取系统光盘
                     */
                    if (args.length>1){
                        if (isPlayer(sender)){
                            Player player = (Player) sender;
                            if (player.hasPermission("minecomputer.admin.getimg") || player.isOp() ){
                                // The config key is built from the second argument: for "/mcp
                                // getimg ubuntu" it reads SystemImage.ubuntu.Name and
                                // SystemImage.ubuntu.Description.
                                String ItemName = Main.conf.getString("SystemImage." + args[1] + ".Name");
                                String ItemLore = Main.conf.getString("SystemImage." + args[1] + ".Description");
                                // Both the name and the description must be present; if either is
                                // missing, the image counts as not configured and NotFound is
                                // sent.
                                if ( (ItemName!=null) && (ItemLore!=null) ){
                                    // This is only reached after both strings were found. A
                                    // missing item key gives 0 here, which then goes through the
                                    // same material lookup as any other id.
                                    int itemid = Main.conf.getInt("SystemImage." + args[1] + ".item");
                                    // Material.getMaterial(int) looks up a numeric item id and
                                    // returns null for an id it does not know.
                                    Material m = Material.getMaterial(itemid);
                                    if (m==null){
                                        // The UnknownID message has its {ID} placeholder replaced
                                        // by the number that failed, for example "{ID}" becomes
                                        // "9999".
                                        Message.send(sender, Lang.format("UnknownID").replace("{ID}", itemid+"") );
                                        return true;
                                    }
                                    byte color= 0x0;
                                    ItemStack image = new ItemStack(m, 1, color);
                                    // The first lore line is the gold description. The second is
                                    // the raw image key, uncoloured, so the item keeps which
                                    // SystemImage entry it came from.
                                    String[] lores = {ChatColor.GOLD+ItemLore,args[1]};
                                    // createItem changes the stack in place and also returns it;
                                    // the assignment keeps the same object.
                                    image = createItem(image, ItemName,lores);
                                    player.getInventory().addItem(image);
                                }else{
                                    Message.send(sender, Lang.format("NotFound") );
                                    return true;
                                }
                            }else{
                                Message.send(sender, Lang.format("NoPerm"));
                            }
                        }else{
                            Message.send(sender, Lang.format("InGame"));
                        }
                    }else{
                        // A missing image name shows help rather than an error message.
                        sendHelp(sender);
                    }
                    break;
                    
                case "getcpu":
                    /**
                     * 获取系统 CPU
                     */
                    if (args.length>1){
                        if (isPlayer(sender)){
                            Player player = (Player) sender;
                            if (player.hasPermission("minecomputer.admin.getcpu") || player.isOp() ){
                                // CPU definitions come from ServerDrives.CPU.<name>, for example
                                // ServerDrives.CPU.i7.Name for "/mcp getcpu i7".
                                String ItemName = Main.conf.getString("ServerDrives.CPU." + args[1] + ".Name");
                                String ItemLore = Main.conf.getString("ServerDrives.CPU." + args[1] + ".Description");
                                if ( (ItemName!=null) && (ItemLore!=null) ){
                                    int itemid = Main.conf.getInt("ServerDrives.CPU." + args[1] + ".item");
                                    // As for images, an id missing from the config or unknown to
                                    // the server leads to UnknownID and no item.
                                    Material m = Material.getMaterial(itemid);
                                    if (m==null){
                                        Message.send(sender, Lang.format("UnknownID").replace("{ID}", itemid+"") );
                                        return true;
                                    }
                                    byte color= 0x0;
                                    ItemStack cpu = new ItemStack(m, 1, color);
                                    // The second lore line is prefixed with the section, giving
                                    // for example "CPU.i7", which is the key path under
                                    // ServerDrives.
                                    String[] lores = {ChatColor.GOLD+ItemLore,"CPU."+args[1]};
                                    cpu = createItem(cpu, ItemName,lores);
                                    player.getInventory().addItem(cpu);
                                }else{
                                    Message.send(sender, Lang.format("NotFound") );
                                    return true;
                                }
                            }else{
                                Message.send(sender, Lang.format("NoPerm"));
                            }
                        }else{
                            Message.send(sender, Lang.format("InGame"));
                        }
                    }else{
                        sendHelp(sender);
                    }
                    break;
                    
                case "getmem":
                    /**
                     * 获取系统内存
                     */
                    if (args.length>1){
                        if (isPlayer(sender)){
                            Player player = (Player) sender;
                            if (player.hasPermission("minecomputer.admin.getmem") || player.isOp() ){
                                // Memory definitions come from ServerDrives.Memory.<name>; the
                                // rest of this branch follows the getcpu pattern.
                                String ItemName = Main.conf.getString("ServerDrives.Memory." + args[1] + ".Name");
                                String ItemLore = Main.conf.getString("ServerDrives.Memory." + args[1] + ".Description");
                                if ( (ItemName!=null) && (ItemLore!=null) ){
                                    int itemid = Main.conf.getInt("ServerDrives.Memory." + args[1] + ".item");
                                    Material m = Material.getMaterial(itemid);
                                    if (m==null){
                                        Message.send(sender, Lang.format("UnknownID").replace("{ID}", itemid+"") );
                                        return true;
                                    }
                                    byte color= 0x0;
                                    ItemStack memory = new ItemStack(m, 1, color);
                                    // The second lore line reads "Memory.<name>", the key path
                                    // under ServerDrives.
                                    String[] lores = {ChatColor.GOLD+ItemLore,"Memory."+args[1]};
                                    memory = createItem(memory, ItemName,lores);
                                    player.getInventory().addItem(memory);
                                }else{
                                    Message.send(sender, Lang.format("NotFound") );
                                    return true;
                                }
                            }else{
                                Message.send(sender, Lang.format("NoPerm"));
                            }
                        }else{
                            Message.send(sender, Lang.format("InGame"));
                        }
                    }else{
                        sendHelp(sender);
                    }
                    break;
                    
                case "getdisk":
                    /**
                     * 获取硬盘
                     */
                    if (args.length>1){
                        if (isPlayer(sender)){
                            Player player = (Player) sender;
                            if (player.hasPermission("minecomputer.admin.getdisk") || player.isOp() ){
                                // Disk definitions come from ServerDrives.Disk.<name>; the flow
                                // matches getcpu and getmem.
                                String ItemName = Main.conf.getString("ServerDrives.Disk." + args[1] + ".Name");
                                String ItemLore = Main.conf.getString("ServerDrives.Disk." + args[1] + ".Description");
                                if ( (ItemName!=null) && (ItemLore!=null) ){
                                    int itemid = Main.conf.getInt("ServerDrives.Disk." + args[1] + ".item");
                                    Material m = Material.getMaterial(itemid);
                                    if (m==null){
                                        Message.send(sender, Lang.format("UnknownID").replace("{ID}", itemid+"") );
                                        return true;
                                    }
                                    byte color= 0x0;
                                    ItemStack disk = new ItemStack(m, 1, color);
                                    // The second lore line reads "Disk.<name>", the key path under
                                    // ServerDrives.
                                    String[] lores = {ChatColor.GOLD+ItemLore,"Disk."+args[1]};
                                    disk = createItem(disk, ItemName,lores);
                                    player.getInventory().addItem(disk);
                                }else{
                                    Message.send(sender, Lang.format("NotFound") );
                                    return true;
                                }
                            }else{
                                Message.send(sender, Lang.format("NoPerm"));
                            }
                        }else{
                            Message.send(sender, Lang.format("InGame"));
                        }
                    }else{
                        sendHelp(sender);
                    }
                    break;
                    
                case "getinfo":
                    /**
                     * 取得电脑信息
                     */
                    if (isPlayer(sender)){
                        Player player = (Player) sender;
                        if (! ( player.hasPermission("minecomputer.admin.getinfo") || player.isOp() ) ){
                            Message.send(sender, Lang.format("NoPerm"));
                            return true;
                        }
                    }
                    if (args.length > 1) {
                        String com_name = args[1];
                        // Computers are read from Main.storage, not Main.conf. A null owner is the
                        // sign that no computer with this name is registered.
                        String owner =  Main.storage.getString("computers." + com_name + ".owner");
                        
                        // 若电脑未被注册
                        if (owner==null){
                            Message.send(sender, Lang.format("ComNotFound"));
                            return true;
                        }
                        
                        // The owner is stored as a UUID string and turned into a player name here.
                        // UUID.fromString throws IllegalArgumentException if the stored text is
                        // not a valid UUID.
                        owner = Main.server.getOfflinePlayer(UUID.fromString(owner)).getName();
                        
                        String ip = Main.storage.getString("computers." + com_name + ".ip");
                        String system = Main.storage.getString("computers." + com_name + ".system");
                        // The CPU value is shown as a count followed by a label; a stored 4 is
                        // shown as "4 核心".
                        String cpu = Integer.toString(Main.storage.getInt("computers." + com_name + ".cpu"))+" 核心";
                        // Memory and disk are divided by 1024 using integer division, so a stored
                        // 1536 shows as "1 GB" and a stored 512 as "0 GB".
                        String memory = Integer.toString( Main.storage.getInt("computers." + com_name + ".memory") / 1024 )+" GB";
                        String disk = Integer.toString( Main.storage.getInt("computers." + com_name + ".disk") / 1024 )+" GB";

                        // These lines are sent as separate messages, in this fixed order, with &
                        // colour codes left for Message.send.
                        Message.send(sender, "&c&l—[ &6&lMine &b&lComputer &c&l]—");
                        Message.send(sender, "&6名称: &c"+com_name);
                        Message.send(sender, "&6玩家: &c"+owner);
                        Message.send(sender, "&6CPU: &c"+cpu);
                        Message.send(sender, "&6内存: &c"+memory);
                        Message.send(sender, "&6硬盘: &c"+disk);
                        Message.send(sender, "&6IP:  &c"+ip);
                        Message.send(sender, "&6系统: &c"+system);
                        
                    }else{
                        sendHelp(sender);
                    }
                    break;
                    
                case "list":
                    /**
                     * 取得电脑列表
                     */
                    if (isPlayer(sender)){
                        Player player = (Player) sender;
                        if (! ( player.hasPermission("minecomputer.admin.list") || player.isOp() ) ){
                            Message.send(sender, Lang.format("NoPerm"));
                            return true;
                        }
                    }
                    Message.send(sender, "&c&l—[ &6&lMine &b&lComputer &c&l]—");
                    // Lists only the names in Main.runningDocker, which Computer.StartComputer
                    // adds to and poweroff removes from, so it shows running computers rather than
                    // every registered one.
                    for (String docker: Main.runningDocker){
                        Message.send(sender, "&b" + docker );
                    }
                    break;
                    
                case "poweron":
                    /**
                     * 开机
                     */
                    if (isPlayer(sender)){
                        Player player = (Player) sender;
                        if (! ( player.hasPermission("minecomputer.admin.poweron") || player.isOp() ) ){
                            Message.send(sender, Lang.format("NoPerm"));
                            return true;
                        }
                        if (args.length > 1) {
                            String com_name = args[1];
                            // Only registration is checked here. StartComputer then checks the
                            // name against the container name pattern and the stored CPU, memory,
                            // disk and system values.
                            String owner =  Main.storage.getString("computers." + com_name + ".owner");

                            // 若电脑未被注册
                            if (owner==null){
                                Message.send(sender, Lang.format("ComNotFound"));
                                return true;
                            }
                            
                            // Starting is sent before the blocking start, so the player sees it
                            // even when the start fails.
                            Message.send(player, Lang.format("Starting"));
                            // Running is sent only on a true result. StartComputer reports its own
                            // value errors, and on IO failures it only logs.
                            if (Computer.StartComputer(com_name , player) ){
                                Message.send(player, Lang.format("Running"));
                            }
                        }else{
                            sendHelp(sender);
                        }
                    }else{
                        Message.send(sender, Lang.format("InGame"));
                    }
                    break;
                    
                case "poweroff":
                    /**
                     * 关机
                     */
                    if (isPlayer(sender)){
                        Player player = (Player) sender;
                        if (! ( player.hasPermission("minecomputer.admin.poweroff") || player.isOp() ) ){
                            Message.send(sender, Lang.format("NoPerm"));
                            return true;
                        }
                        if (args.length > 1) {
                            String com_name = args[1];

                            // 若电脑未被开机
                            if (Main.runningDocker!=null){
                                if (!Main.runningDocker.contains(com_name)){
                                    Message.send(player, Lang.format("NotStarted"));
                                    return true;
                                }
                            }

                            Message.send(player, Lang.format("Stopping"));
                            // Docker.stop runs the configured poweroff template and does not
                            // report whether it worked, so Stopped is always sent once this point
                            // is reached.
                            Docker.stop(com_name);

                            Message.send(player, Lang.format("Stopped"));

                            // The name is removed from the running list and from the process,
                            // input and output maps filled by StartComputer. The portmap and
                            // connect_computer entries are left as they are.
                            Main.runningDocker.remove(com_name);
                            Main.processlist.remove(com_name);
                            Main.islist.remove(com_name);
                            Main.oslist.remove(com_name);
                        }else{
                            sendHelp(sender);
                        }
                    }else{
                        Message.send(sender, Lang.format("InGame"));
                    }                    
                    break;
                    
                case "reload":
                    /**
                     * 重载插件
                     */
                    if (isPlayer(sender)){
                        Player player = (Player) sender;
                        // This is the same check as in the other branches, written as a negated
                        // AND, and again the console is let through.
                        if (!player.hasPermission("minecomputer.admin.reload") && !player.isOp() ) {
                            Message.send(sender, Lang.format("NoPerm"));
                            return true;
                        }
                    }
                    // Main.loadConfig reloads the configuration before Reload is sent.
                    Main.loadConfig();
                    Message.send(sender, Lang.format("Reload"));
                    break;
                // Any other first argument shows the help text.
                default:
                    sendHelp(sender);
                    break;
            }
        }else{
            sendHelp(sender);
        }
        return true;
    }
    
    /**
     * Sends a fixed usage list in which every line uses the mcp alias. The last line describes
     * typing "<<disconnect" in chat; nothing in this class parses that input.
     */
    public void sendHelp(CommandSender sender){
        Message.send(sender, "&c&l—[ &6&lMine &b&lComputer &c&l]—");
        Message.send(sender, "&c/mcp &6getcomputer&r     &a获得一台电脑");
        Message.send(sender, "&c/mcp &6getimg &b<name>   &a获得一张系统光盘");
        Message.send(sender, "&c/mcp &6getcpu &b<name>   &a获得指定的 CPU");
        Message.send(sender, "&c/mcp &6getmem &b<name>   &a获得指定的内存");
        Message.send(sender, "&c/mcp &6getdisk &b<name>  &a获得指定的硬盘");
        Message.send(sender, "&c/mcp &6getinfo &b<name>  &a获得指定电脑的信息");
        Message.send(sender, "&c/mcp &6list&r            &a所有电脑列表");
        Message.send(sender, "&c/mcp &6poweron &b<name>  &a启动一台电脑");
        Message.send(sender, "&c/mcp &6poweroff &b<name> &a关闭一台电脑");
        Message.send(sender, "&c/mcp &6reload&r          &a重新载入插件配置");
        Message.send(sender, "&c<<disconnect&r&r         &a断开已连接到的电脑 (非命令， 聊天栏直接输入)");
    }
    
    /**
     * 创建物品并描述
     * @param item 物品对象
     * @param name 名称
     * @param lore 描述
     * @return ItemStack 物品
     */
    public static ItemStack createItem(ItemStack item , String name, String[] lore){
	  // Bukkit's getItemMeta returns a copy of the meta, so the changes below only reach the stack
	  // once setItemMeta writes it back.
	  ItemMeta im = item.getItemMeta();
	  im.setDisplayName(name);
	  // Each array element becomes one lore line, in order; an empty array leaves the item with no
	  // lore lines.
	  im.setLore(Arrays.asList(lore));
	  item.setItemMeta(im);
	  // The same stack that was passed in is returned, now carrying the new name and lore.
	  return item;
	}
    
    /**
     * True only when the sender is a Player; console and command-block senders give false.
     */
    public boolean isPlayer(CommandSender sender){
        if ( sender instanceof Player ){
            return true;
        }
        return false;
    }
}
