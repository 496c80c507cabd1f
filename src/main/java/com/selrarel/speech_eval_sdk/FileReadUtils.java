/*
 * Opens, reads and closes text files for the SDK, printing I/O failures instead of throwing them,
 * so callers must check for a null result.
 */
package com.selrarel.speech_eval_sdk;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 文件读取工具类
 */
abstract class FileReadUtils {
    static void closeQuietly(BufferedReader reader) {
        if (reader == null) {
            return;
        }
        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file cannot be opened; otherwise the caller owns the reader and should
     * pass it to closeQuietly.
     */
    static BufferedReader openReader(String path) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return reader;
    }

    /**
     * Returns null both for an empty file and for a read failure; try-with-resources closes the
     * reader either way.
     */
    static String readFirstLine(String path) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path)))) {
            String line = reader.readLine();
            return line;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
