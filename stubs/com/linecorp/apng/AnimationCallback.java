/*
 * Stand-in for the outside library com.linecorp.apng (not served in this form): the per-frame
 * callback of ApngDrawable, written from its caller ApngManager.
 */
package com.linecorp.apng;

public interface AnimationCallback {
    /** Called each time the drawable moves on to the frame at index. */
    void onFrame(ApngDrawable drawable, int index);
}
