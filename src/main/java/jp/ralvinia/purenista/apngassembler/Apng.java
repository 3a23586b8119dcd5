/*
 * A PNG or APNG held as whole-canvas ARGB frames with their delays. read parses the chunks itself
 * (acTL, fcTL, IDAT, fdAT with their dispose and blend ops), decodes each frame's image data as a
 * small standalone PNG through BitmapFactory and composes it on the canvas; write compresses each
 * frame with Bitmap.compress and joins their image data into one looping APNG.
 */
package jp.ralvinia.purenista.apngassembler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

public class Apng {

    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    /** The delay of a still image: 1/10 s. */
    static final int STILL_DELAY = 1 << 16 | 10;

    public final int width;
    public final int height;
    /** Each frame as width * height ARGB pixels (not premultiplied). */
    public final List<int[]> frames = new ArrayList<>();
    /** Each frame's delay as its fcTL holds it: delay_num << 16 | delay_den (seconds = num / den). */
    public final List<Integer> delays = new ArrayList<>();
    /** What the next frame is drawn on: the last frame after its dispose op. */
    private int[] canvas;

    public Apng(int width, int height) {
        this.width = width;
        this.height = height;
        canvas = new int[width * height];
    }

    /** Reads a file: an APNG gives all its frames, any other image its single frame. */
    public static Apng read(File file) throws IOException {
        return read(Files.readAllBytes(file.toPath()));
    }

    /** Reads an image's bytes, as read(File) does. */
    public static Apng read(byte[] data) throws IOException {
        boolean png = data.length > 8 && Arrays.equals(Arrays.copyOf(data, 8), SIGNATURE);
        Apng apng = null;
        byte[] ihdr = null;
        ByteArrayOutputStream shared = new ByteArrayOutputStream(); // PLTE, tRNS, ...: chunks every frame needs
        ByteBuffer fctl = null;
        ByteArrayOutputStream frameData = null; // only set from the first fcTL on: a default image before it is no frame
        boolean animated = false, idatSeen = false;
        for (int pos = 8; png && pos + 12 <= data.length; ) {
            int length = ByteBuffer.wrap(data, pos, 4).getInt();
            String type = new String(data, pos + 4, 4, StandardCharsets.US_ASCII);
            int start = pos + 8;
            pos = start + length + 4;
            if (type.equals("IHDR")) {
                ihdr = Arrays.copyOfRange(data, start, start + length);
                apng = new Apng(ByteBuffer.wrap(ihdr).getInt(0), ByteBuffer.wrap(ihdr).getInt(4));
            } else if (type.equals("acTL")) {
                animated = true;
            } else if (type.equals("fcTL")) {
                if (frameData != null) apng.addFrame(fctl, ihdr, shared, frameData);
                fctl = ByteBuffer.wrap(Arrays.copyOfRange(data, start, start + length));
                frameData = new ByteArrayOutputStream();
            } else if (type.equals("IDAT")) {
                idatSeen = true;
                if (frameData != null) frameData.write(data, start, length);
            } else if (type.equals("fdAT")) {
                frameData.write(data, start + 4, length - 4); // after its sequence number
            } else if (type.equals("IEND")) {
                break;
            } else if (!idatSeen) {
                shared.write(data, start - 8, length + 12);
            }
        }
        if (!animated) {
            Bitmap bitmap = decode(data);
            apng = new Apng(bitmap.getWidth(), bitmap.getHeight());
            apng.frames.add(pixels(bitmap));
            apng.delays.add(STILL_DELAY);
        } else if (frameData != null) {
            apng.addFrame(fctl, ihdr, shared, frameData);
        }
        return apng;
    }

