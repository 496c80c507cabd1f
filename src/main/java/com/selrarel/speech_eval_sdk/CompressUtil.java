/*
 * Unpacks tar, gzip-compressed tar and zip archives into a destination directory on disk. Each
 * extractor walks the archive one entry at a time and passes the entry name through entryFile, so
 * every path it writes stays inside the destination. Directory entries become directories, and
 * file entries get their parent directories created before their bytes are copied through a fixed
 * buffer. decompressTar and unzip read from a stream the caller supplies, while extractTarGz opens
 * the named file itself and decodes gzip beneath the tar reader.
 */
package com.selrarel.speech_eval_sdk;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;

public class CompressUtil {

    /**
     * Resolves an entry name against the base directory and throws if the result lies outside it.
     * Both paths are made canonical first, which removes '..' segments, so under /data/out the
     * name 'a/../../x' becomes /data/x. That path lacks the '/data/out/' prefix and is rejected.
     * Adding the separator to the prefix stops a sibling such as /data/outside from passing
     * startsWith, and the base itself is allowed so that an entry named '.' resolves to the
     * directory.
     */
    private static File entryFile(String baseDir, String entryName) throws IOException {
        File base = new File(baseDir, ".").getCanonicalFile();
        File target = new File(baseDir, entryName).getCanonicalFile();
        String basePath = base.getPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!target.equals(base) && !target.getPath().startsWith(prefix)) {
            throw new IOException("Entry is outside of the target directory: " + entryName);
        }
        return target;
    }

    /**
     * 解压
     */
    public static void decompressTar(InputStream inputStream, String destDirectory) throws IOException {
        File destFile = new File(destDirectory);

        if (destFile.exists()) {
            destFile.delete();
        }

        TarInputStream tarStream = new TarInputStream(inputStream);
        TarEntry entry;
        while ((entry = tarStream.getNextEntry()) != null) {
            int count;
            byte data[] = new byte[2048];

            File target = entryFile(destDirectory, entry.getName());
            if (entry.isDirectory()) {
                target.mkdirs();
                continue;
            }

            // Parent directories are created for every file because an archive need not list a
            // directory entry before the files inside it.
            target.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(target);
            BufferedOutputStream dest = new BufferedOutputStream(fos);

            // The loop relies on the tar stream returning -1 at the end of the current entry
            // rather than the end of the archive, so each pass copies exactly one entry.
            while ((count = tarStream.read(data)) != -1)
                dest.write(data, 0, count);

            dest.flush();
            dest.close();
        }

        tarStream.close();
    }

    /**
     * 解压
     */
    public static void extractTarGz(String fileName, String outputDir) throws IOException {
        InputStream in = new FileInputStream(fileName);
        GZIPInputStream gzIn = new GZIPInputStream(in);
        TarInputStream tarIn = new TarInputStream(gzIn);

        TarEntry entry;

        while ((entry = tarIn.getNextEntry()) != null) {
            if (entry.isDirectory()) {
                entryFile(outputDir, entry.getName()).mkdirs();
            } else {
                int count;
                byte data[] = new byte[4096];

                File target = entryFile(outputDir, entry.getName());
                target.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(target);
                BufferedOutputStream dest = new BufferedOutputStream(fos, 4096);

                while ((count = tarIn.read(data, 0, 4096)) != -1) {
                    dest.write(data, 0, count);
                }

                dest.flush();
                dest.close();
            }
        }

        tarIn.close();
        gzIn.close();
        in.close();

    }


    /**
     * 解压zip文件
     */
    public static void unzip(InputStream in, String outPathString) throws IOException {
        ZipInputStream zipIn;
        try {
            File f = new File(outPathString);
            if (!f.isDirectory()) {
                f.mkdirs();
            }

            zipIn = new ZipInputStream(in);
            try {
                ZipEntry entry;

                File target;
                while ((entry = zipIn.getNextEntry()) != null) {
                    target = entryFile(outPathString, entry.getName());
                    if (entry.isDirectory()) {
                        if (!target.isDirectory()) {
                            target.mkdirs();
                        }
                    } else {
                        // 写入文件
                        target.getParentFile().mkdirs();
                        // Opened with append set to false, so a file already at the target is
                        // truncated and overwritten.
                        FileOutputStream outStream = new FileOutputStream(target, false);
                        try {
                            byte[] buf = new byte[1024];
                            int len;
                            // Reads end at the current entry's boundary; closeEntry then positions
                            // the stream for the next getNextEntry call.
                            while ((len = zipIn.read(buf)) > 0) {
                                outStream.write(buf, 0, len);
                            }
                            zipIn.closeEntry();
                        } finally {
                            outStream.close();
                        }

                    }
                }
            } finally {
                zipIn.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
