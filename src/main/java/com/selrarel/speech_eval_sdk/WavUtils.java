/*
 * Writes and strips 44-byte PCM WAV headers fixed at 16 kHz, mono, 16-bit. createWavFile writes a
 * header with zero sizes into a RandomAccessFile, the caller appends audio, and fixSizeFields
 * patches the sizes and closes the file. pcmByteToWavFile writes a header and a whole buffer in
 * one go through WavHeader. removeWavHeader strips the header from a stream of chunks and keeps an
 * incomplete header in a static buffer between calls.
 */
package com.selrarel.speech_eval_sdk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 添加wav头
 */
public class WavUtils {

    /**
     * Bytes of a WAV stream whose data chunk has not arrived yet. The field is static, so every
     * stream shares it, and it is cleared only when a data chunk is found.
     */
    private static byte[] pendingHeader = null;

    /**
     * 修改音频文件的扩展文本段的长度和数据段的长度
     *
     * @param raf 当前已打开的音频文件
     * @throws IOException
     */
    static void fixSizeFields(RandomAccessFile raf) throws IOException {
        try {
            // RandomAccessFile writes big-endian, so the sizes are byte-reversed into WAV's
            // little-endian order. With 32000 bytes of audio after the 44-byte header the file is
            // 32044 bytes long, giving a RIFF size of 32036 and a data size of 32000.
            raf.seek(4); // Write size to RIFF header
            raf.writeInt(Integer.reverseBytes((int) (raf.length() - 8)));

            // Offset 40 assumes the exact layout from createWavFile, where the data size sits just
            // before the audio at 44.
            raf.seek(40); // Write size to data chunk header
            raf.writeInt(Integer.reverseBytes((int) (raf.length() - 44)));
        } finally {
            // The file is closed even if a write fails, so the handle cannot be used after this
            // call.
            raf.close();
        }
    }

    /**
     * 创建 wav 音频文件并写入文件头
     *
     * @param filepath 音频文件路径
     * @return wav 音频文件的操作句柄
     * @throws IOException
     */
    static RandomAccessFile createWavFile(String filepath) throws IOException {
        // File must be counting from zero
        int count = 0;

        // An existing file is deleted first, so a shorter recording leaves no old tail behind;
        // otherwise any missing parent folders are made.
        File file = new File(filepath);
        if (file.exists()) {
            file.delete();
        } else {
            File fileParent = file.getParentFile();
            if (!fileParent.exists()) {
                fileParent.mkdirs();
            }
        }

        // Open / create for read-write
        RandomAccessFile raf = new RandomAccessFile(file, "rw");

        // writing chunk ID ("RIFF")
        raf.writeBytes("RIFF");

        // put placeholder size to RIFF header
        raf.writeInt(count);

        // writing format ("WAVE")
        raf.writeBytes("WAVE");

        // writing subchunk1 id ("fmt ")
        raf.writeBytes("fmt ");

        // put subchunk1 size
        raf.writeInt(Integer.reverseBytes(16));

        // put PCM audio format
        raf.writeShort(Short.reverseBytes((short) 1));

        // putting number of channels
        raf.writeShort(Short.reverseBytes((short) 1));

        // put sample rate
        raf.writeInt(Integer.reverseBytes(16000));

        // put byte rate
        raf.writeInt(Integer.reverseBytes(16000 * 1 * 16 / 8));

        // putting block align
        raf.writeShort(Short.reverseBytes((short) (1 * 16 / 8)));

        // put bits per sample
        raf.writeShort(Short.reverseBytes((short) 16));

        // writing subchunk2 id ("data")
        raf.writeBytes("data");

        // put placeholder size to Subchunk2 header
        raf.writeInt(count);

        // Both sizes are still zero, which needs no byte reversal. The caller appends audio and
        // then must call fixSizeFields, which reads the final length.
        return raf;
    }

    private static boolean hasWavHeader(byte[] data) {
        // Only the RIFF and WAVE marks are checked, which needs at least 12 bytes; the size fields
        // are not checked.
        if (data == null || data.length < 12) {
            return false;
        }
        if (!"RIFF".equals(readFourCc(data, 0))) {
            return false;
        }
        if (!"WAVE".equals(readFourCc(data, 8))) {
            return false;
        }
        return true;
    }

    private static int readLittleEndianInt(byte[] data, int offset) {
        if (offset + 4 > data.length) {
            return 0;
        }
        // Returns 0 when fewer than four bytes remain. The bytes 0x10 0x00 0x00 0x00 give 16.
        return ((data[offset + 3] & 0xFF) << 24)
                | ((data[offset + 2] & 0xFF) << 16)
                | ((data[offset + 1] & 0xFF) << 8)
                | (data[offset] & 0xFF);
    }

