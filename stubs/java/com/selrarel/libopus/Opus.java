// Stand-in for the maker's libopus wrapper, handing on to Concentus: 16 kHz mono 16-bit
// little-endian PCM in, one Opus packet out.
package com.selrarel.libopus;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.Arrays;

public class Opus {
    private static final int SAMPLE_RATE = 16000;
    // Frame sizes Opus accepts at 16 kHz, in samples: 2.5 ms to 120 ms.
    private static final int[] FRAME_SIZES = {40, 80, 160, 320, 640, 960, 1920};
    private static OpusEncoder encoder;

    public static synchronized void init() {
        try {
            encoder = new OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A chunk shorter than a frame is padded with silence up to the next valid frame size.
     * Returns null before init or after release.
     */
    public static synchronized byte[] encode(byte[] pcm) {
        if (encoder == null) {
            return null;
        }
        int samples = pcm.length / 2;
        int frame = FRAME_SIZES[FRAME_SIZES.length - 1];
        for (int size : FRAME_SIZES) {
            if (size >= samples) {
                frame = size;
                break;
            }
        }
        byte[] in = Arrays.copyOf(pcm, frame * 2);
        byte[] out = new byte[4000];
        try {
            int len = encoder.encode(in, 0, frame, out, 0, out.length);
            return Arrays.copyOf(out, len);
        } catch (OpusException e) {
            return new byte[0];
        }
    }

    public static synchronized void release() {
        encoder = null;
    }
}
