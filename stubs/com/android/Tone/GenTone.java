// Stand-in for the vendor's tone-sequence player (com.android.Tone), which no registry serves; it plays each character as a tone.
package com.android.Tone;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays a text message as tones, one per character (TONE_MS each), on its own thread, and calls
 * ToneFinish.onFinish() on that thread when the message has played, unless onStopPlay() stopped it.
 */
public class GenTone {

    public interface ToneFinish {
        void onFinish();
    }

    private static final int SAMPLE_RATE = 16000;
    private static final int TONE_MS = 40;

    private final ToneFinish finish;
    private volatile int generation;

    public GenTone(Context context, ToneFinish finish) {
        this.finish = finish;
    }

    public void onStartPlay(final String message) {
        final int gen;
        synchronized (this) {
            gen = ++generation;
        }
        final String text = message == null ? "" : message;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                long end = System.currentTimeMillis() + (long) text.length() * TONE_MS;
                playTones(text, gen);
                while (gen == generation && System.currentTimeMillis() < end) {
                    try {
                        Thread.sleep(Math.max(1, Math.min(20, end - System.currentTimeMillis())));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (gen == generation && finish != null) {
                    finish.onFinish();
                }
            }
        }, "GenTone");
        t.setDaemon(true);
        t.start();
    }

    public void onStopPlay() {
        synchronized (this) {
            generation++;
        }
    }

    /** One sine tone per character (800 Hz + 25 Hz per character code); silent where the host has no audio output. */
    private void playTones(String text, int gen) {
        AudioTrack track = null;
        try {
            int samples = SAMPLE_RATE * TONE_MS / 1000;
            int min = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, samples * 2), AudioTrack.MODE_STREAM);
            track.play();
            short[] pcm = new short[samples];
            for (int k = 0; k < text.length() && gen == generation; k++) {
                double f = 800 + (text.charAt(k) & 0x7F) * 25;
                for (int i = 0; i < samples; i++) {
                    pcm[i] = (short) (Math.sin(2 * Math.PI * f * i / SAMPLE_RATE) * 12000);
                }
                track.write(pcm, 0, samples);
            }
            track.stop();
        } catch (RuntimeException e) {
            // No audio output here: the message is timed only.
        } finally {
            if (track != null) {
                track.release();
            }
        }
    }
}