    /** Decodes one frame, draws it on the canvas by its blend op, keeps the result, then applies its dispose op. */
    private void addFrame(ByteBuffer fctl, byte[] ihdr, ByteArrayOutputStream shared, ByteArrayOutputStream frameData) throws IOException {
        int w = fctl.getInt(4), h = fctl.getInt(8), x = fctl.getInt(12), y = fctl.getInt(16);
        int dispose = fctl.get(24), blend = fctl.get(25);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(SIGNATURE);
        writeChunk(png, "IHDR", ByteBuffer.wrap(ihdr.clone()).putInt(0, w).putInt(4, h).array());
        shared.writeTo(png);
        writeChunk(png, "IDAT", frameData.toByteArray());
        writeChunk(png, "IEND", new byte[0]);
        int[] pixels = pixels(decode(png.toByteArray()));
        int[] before = canvas.clone();
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int i = (y + row) * width + x + col;
                canvas[i] = blend == 0 ? pixels[row * w + col] : over(pixels[row * w + col], canvas[i]); // 0: APNG_BLEND_OP_SOURCE
            }
        }
        frames.add(canvas.clone());
        delays.add(fctl.getInt(20));
        if (dispose == 2) { // APNG_DISPOSE_OP_PREVIOUS (on the first frame, before is cleared: the same as BACKGROUND)
            canvas = before;
        } else if (dispose == 1) { // APNG_DISPOSE_OP_BACKGROUND
            for (int row = 0; row < h; row++) Arrays.fill(canvas, (y + row) * width + x, (y + row) * width + x + w, 0);
        }
    }

    /** Writes the frames as an APNG that loops forever; each frame covers the whole canvas. */
    public void write(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(SIGNATURE);
        int sequence = 0;
        for (int f = 0; f < frames.size(); f++) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(frames.get(f), 0, width, 0, 0, width, height);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)) throw new IOException("can not encode frame " + f);
            byte[] data = png.toByteArray();
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            for (int pos = 8; pos + 12 <= data.length; ) {
                int length = ByteBuffer.wrap(data, pos, 4).getInt();
                String type = new String(data, pos + 4, 4, StandardCharsets.US_ASCII);
                if (type.equals("IDAT")) {
                    idat.write(data, pos + 8, length);
                } else if (f == 0 && idat.size() == 0 && !type.equals("IEND")) { // IHDR and the chunks before the image data
                    out.write(data, pos, length + 12);
                    if (type.equals("IHDR")) writeChunk(out, "acTL", ByteBuffer.allocate(8).putInt(frames.size()).putInt(0).array());
                }
                pos += length + 12;
            }
            writeChunk(out, "fcTL", ByteBuffer.allocate(26).putInt(sequence++).putInt(width).putInt(height)
                    .putInt(0).putInt(0).putInt(delays.get(f)).put((byte) 0).put((byte) 0).array());
            if (f == 0) writeChunk(out, "IDAT", idat.toByteArray());
            else writeChunk(out, "fdAT", ByteBuffer.allocate(4 + idat.size()).putInt(sequence++).put(idat.toByteArray()).array());
        }
        writeChunk(out, "IEND", new byte[0]);
        try (OutputStream stream = new FileOutputStream(file)) {
            out.writeTo(stream);
        }
    }

    /** Source-over blending of two ARGB pixels that are not premultiplied. */
    static int over(int src, int dst) {
        int sa = src >>> 24;
        if (sa == 255) return src;
        if (sa == 0) return dst;
        int kept = (dst >>> 24) * (255 - sa) / 255, a = sa + kept;
        int color = a << 24;
        for (int shift = 0; shift < 24; shift += 8) {
            color |= ((((src >> shift) & 255) * sa + ((dst >> shift) & 255) * kept + a / 2) / a) << shift;
        }
        return color;
    }

    private static Bitmap decode(byte[] png) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        if (bitmap == null) throw new IOException("can not decode");
        return bitmap;
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] body) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        out.write(ByteBuffer.allocate(body.length + 12).putInt(body.length).put(name).put(body).putInt((int) crc.getValue()).array(), 0, body.length + 12);
    }
}
