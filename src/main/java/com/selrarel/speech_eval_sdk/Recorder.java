/*
 * Captures microphone PCM with AudioRecord on a new thread for each start(). The thread starts
 * recording, calls onStart, then reads fixed-size chunks and passes each to the listener. This
 * goes on until stop() clears the running flag, after which the thread stops the AudioRecord and
 * calls onStop. release() frees the AudioRecord afterwards.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

/**
 * Records the microphone as 16 kHz mono 16-bit PCM, the format SpeechEval's WAV header names, on
 * a thread of its own.
 */
public class Recorder {
    private static final int SAMPLE_RATE = 16000;
    /**
     * 1920 bytes is 960 samples, which is 60 ms of 16 kHz 16-bit mono audio.
     */
    private static final int CHUNK_BYTES = 1920;

    private AudioRecord audioRecord;
    /**
     * Volatile so the recording thread sees a stop() made from another thread.
     */
    private volatile boolean running;

    public interface Listener {
        void getData(byte[] data, int len);

        void onStart();

        void onStop();
    }

    /**
     * The context is not needed to open the microphone; the caller's permission check uses it.
     */
    public Recorder(Context context) {
    }

    /**
     * onStart comes once recording runs, then each chunk read as a copy of its length, then
     * onStop after stop() has ended the loop.
     */
    public void start(Listener listener) {
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, CHUNK_BYTES * 2));
        running = true;
        new Thread(() -> {
            audioRecord.startRecording();
            listener.onStart();
            byte[] buffer = new byte[CHUNK_BYTES];
            while (running) {
                int len = audioRecord.read(buffer, 0, buffer.length);
                // Reads that return zero or a negative error code are skipped and the loop carries
                // on.
                if (len > 0) {
                    // The buffer is reused for the next read, so the listener gets its own copy of
                    // each chunk.
                    listener.getData(Arrays.copyOf(buffer, len), len);
                }
            }
            audioRecord.stop();
            listener.onStop();
        }).start();
    }

    public void stop() {
        // Returns at once; the loop ends after its current read, and onStop then follows on the
        // recording thread.
        running = false;
    }

    public void release() {
        // Call only after onStop, since the recording thread still calls stop() on this same
        // AudioRecord when its loop ends.
        if (audioRecord != null) {
            audioRecord.release();
        }
    }
}