    private static String readFourCc(byte[] data, int offset) {
        if (offset + 4 > data.length) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            // Each byte becomes a char directly, so ASCII ids compare as expected. A short array
            // gives an empty string, which matches no id.
            sb.append((char) data[offset + i]);
        }
        return sb.toString();
    }

    public static void pcmByteToWavFile(byte[] pcm, String filePath) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filePath);

            WavHeader h = new WavHeader();

            //RIFF WAVE Chunk
            h.riffSize = pcm.length + 44 - 8;
            // riffSize above is the whole file minus the 8-byte RIFF id and size, so 32000 bytes
            // of PCM give 32036.
            h.fmtSize = 16;
            h.bitsPerSample = 16;


            //Format Chunk
            h.numChannels = 1;
            h.audioFormat = (short) 1;
            h.sampleRate = 16000;
            h.blockAlign = (short) ((1 * 16) / 8);
            // 16000 * 2 = 32000 bytes per second, the same as in createWavFile's header.
            h.byteRate = h.sampleRate * h.blockAlign;

            //Data Chunk
            h.dataSize = pcm.length;

            //write header
            byte[] headerBytes = h.toBytes();

            // Header and audio are joined in one array so the file is written with a single call.
            byte[] finalBytes = new byte[headerBytes.length + pcm.length];
            System.arraycopy(headerBytes, 0, finalBytes, 0, headerBytes.length);
            System.arraycopy(pcm, 0, finalBytes, headerBytes.length, pcm.length);

            out.write(finalBytes, 0, finalBytes.length);
            out.flush();
            out.close();
        } catch (Exception e) {
            // Any exception, including one from a null pcm, ends here. The stream is closed if it
            // was opened, and nothing reaches the caller.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    public static byte[] removeWavHeader(byte[] src) {
        // Bytes kept from earlier calls go in front, so a header split across chunks is parsed as
        // one.
        if (pendingHeader != null) {
            byte[] newBytes = new byte[src.length + pendingHeader.length];
            System.arraycopy(pendingHeader, 0, newBytes, 0, pendingHeader.length);
            System.arraycopy(src, 0, newBytes, pendingHeader.length, src.length);
            src = newBytes;
        }

        // Chunks without the RIFF and WAVE marks, such as later audio of the same stream or plain
        // PCM, come back unchanged.
        if (!hasWavHeader(src)) {
            return src;
        }

        // Chunks start after the 12-byte RIFF header, and each has a 4-byte id and a 4-byte
        // little-endian size. In a standard header fmt sits at 12 with size 16, so the walk moves
        // 12 -> 20 -> 36, finds data at 36 and returns everything from 44 on.
        int offset = 12;
        while (offset + 8 <= src.length) {
            String chunkId = readFourCc(src, offset);
            int chunkSize = readLittleEndianInt(src, offset + 4);
            offset += 8;

            if ("data".equals(chunkId)) {
                // The audio after the header goes out at once, even before the whole chunk arrives.
                byte[] audio = new byte[src.length - offset];
                System.arraycopy(src, offset, audio, 0, src.length - offset);
                pendingHeader = null;
                return audio;
            }

            // Chunks other than data are skipped by their declared size.
            offset += chunkSize;
        }

        // 头部不完整，缓存起来与下一段数据拼接
        pendingHeader = new byte[src.length];
        // When the data chunk has not arrived, the whole input is kept and an empty array is
        // returned. For example, with a 30-byte first chunk fmt ends at 36, so the caller gets no
        // audio until the rest of the header comes.
        System.arraycopy(src, 0, pendingHeader, 0, src.length);
        return new byte[0];
    }

    /**
     * Turns the 44-byte header into bytes in the same field order as createWavFile, little-endian
     * throughout.
     */
    private static class WavHeader {

        /* RIFF WAVE Chunk */
        public final char[] riffId = new char[]{'R', 'I', 'F', 'F'};
        public int riffSize;
        public char[] waveId = new char[]{'W', 'A', 'V', 'E'};

        /* Format Chunk */
        public char[] fmtId = new char[]{'f', 'm', 't', ' '};
        public int fmtSize;
        public short audioFormat;
        public short numChannels;
        public int sampleRate;
        public int byteRate;
        public short blockAlign;
        public short bitsPerSample;

        /* Data Chunk */
        public char[] dataId = new char[]{'d', 'a', 't', 'a'};
        public int dataSize;


        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits of each char, which is enough for
         * the ASCII ids.
         */
        private void writeChars(ByteArrayOutputStream out, char[] c) {
            for (int i = 0; i < c.length; i++) {
                out.write(c[i]);
            }
        }

        private void writeInt32(ByteArrayOutputStream out, int n) throws IOException {
            byte[] buf = new byte[4];
            // Each shift pair isolates one byte, low byte first, so 16000 (0x3E80) becomes 0x80
            // 0x3E 0x00 0x00.
            buf[3] = (byte) (n >> 24);
            buf[2] = (byte) ((n << 8) >> 24);
            buf[1] = (byte) ((n << 16) >> 24);
            buf[0] = (byte) ((n << 24) >> 24);
            out.write(buf);
        }

        /**
         * Writes the low two bytes in the same order, so 16 becomes 0x10 0x00.
         */
        private void writeInt16(ByteArrayOutputStream out, int n) throws IOException {
            byte[] buf = new byte[2];
            buf[1] = (byte) ((n << 16) >> 24);
            buf[0] = (byte) ((n << 24) >> 24);
            out.write(buf);
        }

        /**
         * 12 bytes for the RIFF part, 24 for the format chunk and 8 for the data chunk header make
         * 44 bytes.
         */
        public byte[] toBytes() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeChars(out, riffId);
            writeInt32(out, riffSize);
            writeChars(out, waveId);

            writeChars(out, fmtId);
            writeInt32(out, fmtSize);
            writeInt16(out, audioFormat);
            writeInt16(out, numChannels);
            writeInt32(out, sampleRate);
            writeInt32(out, byteRate);
            writeInt16(out, blockAlign);
            writeInt16(out, bitsPerSample);

            writeChars(out, dataId);
            writeInt32(out, dataSize);

            out.flush();
            byte[] buf = out.toByteArray();
            out.close();

            return buf;
        }
    }

}
