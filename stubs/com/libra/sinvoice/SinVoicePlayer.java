// Stand-in for the SinVoice sound-wave player (com.libra.sinvoice), which no registry serves; it plays each token as a tone.
package com.libra.sinvoice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays tokens as a sequence of tones (one per token, TOKEN_MS each, then the mute interval) on its own thread.
 * For each play that onPlayStop() does not cut short, the listener gets onSinVoicePlayStart, onSinToken with the
 * tokens, and onSinVoicePlayEnd, all on that thread.
 */
public class SinVoicePlayer {

    public interface Listener {
        void onSinVoicePlayStart();

        void onSinVoicePlayEnd();

        void onSinToken(int[] tokens);
    }

    private static final int SAMPLE_RATE = 16000;
    private static final int TOKEN_MS = 60;

    private volatile Listener listener;
    private volatile int generation;

    public SinVoicePlayer() {
    }

    public void init(Context context) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The highest token value this player codes (tokens are byte values). */
    public int getMaxEncoderIndex() {
        return 255;
    }

    public void play(final int[] tokens, final int tokenCount, final boolean repeat, final int muteIntervalMs) {
        final int gen;
        synchronized (this) {
            gen = ++generation;
        }
        final int count = tokens == null ? 0 : Math.min(tokenCount, tokens.length);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l != null) {
                    l.onSinVoicePlayStart();
                }
                do {
                    int[] played = new int[count];
                    System.arraycopy(tokens, 0, played, 0, count);
                    if (l != null) {
                        l.onSinToken(played);
                    }
                    long end = System.currentTimeMillis() + (long) count * TOKEN_MS + Math.max(0, muteIntervalMs);
                    playTones(played, gen);
                    while (gen == generation && System.currentTimeMillis() < end) {
                        sleep(Math.min(20, end - System.currentTimeMillis()));
                    }
                } while (repeat && gen == generation);
                if (gen == generation && l != null) {
                    l.onSinVoicePlayEnd();
                }
            }
        }, "SinVoicePlayer");
        t.setDaemon(true);
        t.start();
    }

    /** Stops the current play; its end is not reported. */
    public void onPlayStop() {
        synchronized (this) {
            generation++;
        }
    }

    /** One sine tone per token (1200 Hz + 12 Hz per token value); silent where the host has no audio output. */
    private void playTones(int[] tokens, int gen) {
        AudioTrack track = null;
        try {
            int samples = SAMPLE_RATE * TOKEN_MS / 1000;
            int min = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, samples * 2), AudioTrack.MODE_STREAM);
            track.play();
            short[] pcm = new short[samples];
            for (int token : tokens) {
                if (gen != generation) {
                    break;
                }
                double f = 1200 + (token & 0xFF) * 12;
                for (int i = 0; i < samples; i++) {
                    pcm[i] = (short) (Math.sin(2 * Math.PI * f * i / SAMPLE_RATE) * 12000);
                }
                track.write(pcm, 0, samples);
            }
            track.stop();
        } catch (RuntimeException e) {
            // No audio output here: the play is timed only.
        } finally {
            if (track != null) {
                track.release();
            }
        }
    }

    private static void sleep(long ms) {
        if (ms <= 0) {
            return;
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
