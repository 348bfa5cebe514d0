/*
 * Runs system commands and returns their standard output, together with helpers built on that. It
 * can check that Docker is installed by looking for "Docker version" in the output of "docker -v".
 * It also fills the Computer.poweron and Computer.poweroff templates from the config and runs
 * them, and can test a command's output to see whether an image exists. Commands run through
 * Runtime.exec without a shell, so the output is returned only for a zero exit code.
 */
package net.zalnedor.minecomputer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Docker 操作工具
 */

public class Docker {
    
    /**
     * 测试 Docker 是否已安装
     */
    public static Boolean isInstalled(){
        try {
            // runSystemCommand never returns null, so the contains check below does not need a
            // null check.
            String result = runSystemCommand("docker -v");
            return (result.contains("Docker version"));
        } catch (Exception e) {  
            e.printStackTrace();  
        }
        return false;
    }
    
    public static void start(String name, int CPU, int Memory, String Sdir, String Image){
        // Only {NAME}, {CPU}, {MEMORY}, {S_DIR} and {IMAGE} are filled here.
        // Computer.StartComputer also fills {PATH} and {PORT}.
        String cmd = Main.conf.getString("Computer.poweron");
        cmd = cmd.replace("{NAME}", name)
                    .replace("{CPU}", Integer.toString(CPU))
                    .replace("{MEMORY}", Integer.toString(Memory))
                    .replace("{S_DIR}", Sdir)
                    .replace("{IMAGE}", Image);
        runSystemCommand(cmd);
    }
    
    /**
     * 停止容器
     * @param name 容器ID或名称
     */
    public static void stop(String name){
        String cmd = Main.conf.getString("Computer.poweroff");
        cmd = cmd.replace("{NAME}", name);
        // The command's output and exit status are discarded.
        runSystemCommand(cmd);
    }
    
    /**
     * 测试镜像是否存在
     * @param cmd 命令
     */
    public static Boolean isImageExist(String cmd){
        String result = runSystemCommand(cmd);
        // A successful command that printed even a single character gives at least two characters,
        // because each line gets a newline added.
        if (!result.equals("") && result.length()>=2){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * 执行系统命令
     * @param cmd 系统命令字符串
     * @return String 返回值
     */
    public static String runSystemCommand(String cmd){
        try {
            // 创建一个进程执行指定的命令
            Process p = Runtime.getRuntime().exec(cmd);
                    
            // Only standard output is read; anything the command writes to standard error is not
            // collected.
            try(BufferedInputStream bis = new BufferedInputStream(p.getInputStream())){
                try(BufferedReader br = new BufferedReader(new InputStreamReader(bis))){
                    String line;
                    String result = "";
                    
                    // 读取程序返回值
                    while ((line = br.readLine()) != null) {
                        // Each line is collected with a newline after it, so two output lines "a"
                        // and "b" become "a\nb\n".
                        result += line+"\n";
                    }
                    
                    // 判断是否执行成功
                    p.waitFor();
                    
                    // Output is returned only for exit code 0; a non-zero exit falls through to
                    // the final empty string.
                    if (p.exitValue() == 0) {
                        return result;
                    }
                }
            }
            
        } catch (IOException | InterruptedException ex) {
            // On an IO or interrupt failure, the exception's message is returned in place of the
            // output.
            return ex.getLocalizedMessage();
        } 
        return "";
    }
    
}
