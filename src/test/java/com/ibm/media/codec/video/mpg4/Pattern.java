package com.ibm.media.codec.video.mpg4;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The picture of every test: a checker of 16-pixel squares over a diagonal ramp, moving 2 pixels a
 * frame to the left except in the last macroblock row, with ramps in Cb and Cr. The streams under
 * src/test/resources were encoded by Debian's ffmpeg from the frames that main writes:
 * java Pattern W H N file.yuv, then ffmpeg -f rawvideo -pix_fmt yuv420p -s WxH -r 15 -i file.yuv ...
 */
final class Pattern {
    static int luma(int x, int y, int t, int w, int h) {
        int move = y < h - 16 ? 2 * t : 0;
        return 40 + ((((x + move) >> 4) + (y >> 4)) & 1) * 120 + (x + y) * 60 / (w + h);
    }

    /** Frame t as packed I420. */
    static byte[] i420(int w, int h, int t) {
        byte[] f = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                f[y * w + x] = (byte) luma(x, y, t, w, h);
        for (int y = 0; y < h / 2; y++)
            for (int x = 0; x < w / 2; x++) {
                f[w * h + y * w / 2 + x] = (byte) (96 + x * 128 / w);
                f[w * h * 5 / 4 + y * w / 2 + x] = (byte) (96 + y * 128 / h);
            }
        return f;
    }

    /** PSNR of the BT.601 luma of 32-bit RGB pixels (red in the low byte) against frame t. */
    static double psnr(int[] rgb, int w, int h, int t) {
        double sum = 0;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int c = rgb[y * w + x];
                double e = 16 + 0.257 * (c & 0xff) + 0.504 * (c >> 8 & 0xff)
                        + 0.098 * (c >> 16 & 0xff) - luma(x, y, t, w, h);
                sum += e * e;
            }
        return 10 * Math.log10(255.0 * 255 * w * h / Math.max(sum, 1e-9));
    }

    static byte[] resource(String name) throws IOException {
        try (InputStream in = Pattern.class.getResourceAsStream(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; )
                out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    public static void main(String[] args) throws IOException {
        int w = Integer.parseInt(args[0]), h = Integer.parseInt(args[1]);
        try (FileOutputStream out = new FileOutputStream(args[3])) {
            for (int t = 0; t < Integer.parseInt(args[2]); t++)
                out.write(i420(w, h, t));
        }
    }
}
