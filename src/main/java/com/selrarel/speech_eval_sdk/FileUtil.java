/*
 * Helpers that keep plain-text content in "<name>.txt" files under a given directory: one writes,
 * creating folders and the file as needed; one reads the whole text back; one deletes. All three
 * append ".txt" to the given name, so callers pass the bare name to each. Failures are logged
 * under the tag "soe" instead of being thrown.
 */
package com.selrarel.speech_eval_sdk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

@SuppressWarnings({"all"})
public class FileUtil {
    /**
     * 创建并写入文件。
     * 
     * @param directoryPath 文件目录路径
     * @param fileName      文件名（不含扩展名）
     * @param content       文件内容
     */
    public static void createFileAndWrite(String directoryPath, String fileName, String content) {
        File directory = new File(directoryPath);
        // 创建目录
        if (!directory.exists()) {
            // mkdirs also creates missing parent folders; if it fails, the write is dropped
            // without an exception and the void return gives the caller no signal.
            boolean dirCreated = directory.mkdirs();
            if (!dirCreated) {
                Log.e("soe", "目录创建失败: " + directoryPath);
                return;
            }
        }

        File file = new File(directory, fileName + ".txt");

        // 如果文件不存在，尝试创建文件
        if (!file.exists()) {
            try {
                boolean fileCreated = file.createNewFile();
                if (!fileCreated) {
                    Log.e("soe", "文件创建失败: " + file.getAbsolutePath());
                    return;
                }
            } catch (IOException e) {
                Log.e("soe", "文件操作失败", e);
                return;
            }
        }

        // 写入文件
        BufferedWriter writer = null;
        try {
            // FileWriter truncates the file, so each call replaces the whole previous content
            // rather than appending, using the platform default charset.
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(content);
            writer.flush();
            Log.i("soe", "内容写入成功: " + file.getAbsolutePath());
        } catch (IOException e) {
            Log.e("soe", "文件操作失败", e);
        } finally {
            if (writer != null) {
                try {
                    // Closing in finally releases the file handle even when write or flush throws.
                    writer.close();
                } catch (IOException e) {
                    Log.e("soe", "关闭写入器失败", e);
                }
            }
        }
    }

    /**
     * 删除指定文件。
     * 
     * @param directoryPath 文件目录路径
     * @param fileName      文件名（不含扩展名）
     * @return 如果文件删除成功返回true，否则返回false
     */
    public static boolean deleteFile(String directoryPath, String fileName) {
        try {
            File file = new File(directoryPath, fileName + ".txt");
            if (file.exists()) {
                // False is returned both when the file is absent and when deletion fails, so false
                // alone does not say which happened.
                return file.delete();
            }
            return false;
        } catch (Exception e) {
            Log.e("soe", "删除文件过程中发生异常", e);
            return false;
        }
    }

    /**
     * 读取文件内容。
     * 
     * @param directoryPath 文件目录路径
     * @param fileName      文件名（不含扩展名）
     * @return 文件的内容，如果文件不存在则返回空字符串
     */
    public static String readFileContent(String directoryPath, String fileName) {
        StringBuilder content = new StringBuilder();
        File file = new File(directoryPath, fileName + ".txt");

        // 检查文件是否存在
        if (!file.exists()) {
            Log.e("soe", "文件不存在: " + file.getAbsolutePath());
            // A missing file and an empty file both yield "", so callers cannot tell them apart by
            // the result.
            return "";
        }

        // 读取文件
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            // readLine strips "\n", "\r\n" or "\r", so line endings come back normalized to "\n".
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n"); // 使用换行符分隔每一行
            }
            // 移除最后一个换行符
            if (content.length() > 0) {
                // Drops only the separator added after the last line: a file "a\nb\n" reads as
                // "a\nb", while "a\n\n" reads as "a\n".
                content.setLength(content.length() - 1);
            }
        } catch (IOException e) {
            // On a read error, the lines gathered so far are returned with their trailing
            // separator still in place.
            Log.e("soe", "读取文件失败", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("soe", "关闭读取器失败", e);
                }
            }
        }

        return content.toString();
    }
}
