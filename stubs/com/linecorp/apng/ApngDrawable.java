package com.linecorp.apng;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import java.io.InputStream;

// SKELETON
public class ApngDrawable extends Drawable implements Animatable2Compat {
    public static boolean isApngFile(String path) { return false; }
    public static boolean isApng(InputStream in) { return false; }
    public static ApngDrawable fromFile(String path, Integer width, Integer height) { return new ApngDrawable(); }
    public static ApngDrawable fromAsset(AssetManager assets, String name, Integer width, Integer height) { return new ApngDrawable(); }
    private int loopCount = 1;
    private int imageViewId;
    public int getLoopCount() { return loopCount; }
    public void setLoopCount(int loopCount) { this.loopCount = loopCount; }
    public int getImageViewId() { return imageViewId; }
    public void setImageViewId(int id) { imageViewId = id; }
    public int getByteSize() { return 0; }
    public int getFrameCount() { return 1; }
    public void setDisplayMetrics(DisplayMetrics metrics) { }
    public void addFrameCallback(AnimationCallback callback) { }
    public void seekTo(long loop, int frameIndex) { }
    @Override public void registerAnimationCallback(Animatable2Compat.AnimationCallback callback) { }
    @Override public boolean unregisterAnimationCallback(Animatable2Compat.AnimationCallback callback) { return false; }
    @Override public void clearAnimationCallbacks() { }
    public void addAnimationCallback(Animatable2Compat.AnimationCallback callback) { }
    @Override public void start() { }
    @Override public void stop() { }
    @Override public boolean isRunning() { return false; }
    @Override public void draw(Canvas canvas) { }
    @Override public void setAlpha(int alpha) { }
    @Override public void setColorFilter(ColorFilter colorFilter) { }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
