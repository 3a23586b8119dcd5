package com.linecorp.apng;

// SKELETON
public interface AnimationCallback {
    void onFrame(ApngDrawable drawable, int index);
}
