/*
 * Exercises the SDK's static helpers, one area per test: tar.gz, tar and zip extraction into a
 * target directory, WAV header writing and stripping, encryption and hashing, per-app file storage
 * and shared preferences, and two text filters plus the CPU serial lookup. Each test builds its
 * input in place under host.app's files or cache directory, calls the helper, and checks the
 * returned value or the bytes read back from disk. host and APP_ID come from PluginTestBase.
 */
package com.selrarel.speech_eval_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selrarel.example.FlutterHost;
import com.selrarel.smart_speech_sdk.PluginTestBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class UtilitiesTest extends PluginTestBase {

    @Test
    public void compressUtilUnpacksNestedEntriesAndRefusesEntriesOutsideTheTarget() throws Exception {
        // The target directory exists before extraction, and the archive's second entry climbs one
        // level out of it with "../".
        File target = new File(host.app.getFilesDir(), "target");
        target.mkdirs();
        File archive = new File(host.app.getFilesDir(), "evil.tar.gz");
        tarGz(archive, "inside.txt", "ok", "../outside.txt", "no");
        // Extraction must fail with IOException on the escaping entry, yet the entry ahead of it
        // must already be written, and nothing may appear one level up in the files directory.
        assertThrows(IOException.class, () -> CompressUtil.extractTarGz(archive.getPath(), target.getPath()));
        assertEquals("ok", new String(Files.readAllBytes(new File(target, "inside.txt").toPath())));
        assertFalse(new File(host.app.getFilesDir(), "outside.txt").exists());

        File nested = new File(host.app.getFilesDir(), "nested.tar.gz");
        tarGz(nested, "top.txt", "t", "a/b/c.txt", "c");
        // There is no mkdirs here, so extractTarGz must create the target itself and the a/b
        // parents of a/b/c.txt.
        File gz = new File(host.app.getFilesDir(), "gz");
        CompressUtil.extractTarGz(nested.getPath(), gz.getPath());
        assertEquals("c", new String(Files.readAllBytes(new File(gz, "a/b/c.txt").toPath())));
        File tar = new File(host.app.getFilesDir(), "tar");
        // decompressTar takes a stream that is already gunzipped and that the caller opens and
        // closes, and it is given a directory that already exists.
        tar.mkdirs();
        try (InputStream in = new GZIPInputStream(new FileInputStream(nested))) {
            CompressUtil.decompressTar(in, tar.getPath());
        }
        assertEquals("t", new String(Files.readAllBytes(new File(tar, "top.txt").toPath())));
        assertEquals("c", new String(Files.readAllBytes(new File(tar, "a/b/c.txt").toPath())));

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Closing the ZipOutputStream before toByteArray writes the zip's central directory;
        // without that the bytes would not form a complete archive.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("a/b.txt"));
            out.write('z');
        }
        File unzipped = new File(host.app.getFilesDir(), "zip");
        CompressUtil.unzip(new ByteArrayInputStream(zip.toByteArray()), unzipped.getPath());
        File entry = new File(unzipped, "a/b.txt");
        assertEquals("z", new String(Files.readAllBytes(entry.toPath())));
        // Unzipping with a regular file (the entry just written) as the target directory must
        // raise IOException.
        assertThrows(IOException.class, () -> CompressUtil.unzip(new ByteArrayInputStream(zip.toByteArray()), entry.getPath()));
    }

    @Test
    public void wavUtilsWritesAndStripsHeaders() throws Exception {
        byte[] pcm = FlutterHost.tone(100);
        File wav = new File(host.app.getCacheDir(), "a.wav");
        WavUtils.pcmByteToWavFile(pcm, wav.getPath());
        byte[] file = Files.readAllBytes(wav.toPath());
        // Bytes 4 to 7 hold the little-endian RIFF size: the pcm length plus 36, which is the
        // 44-byte header less its RIFF id and size fields.
        assertEquals(pcm.length + 36, ByteBuffer.wrap(file, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertArrayEquals(pcm, WavUtils.removeWavHeader(file));
        // A 30-byte prefix is shorter than the header and must yield an empty array, not an
        // exception.
        assertEquals(0, WavUtils.removeWavHeader(Arrays.copyOf(file, 30)).length);
        // This slice starts 30 bytes in, inside the fmt fields and with no RIFF id, yet stripping
        // must still return exactly the samples.
        assertArrayEquals(pcm, WavUtils.removeWavHeader(Arrays.copyOfRange(file, 30, file.length)));
        // Input with no header at all must come back unchanged.
        assertArrayEquals(pcm, WavUtils.removeWavHeader(pcm));
        // The 1044 bytes are the 44-byte header plus 1000 sample bytes; the data size field still
        // claims the full length, and only the 1000 bytes present are expected back.
        assertArrayEquals(Arrays.copyOf(pcm, 1000), WavUtils.removeWavHeader(Arrays.copyOf(file, 1044)));

        File streamed = new File(host.app.getCacheDir(), "b/b.wav");
        // Directory b is not created first, so createWavFile must make it; after the samples go
        // through the returned file and fixSizeFields runs, the file must match the one-shot write
        // byte for byte.
        RandomAccessFile raf = WavUtils.createWavFile(streamed.getPath());
        raf.write(pcm);
        WavUtils.fixSizeFields(raf);
        assertArrayEquals(file, Files.readAllBytes(streamed.toPath()));
    }

    @Test
    public void encryptUtilsRoundTripsAndHashes() {
        String key = "0123456789abcdef";
        String sealed = EncryptUtils.encrypt(key, "1735660799");
        assertNotNull(sealed);
        assertEquals("1735660799", EncryptUtils.decrypt(key, sealed));
        // A wrong key makes decrypt return null rather than throw.
        assertEquals(null, EncryptUtils.decrypt("fedcba9876543210", sealed));
        // md5 returns 32 lowercase hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptUtils.md5("abc"));
    }

    @Test
    public void fileUtilAndSpUtilsKeepValues() {
        String dir = new File(host.app.getFilesDir(), "auth").getPath();
        FileUtil.createFileAndWrite(dir, APP_ID, "code-1");
        FileUtil.createFileAndWrite(dir, APP_ID, "code-2");
        // The second write replaces the first rather than appending to it.
        assertEquals("code-2", FileUtil.readFileContent(dir, APP_ID));
        assertTrue(FileUtil.deleteFile(dir, APP_ID));
        // Deleting a file that is already gone returns false.
        assertFalse(FileUtil.deleteFile(dir, APP_ID));

        // Keys that were never saved read as 0 and as the empty string, not as null.
        assertEquals(0, SpUtils.getLong(host.app, "missing"));
        assertEquals("", SpUtils.getString(host.app, "missing"));
        SpUtils.save(host.app, SpUtils.KEY_OFFLINE_START_TIME, 42L);
        assertEquals(42, SpUtils.getLong(host.app, SpUtils.KEY_OFFLINE_START_TIME));
    }

    @Test
    public void textFiltersAndTheCpuSerial() throws Exception {
        // Only the two Chinese characters are removed; the space before them stays, so the words
        // remain separated.
        assertEquals("good morning", SpeechEval.filterChineseCharacters("good 你好morning"));
        // The no-break space U+00A0 becomes an ordinary space, while the full-width comma and full
        // stop are kept.
        assertEquals("a b，。", SpeechEval.removeMultiByteCharacters("a\u00A0b，。"));
        String cpuInfo = new String(Files.readAllBytes(new File("/proc/cpuinfo").toPath()));
        // The serial must be non-empty exactly when /proc/cpuinfo holds a Serial line; (?s) lets
        // .* match across the file's newlines.
        assertEquals(cpuInfo.matches("(?s).*Serial\\s+:.*"), !CpuInfoUtil.getCpuInfoSerial().isEmpty());
    }
}
