/*
 * Tests NativeEncoder by calling setInputFormat, setOutputFormat, open and process in the order
 * JMF uses, with planar YUV 4:2:0 frames built from Pattern. One test decodes the encoder's output
 * with JavaDecoder and checks it against the pattern by PSNR; the others check return codes,
 * key-frame flags, output lengths, the sizes accepted and the shared quality control.
 */
package com.ibm.media.codec.video.mpg4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.PlugIn;
import javax.media.control.QualityControl;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;

import org.junit.Test;

/** NativeEncoder driven as JMF drives it, over the stand-in of jmmpg4enc (stubs/jmmpg4enc). */
public class NativeEncoderTest {
    /**
     * Y plane first, then Cb at w*h and Cr at w*h*5/4, with strides w and w/2; for 176x144 that
     * puts Cb at 25344 and Cr at 31680, in a buffer of 38016 bytes.
     */
    static YUVFormat yuv(int w, int h, float rate) {
        return new YUVFormat(new Dimension(w, h), w * h * 3 / 2, Format.byteArray, rate,
                YUVFormat.YUV_420, w, w / 2, 0, w * h, w * h * 5 / 4);
    }

    /** An open encoder whose output is the first offered format, or out where it is given. */
    static NativeEncoder open(int w, int h, float rate, Format out) throws Exception {
        NativeEncoder e = new NativeEncoder();
        YUVFormat in = yuv(w, h, rate);
        assertNotNull(e.setInputFormat(in));
        Format[] offered = e.getSupportedOutputFormats(in);
        assertNotNull(e.setOutputFormat(out != null ? out : offered[0]));
        e.open();
        return e;
    }

    /**
     * Frame t of the pattern, so the decoded picture can be compared with Pattern.psnr at the same
     * t.
     */
    static int encode(NativeEncoder e, int w, int h, int t, Buffer out) {
        Buffer in = new Buffer();
        byte[] frame = Pattern.i420(w, h, t);
        in.setData(frame);
        in.setLength(frame.length);
        in.setFormat(yuv(w, h, 15f));
        return e.process(in, out);
    }

    static boolean key(Buffer b) {
        return (b.getFlags() & Buffer.FLAG_KEY_FRAME) != 0;
    }

    @Test
    public void encodesFramesThatJavaDecoderDecodes() throws Exception {
        // two encoders at once, of two sizes, each with its own native state
        int[][] sizes = {{176, 144}, {128, 96}};
        // Two encoders of two sizes run frame by frame in turn, so any state mixed between
        // instances would spoil one of the decoded pictures.
        NativeEncoder[] encoders = new NativeEncoder[2];
        JavaDecoder[] decoders = new JavaDecoder[2];
        for (int i = 0; i < 2; i++) {
            encoders[i] = open(sizes[i][0], sizes[i][1], 15f, null);
            decoders[i] = JavaDecoderTest.open(JavaDecoderTest.mp4i(sizes[i][0], sizes[i][1]));
        }
        for (int t = 0; t < 4; t++)
            for (int i = 0; i < 2; i++) {
                int w = sizes[i][0], h = sizes[i][1];
                Buffer coded = new Buffer(), picture = new Buffer();
                assertEquals(PlugIn.BUFFER_PROCESSED_OK, encode(encoders[i], w, h, t, coded));
                assertEquals("MP4I", coded.getFormat().getEncoding());
                byte[] data = (byte[]) coded.getData();
                // Only getLength bytes are decoded, because the output array may be longer than
                // the coded frame.
                assertEquals(0, JavaDecoderTest.process(decoders[i], data, 0, coded.getLength(),
                        JavaDecoderTest.mp4i(w, h), 0, picture));
                assertTrue(w + " frame " + t,
                        Pattern.psnr((int[]) picture.getData(), w, h, t) > 38);
            }
    }

    @Test
    public void flagsKeyFramesByTheIntervalAndAfterAReset() throws Exception {
        NativeEncoder e = open(176, 144, 15f, null);
        // Set after open and before the first frame, so over 7 frames only 0, 3 and 6 come out
        // flagged as key frames.
        e.keyFrameInterval = 3;
        Buffer out = new Buffer();
        for (int t = 0; t < 7; t++) {
            assertEquals(PlugIn.BUFFER_PROCESSED_OK, encode(e, 176, 144, t, out));
            assertEquals("frame " + t, t % 3 == 0, key(out));
        }
        // Frame 7 falls off the interval of 3, so its key flag can come only from the reset.
        e.reset();
        assertEquals(PlugIn.BUFFER_PROCESSED_OK, encode(e, 176, 144, 7, out));
        assertTrue(key(out));
    }

