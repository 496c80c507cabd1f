/*
 * Reads the Linux /proc/cpuinfo file in full and returns the value on its first Serial line, or an
 * empty string when no such line exists or the file cannot be read.
 */
package com.selrarel.speech_eval_sdk;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CpuInfoUtil {

    // 获取Cpu的序列号
    public static String getCpuInfoSerial() {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        String cpuId = "";

        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }

            //使用正则表达式提取CPU序列号
            Pattern pattern = Pattern.compile("Serial\\s+:\\s+(\\S+)");
            Matcher matcher = pattern.matcher(sb.toString());
            if (matcher.find()) {
                cpuId = matcher.group(1);
            }
            System.out.println("CPU Serial =========: " + cpuId);
            return cpuId;
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return cpuId;
    }

}
