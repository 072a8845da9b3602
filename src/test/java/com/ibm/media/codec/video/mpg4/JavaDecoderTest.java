package com.ibm.media.codec.video.mpg4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.VideoFormat;

import org.junit.Test;

/**
 * JavaDecoder driven as JMF drives it. The streams hold Pattern frames, encoded by Debian's ffmpeg
 * 5.1 with -f rawvideo -pix_fmt yuv420p -s WxH -r 15 -i pattern.yuv and then:
 * userdata.m4v (176x144, 6 frames): -c:v mpeg4 -g 3 -bf 0 -q:v 5 -threads 2 -strict very -f m4v,
 * which writes user data after the VOL and, with two threads, video packets;
 * pictures.h263 (176x144, 3 frames): -frames:v 3 -c:v h263 -g 3 -q:v 5 -f h263, no GOB headers;
 * gobs.h263 (176x144, 6 frames): -c:v h263 -g 3 -q:v 5 -ps 60 -f h263, GOB headers before some rows;
 * cif.h263 (352x288, 1 frame): -c:v h263 -q:v 12 -f h263;
 * r16.m4v (176x144, 6 frames): with -r 16, -c:v mpeg4 -bf 0 -q:v 5 -strict very -f m4v, a time
 * resolution of 16.
 */
public class JavaDecoderTest {
    static final VideoFormat RTP = new VideoFormat("h263/rtp");

    static VideoFormat mp4i(int w, int h) {
        return new VideoFormat("MP4I", new Dimension(w, h), Format.NOT_SPECIFIED, Format.byteArray, 15f);
    }

    static JavaDecoder open(VideoFormat in) throws Exception {
        JavaDecoder d = new JavaDecoder();
        assertNotNull(d.setInputFormat(in));
        assertNotNull(d.setOutputFormat(d.getSupportedOutputFormats(in)[0]));
        d.open();
        return d;
    }

    /**
     * Cuts a stream into pictures: MPEG-4 before the first start code after each VOP, H.263 at
     * each picture start code, or with gobs at each GOB start code too.
     */
    static List<byte[]> split(byte[] s, boolean mpeg4, boolean gobs) {
        List<Integer> cuts = new ArrayList<Integer>();
        boolean afterVop = true;
        for (int i = 0; i + 3 < s.length; i++) {
            if (s[i] != 0 || s[i + 1] != 0)
                continue;
            if (mpeg4 && s[i + 2] == 1) {
                if (afterVop)
                    cuts.add(i);
                afterVop = (s[i + 3] & 0xff) == 0xb6;
            } else if (!mpeg4 && (s[i + 2] & (gobs ? 0x80 : 0xfc)) == 0x80) {
                cuts.add(i);
            }
        }
        cuts.add(s.length);
        List<byte[]> parts = new ArrayList<byte[]>();
        for (int k = 0; k + 1 < cuts.size(); k++)
            parts.add(java.util.Arrays.copyOfRange(s, cuts.get(k), cuts.get(k + 1)));
        return parts;
    }

    /** An RFC 2190 mode A packet of QCIF source format around the payload. */
    static byte[] rtp(byte[] payload) {
        byte[] p = new byte[4 + payload.length];
        p[1] = (byte) (2 << 5);
        System.arraycopy(payload, 0, p, 4, payload.length);
        return p;
    }

    static int process(JavaDecoder d, byte[] data, int offset, int length, Format f, long time,
            Buffer out) {
        Buffer in = new Buffer();
        in.setData(data);
        in.setOffset(offset);
        in.setLength(length);
        in.setFormat(f);
        in.setTimeStamp(time);
        return d.process(in, out);
    }

    static Dimension size(Buffer out) {
        return ((VideoFormat) out.getFormat()).getSize();
    }

    /** Decodes the 6 pictures of a 176x144 stream given as MP4I buffers, each like the pattern. */
    static void decodeAsMp4i(String stream, boolean mpeg4) throws Exception {
        JavaDecoder d = open(mp4i(176, 144));
        List<byte[]> pictures = split(Pattern.resource(stream), mpeg4, false);
        assertEquals(6, pictures.size());
        Buffer out = new Buffer();
        for (int t = 0; t < pictures.size(); t++) {
            byte[] p = pictures.get(t);
            assertEquals(0, process(d, p, 0, p.length, mp4i(176, 144), 0, out));
            assertTrue("frame " + t, Pattern.psnr((int[]) out.getData(), 176, 144, t) > 38);
        }
    }