    @Test
    public void skipsFramesFrom30To15AndPassesEomOn() throws Exception {
        // Input at 30 and output at 15 frames a second, so every second frame is dropped: even t
        // returns OUTPUT_BUFFER_NOT_FILLED and odd t is encoded.
        NativeEncoder e = open(176, 144, 30f, new VideoFormat("MP4I", new Dimension(176, 144),
                Format.NOT_SPECIFIED, Format.byteArray, 15f));
        Buffer out = new Buffer();
        for (int t = 0; t < 4; t++)
            assertEquals("frame " + t, t % 2 == 0 ? PlugIn.OUTPUT_BUFFER_NOT_FILLED
                    : PlugIn.BUFFER_PROCESSED_OK, encode(e, 176, 144, t, out));
        // EOM where a frame would be skipped
        Buffer eom = new Buffer();
        eom.setData(new byte[0]);
        eom.setFormat(yuv(176, 144, 30f));
        // Frame 4 would be dropped; the end-of-media buffer must still be passed on with its EOM
        // flag and an OK result.
        eom.setEOM(true);
        out = new Buffer();
        assertEquals(PlugIn.BUFFER_PROCESSED_OK, e.process(eom, out));
        assertTrue(out.isEOM());
    }

    @Test
    public void encodesEveryFrameAtAnyOutputRateOrAGivenMaxLength() throws Exception {
        // The second offered format and one that gives a maximum data length of 50000; both must
        // encode every 15 fps frame to a nonempty buffer.
        Format[] outs = {new NativeEncoder().getSupportedOutputFormats(yuv(176, 144, 15f))[1],
                new VideoFormat("MP4I", new Dimension(176, 144), 50000, Format.byteArray, 15f)};
        for (Format f : outs) {
            NativeEncoder e = open(176, 144, 15f, f);
            Buffer out = new Buffer();
            for (int t = 0; t < 2; t++) {
                assertEquals(f + " frame " + t, PlugIn.BUFFER_PROCESSED_OK, encode(e, 176, 144, t, out));
                assertTrue(f + " frame " + t, out.getLength() > 0);
            }
        }
    }

    @Test
    public void takesOnlySizesOfWholeMacroblocks() {
        NativeEncoder e = new NativeEncoder();
        // Only whole 16x16 macroblocks are accepted: 100 is not a multiple of 16, while 320x240 is
        // 20 by 15 macroblocks and keeps its size in the offered output.
        assertNull(e.setInputFormat(yuv(100, 100, 15f)));
        assertNotNull(e.setInputFormat(yuv(320, 240, 15f)));
        assertEquals(new Dimension(320, 240),
                ((VideoFormat) e.getSupportedOutputFormats(yuv(320, 240, 15f))[0]).getSize());
    }

    @Test
    public void qualityControlIsSharedClampedAndFrozenByTheFirstFrame() throws Exception {
        NativeEncoder e = open(176, 144, 15f, null);
        // One control object answers to both names, and no bit-rate control is offered.
        QualityControl q = (QualityControl) e.getControl("QualityControl");
        assertSame(q, e.getControl("MPEG4QualityControl"));
        assertNull(e.getControl("BitRateControl"));
        assertEquals(23 / 30f, q.getPreferredQuality(), 1e-6);
        // setQuality clamps to the range 0 to 1 and returns the value kept; once a frame has been
        // encoded it no longer changes, and quality 0 stays mapped to quantizer 31.
        assertEquals(1f, q.setQuality(1.5f), 0);
        assertEquals(0f, q.setQuality(-1f), 0);
        encode(e, 176, 144, 0, new Buffer());
        assertEquals(0f, q.setQuality(0.5f), 0);
        assertEquals(31, e.quantizer);
    }

    @Test
    public void higherQualityGivesLargerFrames() throws Exception {
        int[] lengths = new int[2];
        // Each run uses a fresh encoder so the quality can still be set, 0 then 1, before the
        // first frame.
        for (int i = 0; i < 2; i++) {
            NativeEncoder e = open(176, 144, 15f, null);
            ((QualityControl) e.getControl("QualityControl")).setQuality(i);
            Buffer out = new Buffer();
            encode(e, 176, 144, 0, out);
            lengths[i] = out.getLength();
        }
        assertTrue(lengths[0] + " < " + lengths[1], lengths[0] < lengths[1]);
        assertFalse(lengths[0] <= 0);
    }
}
