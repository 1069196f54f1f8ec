package com.nordavik.Library.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a PCM WAV file with AudioTrack. initVoice reads and parses the file; the Runnable from
 * getPlayWav plays it once on the thread that runs it; stopVoice stops the latest one.
 */
public class VoicePlayer {

    private byte[] pcm;
    private int sampleRate = 16000;
    private int channels = 1;
    private int bitsPerSample = 16;
    private PlayTask current;

    public VoicePlayer() {
    }

    /** Reads a RIFF/WAVE stream (PCM) and closes it. A stream that is not WAV leaves nothing to play. */
    public void initVoice(InputStream wav) {
        pcm = null;
        if (wav == null) {
            return;
        }
        byte[] all;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = wav.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            all = bos.toByteArray();
        } catch (IOException e) {
            return;
        } finally {
            try {
                wav.close();
            } catch (IOException e) {
                // ignore
            }
        }
        parseWav(all);
    }

    private void parseWav(byte[] b) {
        if (b.length < 12 || !"RIFF".equals(new String(b, 0, 4)) || !"WAVE".equals(new String(b, 8, 4))) {
            return;
        }
        int pos = 12;
        while (pos + 8 <= b.length) {
            String id = new String(b, pos, 4);
            int size = le32(b, pos + 4);
            int body = pos + 8;
            if ("fmt ".equals(id) && body + 16 <= b.length) {
                channels = le16(b, body + 2);
                sampleRate = le32(b, body + 4);
                bitsPerSample = le16(b, body + 14);
            } else if ("data".equals(id)) {
                int len = Math.min(size < 0 ? b.length : size, b.length - body);
                pcm = new byte[len];
                System.arraycopy(b, body, pcm, 0, len);
                return;
            }
            if (size < 0) {
                return;
            }
            pos = body + size + (size & 1);
        }
    }

    private static int le16(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    private static int le32(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16) | ((b[off + 3] & 0xff) << 24);
    }

    /** A Runnable that plays the WAV given to initVoice once. */
    public synchronized Runnable getPlayWav() {
        current = new PlayTask(pcm, sampleRate, channels, bitsPerSample);
        return current;
    }

    public synchronized void stopVoice() {
        if (current != null) {
            current.stop();
            current = null;
        }
    }

    private static class PlayTask implements Runnable {
        private final byte[] data;
        private final int rate;
        private final int channelConfig;
        private final int encoding;
        private volatile boolean stopped;
        private AudioTrack track;

        PlayTask(byte[] data, int rate, int channels, int bits) {
            this.data = data;
            this.rate = rate;
            this.channelConfig = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
            this.encoding = bits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        }

        @Override
        public void run() {
            if (data == null || data.length == 0) {
                return;
            }
            int minBuf = AudioTrack.getMinBufferSize(rate, channelConfig, encoding);
            if (minBuf <= 0) {
                return;
            }
            AudioTrack t;
            synchronized (this) {
                if (stopped) {
                    return;
                }
                t = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channelConfig, encoding, minBuf,
                        AudioTrack.MODE_STREAM);
                track = t;
            }
            try {
                t.play();
                int off = 0;
                while (!stopped && off < data.length) {
                    int n = t.write(data, off, Math.min(minBuf, data.length - off));
                    if (n <= 0) {
                        break;
                    }
                    off += n;
                }
            } catch (IllegalStateException e) {
                // track not initialised or already stopped
            } finally {
                synchronized (this) {
                    try {
                        t.stop();
                    } catch (IllegalStateException e) {
                        // ignore
                    }
                    t.release();
                    track = null;
                }
            }
        }

        synchronized void stop() {
            stopped = true;
            if (track != null) {
                try {
                    track.pause();
                    track.flush();
                } catch (IllegalStateException e) {
                    // ignore
                }
            }
        }
    }
}
