// Part of the stand-in for the vendor camera SDK (TUTK IOTC): the local MP4 recording of a channel (Camera.startRecording).
package com.tutk.IOTC;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the H.264 frames of one channel into an MP4 file (ISO BMFF: ftyp, mdat, then moov at the end; one 'avc1'
 * track, 10 frames a second). Frames go into mdat as they come, from the first I-frame on; finish() writes the index.
 */
final class SimRecorder {

    private static final int FRAME_MS = 100;

    final int channel;
    private final RandomAccessFile file;
    private final long mdatStart;
    private final List<Integer> sizes = new ArrayList<Integer>();
    private final List<Integer> syncs = new ArrayList<Integer>();
    private byte[] sps;
    private byte[] pps;
    private int width;
    private int height;
    private boolean closed;

    SimRecorder(String path, int channel, int width, int height) throws IOException {
        this.channel = channel;
        this.width = width;
        this.height = height;
        sps = strip(SimVideo.sps(width, height));
        pps = strip(SimVideo.pps());
        file = new RandomAccessFile(path, "rw");
        file.setLength(0);
        ByteArrayOutputStream ftyp = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ftyp);
        d.writeBytes("isom");
        d.writeInt(512);
        d.writeBytes("isomiso2avc1mp41");
        file.write(box("ftyp", ftyp.toByteArray()));
        mdatStart = file.getFilePointer();
        file.writeInt(8);
        file.writeBytes("mdat");
    }

    /** Appends one Annex-B access unit; frames before the first I-frame are left out. */
    synchronized void write(byte[] annexB, boolean iFrame, int w, int h) {
        if (closed || (sizes.isEmpty() && !iFrame)) {
            return;
        }
        try {
            ByteArrayOutputStream sample = new ByteArrayOutputStream(annexB.length + 16);
            DataOutputStream d = new DataOutputStream(sample);
            for (byte[] nal : split(annexB)) {
                int type = nal[0] & 0x1F;
                if (type == 7) {
                    sps = nal;
                    width = w;
                    height = h;
                } else if (type == 8) {
                    pps = nal;
                } else {
                    d.writeInt(nal.length);
                    d.write(nal);
                }
            }
            file.write(sample.toByteArray());
            sizes.add(sample.size());
            if (iFrame) {
                syncs.add(sizes.size());
            }
        } catch (IOException e) {
            closed = true;
        }
    }

    /** Writes the index (moov) and closes the file. */
    synchronized void finish() {
        if (closed) {
            try {
                file.close();
            } catch (IOException ignored) {
            }
            return;
        }
        closed = true;
        try {
            long end = file.getFilePointer();
            file.seek(mdatStart);
            file.writeInt((int) (end - mdatStart));
            file.seek(end);
            file.write(moov());
        } catch (IOException ignored) {
        } finally {
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    private byte[] moov() throws IOException {
        int n = sizes.size();
        int duration = n * FRAME_MS;
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};

        Data mvhd = new Data().i(0).i(0).i(0).i(1000).i(duration).i(0x00010000).s(0x0100).s(0).i(0).i(0)
                .ints(matrix).zeros(24).i(2);
        Data tkhd = new Data().i(0x00000007).i(0).i(0).i(1).i(0).i(duration).i(0).i(0).s(0).s(0).s(0).s(0)
                .ints(matrix).i(width << 16).i(height << 16);
        Data mdhd = new Data().i(0).i(0).i(0).i(1000).i(duration).s(0x55C4).s(0);
        Data hdlr = new Data().i(0).i(0).text("vide").zeros(12).text("VideoHandler").zeros(1);
        Data vmhd = new Data().i(1).zeros(8);
        Data dref = new Data().i(0).i(1).raw(box("url ", new Data().i(1).bytes()));

        Data avcC = new Data().b(1).b(sps[1]).b(sps[2]).b(sps[3]).b(0xFF).b(0xE1).s(sps.length).raw(sps)
                .b(1).s(pps.length).raw(pps);
        Data avc1 = new Data().zeros(6).s(1).s(0).s(0).zeros(12).s(width).s(height).i(0x00480000).i(0x00480000)
                .i(0).s(1).zeros(32).s(0x0018).s(0xFFFF).raw(box("avcC", avcC.bytes()));
        Data stsd = new Data().i(0).i(1).raw(box("avc1", avc1.bytes()));
        Data stts = new Data().i(0).i(n > 0 ? 1 : 0);
        if (n > 0) {
            stts.i(n).i(FRAME_MS);
        }
        Data stss = new Data().i(0).i(syncs.size());
        for (int s : syncs) {
            stss.i(s);
        }
        Data stsc = new Data().i(0).i(n > 0 ? 1 : 0);
        if (n > 0) {
            stsc.i(1).i(n).i(1);
        }
        Data stsz = new Data().i(0).i(0).i(n);
        for (int s : sizes) {
            stsz.i(s);
        }
        Data stco = new Data().i(0).i(n > 0 ? 1 : 0);
        if (n > 0) {
            stco.i((int) mdatStart + 8);
        }
        byte[] stbl = box("stbl", box("stsd", stsd.bytes()), box("stts", stts.bytes()), box("stss", stss.bytes()),
                box("stsc", stsc.bytes()), box("stsz", stsz.bytes()), box("stco", stco.bytes()));
        byte[] minf = box("minf", box("vmhd", vmhd.bytes()), box("dinf", box("dref", dref.bytes())), stbl);
        byte[] mdia = box("mdia", box("mdhd", mdhd.bytes()), box("hdlr", hdlr.bytes()), minf);
        byte[] trak = box("trak", box("tkhd", tkhd.bytes()), mdia);
        return box("moov", box("mvhd", mvhd.bytes()), trak);
    }

    private static byte[] box(String type, byte[]... parts) throws IOException {
        int len = 8;
        for (byte[] p : parts) {
            len += p.length;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(len);
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(len);
        d.writeBytes(type);
        for (byte[] p : parts) {
            d.write(p);
        }
        return out.toByteArray();
    }

    /** The NAL units of an Annex-B stream, without start codes. */
    private static List<byte[]> split(byte[] s) {
        List<Integer> starts = new ArrayList<Integer>();
        List<Integer> ends = new ArrayList<Integer>();
        for (int i = 0; i + 2 < s.length; i++) {
            if (s[i] == 0 && s[i + 1] == 0 && s[i + 2] == 1) {
                if (!starts.isEmpty()) {
                    ends.add(i > 0 && s[i - 1] == 0 ? i - 1 : i);
                }
                starts.add(i + 3);
                i += 2;
            }
        }
        ends.add(s.length);
        List<byte[]> nals = new ArrayList<byte[]>();
        for (int k = 0; k < starts.size(); k++) {
            byte[] nal = new byte[ends.get(k) - starts.get(k)];
            System.arraycopy(s, starts.get(k), nal, 0, nal.length);
            nals.add(nal);
        }
        return nals;
    }

    private static byte[] strip(byte[] annexB) {
        return split(annexB).get(0);
    }

    /** Big-endian field writer for box payloads. */
    private static final class Data {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Data i(int v) {
            b(v >> 24).b(v >> 16).b(v >> 8).b(v);
            return this;
        }

        Data s(int v) {
            return b(v >> 8).b(v);
        }

        Data b(int v) {
            out.write(v);
            return this;
        }

        Data ints(int[] values) {
            for (int v : values) {
                i(v);
            }
            return this;
        }

        Data zeros(int n) {
            for (int k = 0; k < n; k++) {
                out.write(0);
            }
            return this;
        }

        Data text(String s) {
            for (int k = 0; k < s.length(); k++) {
                out.write(s.charAt(k));
            }
            return this;
        }

        Data raw(byte[] bytes) {
            out.write(bytes, 0, bytes.length);
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}