    @Test
    public void decodesMp4iWithUserDataFrameByFrame() throws Exception {
        decodeAsMp4i("userdata.m4v", true);
    }

    @Test
    public void decodesMp4iAtAPowerOfTwoTimeResolution() throws Exception {
        decodeAsMp4i("r16.m4v", true);
    }

    @Test
    public void decodesH263PicturesGivenAsMp4i() throws Exception {
        decodeAsMp4i("gobs.h263", false);
    }

    static class Bits {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int acc, count;

        Bits put(int value, int bits) {
            for (int i = bits - 1; i >= 0; i--) {
                acc = acc << 1 | (value >> i & 1);
                if (++count == 8) {
                    out.write(acc);
                    acc = count = 0;
                }
            }
            return this;
        }

        byte[] bytes() {
            while (count != 0)
                put(0, 1);
            return out.toByteArray();
        }
    }

    /**
     * A 176x144 H.263 picture, quantizer 16, with the deblocking filter on (PLUSPTYPE, Annex J) or
     * with unrestricted motion vectors (PTYPE, Annex D). The intra picture has flat 8x8 blocks of
     * 96 and 112 in a checker; the inter picture skips every macroblock but those given a
     * horizontal vector difference in mvds (VLC code and length), coded with no coefficients.
     */
    static byte[] picture(boolean deblocked, boolean inter, int[][] mvds) {
        Bits b = new Bits().put(0x20, 22).put(0, 8);
        if (deblocked) {
            b.put(0x87, 8).put(1, 3).put(2, 3).put(1, 6).put(0, 5).put(8, 4); // UFEP, QCIF, DF only
            b.put(inter ? 1 : 0, 3).put(1, 6).put(0, 1).put(16, 5).put(0, 1); // type, CPM, PQUANT, PEI
        } else {
            b.put(0x82, 8).put(inter ? 1 : 0, 1).put(1, 1).put(0, 3); // QCIF, type, UMV only
            b.put(16, 5).put(0, 2); // PQUANT, CPM, PEI
        }
        for (int mb = 0; mb < 99; mb++) {
            if (inter) {
                if (mvds[mb] == null)
                    b.put(1, 1); // COD
                else
                    b.put(7, 4).put(mvds[mb][0], mvds[mb][1]).put(1, 1); // COD, MCBPC, CBPY, MVD
                continue;
            }
            b.put(1, 1).put(3, 4); // MCBPC, CBPY
            for (int block = 0; block < 6; block++) {
                int bx = mb % 11 * 2 + (block & 1), by = mb / 11 * 2 + (block >> 1 & 1);
                b.put(block < 4 ? 96 + 16 * ((bx + by) & 1) : 128, 8); // INTRADC
            }
        }
        return b.bytes();
    }

    /** Decodes the intra picture, then the inter picture of mvds; gives both outputs. */
    static int[][] intraThenInter(boolean deblocked, int[][] mvds) throws Exception {
        JavaDecoder d = open(mp4i(176, 144));
        Buffer out = new Buffer();
        byte[] intra = picture(deblocked, false, null);
        assertEquals(0, process(d, intra, 0, intra.length, mp4i(176, 144), 0, out));
        int[] before = ((int[]) out.getData()).clone();
        byte[] p = picture(deblocked, true, mvds);
        assertEquals(0, process(d, p, 0, p.length, mp4i(176, 144), 0, out));
        return new int[][] {before, (int[]) out.getData()};
    }

    @Test
    public void deblockingFilterOnlyTouchesCodedMacroblocks() throws Exception {
        int row = 2, col = 3;
        int[][] mvds = new int[99][];
        mvds[row * 11 + col] = new int[] {1, 1}; // zero vector
        int[][] pictures = intraThenInter(true, mvds);
        int[] before = pictures[0], after = pictures[1];
        int changed = 0;
        for (int y = 0; y < 144; y++)
            for (int x = 0; x < 176; x++)
                if (before[y * 176 + x] != after[y * 176 + x]) {
                    changed++;
                    assertTrue(x + "," + y, x >= col * 16 - 4 && x < col * 16 + 20
                            && y >= row * 16 - 4 && y < row * 16 + 20);
                }
        assertTrue(changed > 0);
    }

