package com.ibm.media.codec.video.mpg4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The start, through JMF's Processor (it needs an X display). i420.avi holds 3 Pattern frames of
 * 32x32: ffmpeg -f rawvideo -pix_fmt yuv420p -s 32x32 -r 15 -i pattern.yuv -c:v rawvideo
 * -pix_fmt yuv420p -vtag I420 i420.avi
 */
public class TranscodeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The frames of an AVI file: the data of the chunks in its movi list that have the length. */
    static List<byte[]> frames(byte[] avi, int length) {
        List<byte[]> frames = new ArrayList<byte[]>();
        int i = new String(avi, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("movi") + 4;
        while (i + 8 <= avi.length) {
            int size = (avi[i + 4] & 0xff) | (avi[i + 5] & 0xff) << 8 | (avi[i + 6] & 0xff) << 16
                    | (avi[i + 7] & 0xff) << 24;
            if (size == length)
                frames.add(java.util.Arrays.copyOfRange(avi, i + 8, i + 8 + size));
            i += 8 + size + (size & 1);
        }
        return frames;
    }

    @Test
    public void transcodesI420ToMp4iAndBackToRgb() throws Exception {
        Transcode.register(new JavaDecoder());
        Transcode.register(new NativeEncoder());
        File in = folder.newFile("i420.avi"), mp4i = folder.newFile("mp4i.avi"),
                rgb = folder.newFile("rgb.avi");
        Files.write(in.toPath(), Pattern.resource("i420.avi"));

        new Transcode().run(in.getPath(), mp4i.getPath());
        byte[] coded = Files.readAllBytes(mp4i.toPath());
        assertTrue(new String(coded, "ISO-8859-1").contains("MP4I"));
        new Transcode().run(mp4i.getPath(), rgb.getPath());

        List<byte[]> frames = frames(Files.readAllBytes(rgb.toPath()), 32 * 32 * 3);
        assertEquals(3, frames.size());
        for (int t = 0; t < 3; t++) {
            // bottom-up rows of blue, green, red
            byte[] f = frames.get(t);
            int[] pixels = new int[32 * 32];
            for (int y = 0; y < 32; y++)
                for (int x = 0; x < 32; x++) {
                    int p = ((31 - y) * 32 + x) * 3;
                    pixels[y * 32 + x] = (f[p + 2] & 0xff) | (f[p + 1] & 0xff) << 8
                            | (f[p] & 0xff) << 16;
                }
            assertTrue("frame " + t, Pattern.psnr(pixels, 32, 32, t) > 30);
        }
    }
}
