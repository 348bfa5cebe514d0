/*
 * Starts a registered computer as a container and connects a player to it. StartComputer loads the
 * stored record into static fields, checks it, fills the Computer.poweron template with the values
 * and a random port, and runs it. It then opens a bash process whose output a ReaderConsole thread
 * sends to the player, and writes the Computer.connect command into that process. On success the
 * process, its streams, the port and the name are stored in Main's maps and list, and the player's
 * UUID is mapped to the computer name.
 */
package net.zalnedor.minecomputer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

public class Computer {
    /**
     * These static fields hold the record of whichever computer setComputer loaded last, and each
     * StartComputer call overwrites them.
     */
    public static String owner = null;
    public static String ip = null;
    public static String image = null;
    
    public static int cpu = 0;
    public static int memory = 0;
    public static int disk = 0;
    
    /**
     * Docker container names: [a-zA-Z0-9][a-zA-Z0-9_.-]+
     */
    private static final Pattern CONTAINER_NAME = Pattern.compile("[a-zA-Z0-9][a-zA-Z0-9_.-]+");
    
    public static Boolean StartComputer(String name,Player player){
        // A null name or one that fails the pattern is reported as not found, and nothing is run.
        if (name == null || !CONTAINER_NAME.matcher(name).matches()){
            Message.send(player, Lang.format("ComNotFound"));
            return false;
        }
        try {
            // 首先取得电脑信息
            setComputer(name);
            
            // 再建立数据文件夹
            String dataPath = Main.PATH.getCanonicalPath() + "/data/"+name;
            // The data folder is created under the plugin path at data/<name> before the values
            // are checked, so a start that fails validation still leaves the folder behind.
            File file =new File(dataPath);
            if(!file.exists()){
                file.mkdirs();
            }
            
            // A missing int in storage reads as 0, so a computer with no cpu, memory or disk entry
            // stops here. The checks run in the order cpu, memory, disk, image, and only the first
            // failure is reported.
            if (cpu==0){
                Message.send(player, Lang.format("CpuValueError"));
                return false;
            }else if (memory==0){
                Message.send(player, Lang.format("MemoryValueError"));
                return false;
            }else if (disk==0){
                Message.send(player, Lang.format("DiskValueError"));
                return false;
            }else if (image.equals("")){
                Message.send(player, Lang.format("ImageValueError"));
                return false;
            }
            
            /**
             * Escape `:` with a backslash
             */
            image = image.replace(":", "\\:");
            
            // 取得开机命令并替换
            String cmd = Main.conf.getString("Computer.poweron");
            
            // 随机生成端口
            int min = Main.conf.getInt("Socat.port.min");
            int max = Main.conf.getInt("Socat.port.max");
            // The port is chosen from the Socat.port range in the config and is used both in the
            // poweron command and in the connect command below.
            int port = getRandomPort(min,max);
            // Each placeholder is replaced literally. {IMAGE} gets the image with its colons
            // already escaped, so "ubuntu:20.04" becomes "ubuntu\:20.04", and {PATH} is the
            // canonical plugin folder.
            cmd = cmd.replace("{NAME}", name)
                    .replace("{CPU}", Integer.toString(cpu))
                    .replace("{MEMORY}", Integer.toString(memory))
                    .replace("{S_DIR}", dataPath)
                    .replace("{IMAGE}", image)
                    .replace("{PATH}", Main.PATH.getCanonicalPath())
                    .replace("{PORT}", Integer.toString(port));
            // Runtime.exec(String) splits the command on whitespace, so this trailing newline adds
            // no argument.
            cmd = cmd +"\n";
            
            ZLogger.print(cmd);
            
            
            // The command is split into words without a shell and its output is discarded; the
            // code goes on to connect whether or not the container started.
            Docker.runSystemCommand(cmd);
            
            
            // The connect command gets the same port and a newline, so bash runs it as soon as it
            // is written.
            String conn = Main.conf.getString("Computer.connect").replace("{PORT}", Integer.toString(port))+"\n";
            
            /**
             * 创建一个 bash 进程
             */
            Process process;
            try {

                // A separate bash process stays open after this method returns; its stdin is how
                // the connect command and, through the stored stream, later input reach it.
                process = Runtime.getRuntime().exec("bash");
                InputStream is = process.getInputStream();
                OutputStream os = process.getOutputStream();
                
                // The reader thread is given bash's output, the UTF-8 charset name and the player,
                // and runs alongside the server thread.
                Thread t1 = new Thread( new ReaderConsole(is, "UTF-8", player) );
                t1.start();
                // Waits 100 ms so the reader thread is running before the connect command produces
                // output.
                Thread.sleep(100);
                
                /**
                 * 连接 Socat 服务端口（容器已在上面启动）
                 */
                os.write(conn.getBytes());
                // Flushing sends the command to bash now instead of leaving it in the stream
                // buffer.
                os.flush();
                
                /**
                 * 在列表中存储所有在运行的列表
                 */
                Main.processlist.put(name,process);
                // All maps are keyed by computer name; poweroff in CommandHandler removes this
                // name from the running list and from the process, input and output maps.
                Main.islist.put(name,is);
                Main.oslist.put(name,os);
                Main.portmap.put(name,port);
                Main.runningDocker.add(name);
                
                /**
                 * 记录当前运行在此的玩家
                 */
                Main.connect_computer.put( player.getUniqueId().toString() , name);
                
                // True is returned only after every map entry is written; each exception path
                // below ends at the final return false.
                return true;
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (InterruptedException ex) {
                Logger.getLogger(Computer.class.getName()).log(Level.SEVERE, null, ex);
            }
            
        } catch (IOException ex) {
            // This outer handler catches the IOException that getCanonicalPath can throw, and it
            // only logs the message.
            ZLogger.print(ex.getLocalizedMessage());
        }
        
        return false;
        
    }
    
    /**
     * Loads the stored record into the static fields; missing strings become null and missing ints
     * become 0.
     */
    public static void setComputer(String name){
        owner =  Main.storage.getString("computers." + name + ".owner");
        ip =  Main.storage.getString("computers." + name + ".ip");
        cpu = Main.storage.getInt("computers." + name + ".cpu");
        memory = Main.storage.getInt("computers." + name + ".memory");
        disk = Main.storage.getInt("computers." + name + ".disk");
        image =  Main.storage.getString("computers." + name + ".system") ;
    }
    
    public static int getRandomPort(int min, int max){
        Random random = new Random();
        // With min 20000 and max 30000, nextInt gives 0 to 29999, taking it modulo 10001 gives 0
        // to 10000, and adding min gives 20000 to 30000. nextInt throws IllegalArgumentException
        // when max is not positive.
        return random.nextInt(max) % (max - min + 1) + min;
    }
    
    /**
     * Delete a directory and files
     * @param file 
     */
    public static void deleteDir(File file) {
        // Recurses into subdirectories first, because a directory can only be deleted once it is
        // empty.
        if(file.isDirectory()) {
            for(File f : file.listFiles()) {
                deleteDir(f);
            }
        }
    file.delete();
    }
}