    @Test
    public void unrestrictedVectorsReachPastTheRightEdge() throws Exception {
        // in the top row, columns 7 to 10 get vectors of 15.5, 20, 20 and 20 pixels to the right
        int[][] mvds = new int[99][];
        mvds[7] = new int[] {6, 13}; // 31 half pixels
        mvds[8] = new int[] {20, 10}; // 9
        mvds[9] = mvds[10] = new int[] {1, 1}; // 0
        int[][] pictures = intraThenInter(false, mvds);
        int[] before = pictures[0], after = pictures[1];
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++) {
                assertEquals(x + "," + y, before[y * 176 + 148 + x], after[y * 176 + 128 + x]);
                assertEquals(x + "," + y, before[y * 176 + 175], after[y * 176 + 160 + x]);
            }
    }

    @Test
    public void payloadHeaderLengthFollowsTheTopBits() {
        assertEquals(4, JavaDecoder.getPayloadHeaderLength(new byte[] {0x45}, 0));
        assertEquals(8, JavaDecoder.getPayloadHeaderLength(new byte[] {0, (byte) 0x85}, 1));
        assertEquals(12, JavaDecoder.getPayloadHeaderLength(new byte[] {(byte) 0xc5}, 0));
    }

    @Test
    public void rtpPacketsBeforeAPictureHeaderAreRefused() throws Exception {
        JavaDecoder d = open(RTP);
        List<byte[]> gobs = split(Pattern.resource("gobs.h263"), false, true);
        byte[] gob = rtp(gobs.get(1));
        Buffer out = new Buffer();
        assertEquals(1, process(d, gob, 0, gob.length, RTP, 1, out));
        byte[] first = rtp(gobs.get(0));
        assertEquals(4, process(d, first, 0, first.length, RTP, 1, out));
        assertEquals(4, process(d, gob, 0, gob.length, RTP, 1, out));
    }

    @Test
    public void rtpPicturesSentWholeComeOutEach() throws Exception {
        JavaDecoder d = open(RTP);
        List<byte[]> pictures = split(Pattern.resource("pictures.h263"), false, false);
        Buffer out = new Buffer();
        for (int t = 0; t < pictures.size(); t++) {
            // the packet lies at an offset, followed by the next picture, which must not be read
            byte[] p = rtp(pictures.get(t));
            byte[] next = pictures.get((t + 1) % pictures.size());
            byte[] data = new byte[3 + p.length + next.length];
            System.arraycopy(p, 0, data, 3, p.length);
            System.arraycopy(next, 0, data, 3 + p.length, next.length);
            assertEquals(0, process(d, data, 3, p.length, RTP, 1000 * (t + 1), out));
            assertEquals(new Dimension(176, 144), size(out));
            assertTrue("frame " + t, Pattern.psnr((int[]) out.getData(), 176, 144, t) > 38);
        }
    }

    @Test
    public void rtpPicturesSentAGobPerPacketComeOutEach() throws Exception {
        JavaDecoder d = open(RTP);
        Buffer out = new Buffer();
        int headers = 0, outputs = 0;
        for (byte[] payload : split(Pattern.resource("gobs.h263"), false, true)) {
            if ((payload[2] & 0xfc) == 0x80)
                headers++;
            byte[] p = rtp(payload);
            if (process(d, p, 0, p.length, RTP, 1000 * headers, out) == 0) {
                assertEquals(headers, ++outputs);
                assertTrue("frame " + outputs,
                        Pattern.psnr((int[]) out.getData(), 176, 144, outputs - 1) > 38);
            }
        }
        assertEquals(6, outputs);
    }

    @Test
    public void rtpSizeComesFromThePictureHeader() throws Exception {
        JavaDecoder d = open(RTP);
        Buffer out = new Buffer();
        byte[] qcif = rtp(split(Pattern.resource("pictures.h263"), false, false).get(0));
        assertEquals(0, process(d, qcif, 0, qcif.length, RTP, 1, out));
        assertEquals(new Dimension(176, 144), size(out));
        byte[] cif = rtp(Pattern.resource("cif.h263"));
        assertEquals(0, process(d, cif, 0, cif.length, RTP, 2, out));
        assertEquals(new Dimension(352, 288), size(out));
        assertEquals(new Dimension(352, 288),
                ((VideoFormat) d.getSupportedOutputFormats(RTP)[0]).getSize());
        assertTrue(Pattern.psnr((int[]) out.getData(), 352, 288, 0) > 30);
    }
}
