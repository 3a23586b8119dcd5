/*
 * Stand-in for the outside library com.linecorp.apng (not served in this form), written from its
 * caller ApngManager. It has the app's APNG reader decode and composite the frames, and plays them
 * with their delays through scheduleSelf.
 */
package com.linecorp.apng;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import jp.ralvinia.purenista.apngassembler.Apng;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the whole stream into memory, has Apng.read decode it, and turns each frame into an ARGB
 * bitmap of the decoded size. Each frame's delay is packed as a 16-bit numerator over a 16-bit
 * denominator in seconds; it becomes milliseconds with a denominator of 0 read as 100 and a floor
 * of 10 ms, so 1/30 gives 33 ms. start and seekTo schedule advance, which moves on one frame and
 * tells the frame callbacks. After the last frame it counts a loop, or ends and calls
 * onAnimationEnd once loopCount is reached. loopCount starts at 0, so playback is endless unless
 * setLoopCount is called, whatever the file's acTL chunk says.
 */
public class ApngDrawable extends Drawable implements Animatable2Compat {
    private static final byte[] SIGNATURE = {(byte) 137, 'P', 'N', 'G', '\r', '\n', 26, '\n'};

    /** True when the stream is a PNG whose acTL chunk comes before its image data. */
    public static boolean isApng(InputStream in) {
        try {
            DataInputStream data = new DataInputStream(in);
            byte[] head = new byte[8];
            data.readFully(head);
            if (!Arrays.equals(head, SIGNATURE)) return false;
            while (true) {
                int length = data.readInt();
                byte[] type = new byte[4];
                data.readFully(type);
                String name = new String(type, StandardCharsets.US_ASCII);
                if (name.equals("acTL")) return true;
                if (name.equals("IDAT") || name.equals("IEND")) return false;
                data.readFully(new byte[length + 4]);
            }
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isApngFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return isApng(in);
        } catch (IOException e) {
            return false;
        }
    }

    public static ApngDrawable fromFile(String path, Integer width, Integer height) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return new ApngDrawable(in, width, height);
        }
    }

    public static ApngDrawable fromAsset(AssetManager assets, String name, Integer width, Integer height) throws IOException {
        try (InputStream in = assets.open(name)) {
            return new ApngDrawable(in, width, height);
        }
    }

    private final Bitmap[] frames;
    private final int[] delays;
    private final int width, height;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final List<Animatable2Compat.AnimationCallback> animationCallbacks = new ArrayList<>();
    private final List<com.linecorp.apng.AnimationCallback> frameCallbacks = new ArrayList<>();
    private final Runnable advance = this::advance;
    private float density = 1f;
    private int loopCount;
    private int imageViewId;
    private long loop;
    private int frameIndex;
    private boolean running;

    private ApngDrawable(InputStream in, Integer width, Integer height) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) all.write(buffer, 0, n);
        // The frames are decoded and composited by the app's own APNG reader.
        Apng apng = Apng.read(all.toByteArray());
        this.width = width != null ? width : apng.width;
        this.height = height != null ? height : apng.height;
        frames = new Bitmap[apng.frames.size()];
        delays = new int[frames.length];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = Bitmap.createBitmap(apng.width, apng.height, Bitmap.Config.ARGB_8888);
            frames[i].setPixels(apng.frames.get(i), 0, apng.width, 0, 0, apng.width, apng.height);
            int num = apng.delays.get(i) >>> 16, den = apng.delays.get(i) & 0xffff;
            delays[i] = Math.max(10, num * 1000 / (den == 0 ? 100 : den));
        }
    }

    /** Plays left before the animation ends; 0 plays for ever. */
    public int getLoopCount() { return loopCount; }
    public void setLoopCount(int loopCount) { this.loopCount = loopCount; }
    public int getImageViewId() { return imageViewId; }
    public void setImageViewId(int id) { imageViewId = id; }
    public int getFrameCount() { return frames.length; }

    public int getByteSize() {
        int size = 0;
        for (Bitmap frame : frames) size += frame.getByteCount();
        return size;
    }

    /** The image's pixels count as mdpi pixels, scaled to the display's density. */
    public void setDisplayMetrics(DisplayMetrics metrics) {
        density = metrics.density;
        invalidateSelf();
    }

    @Override public int getIntrinsicWidth() { return Math.round(width * density); }
    @Override public int getIntrinsicHeight() { return Math.round(height * density); }

    public void addFrameCallback(com.linecorp.apng.AnimationCallback callback) { frameCallbacks.add(callback); }
    public void addAnimationCallback(Animatable2Compat.AnimationCallback callback) { registerAnimationCallback(callback); }
    @Override public void registerAnimationCallback(Animatable2Compat.AnimationCallback callback) { animationCallbacks.add(callback); }
    @Override public boolean unregisterAnimationCallback(Animatable2Compat.AnimationCallback callback) { return animationCallbacks.remove(callback); }
    @Override public void clearAnimationCallbacks() { animationCallbacks.clear(); }

    /** Shows frameIndex of the given loop; a running animation goes on from there. */
    public void seekTo(long loop, int frameIndex) {
        this.loop = loop;
        this.frameIndex = frameIndex;
        invalidateSelf();
        if (running) {
            unscheduleSelf(advance);
            scheduleSelf(advance, SystemClock.uptimeMillis() + delays[frameIndex]);
        }
    }

    /** Plays on from the frame shown, or from the start once all loops have played. */
    @Override
    public void start() {
        if (running) return;
        if (loopCount > 0 && loop >= loopCount) seekTo(0, 0);
        running = true;
        for (Animatable2Compat.AnimationCallback callback : new ArrayList<>(animationCallbacks)) callback.onAnimationStart(this);
        scheduleSelf(advance, SystemClock.uptimeMillis() + delays[frameIndex]);
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(advance);
    }

    @Override public boolean isRunning() { return running; }

    private void advance() {
        if (!running) return;
        if (frameIndex + 1 < frames.length) {
            frameIndex++;
        } else if (loopCount > 0 && ++loop >= loopCount) {
            running = false;
            for (Animatable2Compat.AnimationCallback callback : new ArrayList<>(animationCallbacks)) callback.onAnimationEnd(this);
            return;
        } else {
            frameIndex = 0;
        }
        invalidateSelf();
        for (com.linecorp.apng.AnimationCallback callback : new ArrayList<>(frameCallbacks)) callback.onFrame(this, frameIndex);
        scheduleSelf(advance, SystemClock.uptimeMillis() + delays[frameIndex]);
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap frame = frames[frameIndex];
        Rect bounds = getBounds();
        if (bounds.width() == frame.getWidth() && bounds.height() == frame.getHeight()) {
            canvas.drawBitmap(frame, bounds.left, bounds.top, paint);
        } else {
            canvas.drawBitmap(frame, null, bounds, paint);
        }
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
