/*
 * Backs a React Native image component that shows PNG and APNG images in an ImageView and reports
 * playback to JavaScript through direct events. Each prop setter from JS hands off to a matching
 * *DidChange method. The source prop builds an ApngDrawable from a file path or an app asset, sets
 * its loop count and starts it, while autoLoop, toggleStart and dispFrame change whichever
 * drawable the view holds at that moment. Events go out through mContext, so createViewInstance
 * must have run before any event is sent. One shared callback object gets end-of-animation notices
 * from every drawable and finds the target view through the id stored on that drawable.
 */
package jp.ralvinia.purenista

import android.content.res.AssetManager
import android.graphics.drawable.Drawable
import android.util.Log
import android.widget.ImageView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import com.facebook.react.bridge.Arguments
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.linecorp.apng.AnimationCallback
import com.linecorp.apng.ApngDrawable

/**
 * One manager instance serves every view of this component, so its fields are shared by all those
 * views rather than kept per view.
 */
class ApngManager : SimpleViewManager<ImageView>() {
  /**
   * Upper bound on dispFrame: only indexes 0 to 29 are acted on.
   */
  private val MAX_FRAMES = 30
  /**
   * Sent as frameCounts in the onLoaded event of a still image, which has one frame.
   */
  private var totalFramecount = 1
  /**
   * Loop count given to a drawable when looping is asked for; otherwise the drawable gets 1.
   */
  private val MAX_LOOP_COUNT = 200000000
  private lateinit var mContext: ThemedReactContext
  /**
   * Last autoLoop value from JS. It is read whenever a new source loads, so it applies to the next
   * load as well as to the drawable shown now.
   */
  private var mAutoLoop = false

  override fun getName(): String {
    return REACT_CLASS
  }

  /**
   * Maps each native event name to the JS prop that receives it, so receiveEvent calls with these
   * names reach onLoaded, onError and the other handlers.
   */
  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
    super.getExportedCustomDirectEventTypeConstants()
    val map = mutableMapOf<String, Any>()
    map["onLoaded"] = MapBuilder.of("registrationName", "onLoaded")
    map["onError"] = MapBuilder.of("registrationName", "onError")
    map["onAnimationDidFinish"] = MapBuilder.of("registrationName", "onAnimationDidFinish")
    map["onUpdateDidFinish"] = MapBuilder.of("registrationName", "onUpdateDidFinish")
    return map
  }

  @ReactProp(name = "autoLoop")
  fun setAutoLoop(imageView: ImageView, autoLoop: Boolean) {
    Log.d("ApngManager", "setAutoLoop : $autoLoop")
    mAutoLoop = autoLoop
    autoLoopDidChange(imageView, autoLoop)
  }

  @ReactProp(name = "sizeFixedType")
  fun setSizeFixedType(imageView: ImageView, sizeFixedType: Boolean) {
    Log.d("ApngManager", "setSizeFixedType : $sizeFixedType")
  }

  @ReactProp(name = "toggleStart")
  fun setToggleStart(imageView: ImageView, toggleStart: Boolean) {
    Log.d("ApngManager", "setToggleStart : $toggleStart")
    toggleStartDidChange(imageView, toggleStart)
  }

  @ReactProp(name = "dispFrame")
  fun setDispFrame(imageView: ImageView, dispFrame: Int) {
    Log.d("ApngManager", "setDispFrame : $dispFrame")
    displayFrameDidChange(imageView, dispFrame)
  }

  @ReactProp(name = "checkApng")
  fun setCheckApng(imageView: ImageView, checkApng: Boolean) {
    Log.d("ApngManager", "setCheckApng : $checkApng")
    checkApngDidChange(imageView, checkApng)
  }

  /**
   * An empty string is ignored further on, so clearing or removing the prop (null) leaves the
   * current image in place.
   */
  @ReactProp(name = "source")
  fun setSource(imageView: ImageView, source: String?) {
    Log.d("ApngManager", "setSource : $source")
    sourceDidChange(imageView, source ?: "")
  }

  /**
   * Stores the context for later event dispatch. Each new view replaces it, so all views send
   * events through the most recently given context.
   */
  override fun createViewInstance(reactContext: ThemedReactContext): ImageView {
    Log.d("ApngManager", "createViewInstance!!")
    mContext = reactContext
    val imageView = ImageView(reactContext.currentActivity)
    imageView.scaleType = ImageView.ScaleType.FIT_CENTER
    imageView.adjustViewBounds = true
    System.gc()
    return imageView
  }

  private fun sourceDidChange(imageView: ImageView, source: String) {
    Log.d("ApngManager", "sourceDidChange : call - source: " + source)
    if (source == "") {
      return
    }
    Log.d("ApngManager", " this.mAutoLoop: " + this.mAutoLoop)
    // Starts from the shared autoLoop flag; an APNG already in the view overrides it below.
    var orMaxLoopFlg = this.mAutoLoop
    // An APNG already shown keeps looping if it was set to loop more than once
    if ((imageView.drawable as? ApngDrawable) != null) {
      orMaxLoopFlg = (imageView.drawable as ApngDrawable).loopCount > 1
    }

    // Drops the old drawable before decoding the new one, so the view no longer references it
    // during the load.
    imageView.setImageDrawable(null) // Free just in case :)
    System.gc()

    try {
      playApng(source, mContext, imageView, mContext.resources.assets, orMaxLoopFlg)
    } catch (e: Exception) {
      // A source that can't be opened or decoded leaves the view empty.
    }
    // If nothing was decoded, onError is sent instead of onLoaded.
    if (imageView.drawable == null) {
      error(imageView)
      return
    }
    loaded(imageView)

  }

  private fun updateLayout(imageView: ImageView) {
    val drawable = imageView.drawable
    val drawableWidth = drawable.intrinsicWidth
    val drawableHeight = drawable.intrinsicHeight
    val imageRatio = drawableHeight / drawableWidth
    var newWidth: Int
    var newHeight: Int

    if (imageView.height / imageView.width > imageRatio) {
      newWidth = imageView.height * drawableWidth / drawableHeight
      newHeight = imageView.height
    } else {
      newWidth = imageView.width
      newHeight = imageView.height * drawableHeight / drawableWidth
    }

    val x = (imageView.width - newWidth) / 2
    val y = (imageView.height - newHeight) / 2

    imageView.layout(x, y, newWidth, newHeight)
  }

  /**
   * Picks filesystem or asset loading from the shape of source. It then either builds an
   * ApngDrawable with loop count, display metrics and callbacks, or falls back to a plain Drawable
   * for a still image, which gets no callbacks and is never started. scale_x and scale_y go
   * straight to the decoder and are null from the only caller here.
   */
  private fun playApng(
    source: String,
    reactContext: ThemedReactContext,
    imageView: ImageView,
    manager: AssetManager,
    orMaxLoopFlg: Boolean = true,
    scale_x: Int? = null,
    scale_y: Int? = null
  ) {
    Log.w("ApngManager", "playApng call - source:" + source)
    val isFileUri = source.indexOf("file://")
    val isAbsPath = source.indexOf("/data/user/0")
    val isAbsPath2 = source.matches(".*/mnt/expand/.*/user/0.*".toRegex())
    if (isFileUri != -1 && (isAbsPath != -1 || isAbsPath2)) {
      val fileName = source.replace("file:///", "").replace("/data/user/0", "")

      if (ApngDrawable.isApngFile(fileName)) {
        Log.d(
          "ApngManager",
          "image load from file - source:" + source + ", imageView.id:" + imageView.id
        )

        val apng = ApngDrawable.fromFile(fileName, scale_x, scale_y)
        // A loop count of 1 plays once and ends, which fires onAnimationEnd and so the
        // onAnimationDidFinish event.
        if (orMaxLoopFlg) {
          apng.setLoopCount(MAX_LOOP_COUNT)
        } else {
          apng.setLoopCount(1)
        }
        val dm = reactContext.resources.displayMetrics
        apng.setDisplayMetrics(dm)
        // The same object is registered for both end notices and per-frame notices.
        apng.addAnimationCallback(animationCallback)
        apng.addFrameCallback(animationCallback)
        // Records the owning view on the drawable so the shared callback can address its event to
        // that view.
        apng.imageViewId = imageView.id
        imageView.setImageDrawable(apng)
        startAnimation(imageView)
        Log.d("ApngManager", "size: " + apng.byteSize.toString() + " byte")
      } else {
        Log.d(
          "ApngManager", "image load from file - source:" + source + ", imageView.id:" + imageView.id

        )
        Log.d("ApngManager", "not apng $source -  no more Loop-play!")
        imageView.setImageDrawable(Drawable.createFromPath(fileName))
      }
    } else {
      Log.d("ApngManager", "image load from asset - source:" + source + ", imageView.id:" + imageView.id)
      // Opens the asset once only to check its header, closing it through use, then decodes from a
      // fresh open below.
      val isApng = manager.open(source).buffered().use {
        ApngDrawable.isApng(it) //check if asset is APNG
      }
      if (isApng) {
        val apng = ApngDrawable.fromAsset(manager, source, scale_x, scale_y)
        if (orMaxLoopFlg) {
          apng.setLoopCount(MAX_LOOP_COUNT)
        } else {
          apng.setLoopCount(1)
        }
        val dm = reactContext.resources.displayMetrics
        apng.setDisplayMetrics(dm)
        apng.addAnimationCallback(animationCallback)
        apng.addFrameCallback(animationCallback)
        apng.imageViewId = imageView.id
        imageView.setImageDrawable(apng)
        startAnimation(imageView)
        Log.d("ApngManager", "size: " + apng.byteSize.toString() + " byte")
      } else {
        Log.d("ApngManager", "not apng $source -  no more Loop-play!")
        imageView.setImageDrawable(manager.open(source).use { Drawable.createFromStream(it, null) })
      }
    }

    // Set again after every load so the image is fitted and centred whichever branch ran.
    imageView.scaleType = ImageView.ScaleType.FIT_CENTER
    imageView.adjustViewBounds = true
  }

  /**
   * Only affects an APNG already shown; a null or non-APNG drawable is left untouched.
   */
  private fun autoLoopDidChange(imageView: ImageView, autoLoop: Boolean) {
    val apng = imageView.drawable as? ApngDrawable
    if (autoLoop) {
      apng?.setLoopCount(MAX_LOOP_COUNT)
    } else {
      apng?.setLoopCount(1)
    }
  }

  /**
   * True plays and false stops; a plain image has nothing to start or stop.
   */
  private fun toggleStartDidChange(imageView: ImageView, toggleStart: Boolean) {
    Log.d(
      "ApngManager",
      "toggleStartDidChange : call - toggleStart: " + toggleStart + ", imageView.id: " + imageView.id
    )
    if (toggleStart) {
      startAnimation(imageView)
    } else {
      stopAnimation(imageView)
    }
  }

  /**
   * Seeks the current APNG to a requested frame and answers with onUpdateDidFinish. No event is
   * sent when dispFrame is out of range or the view is empty.
   */
  private fun displayFrameDidChange(imageView: ImageView, dispFrame: Int) {
    // Example: a dispFrame of 30 or -1 returns here with no event.
    if (dispFrame < 0 || dispFrame >= MAX_FRAMES) {
      return
    }

    val apng = imageView.drawable as? ApngDrawable
    Log.d("ApngManager", "displayFrameDidChange frameCount : " + apng?.frameCount)
    if (apng != null) {
      // A single-frame APNG has nothing to seek, so it reports frame 0 of 1.
      if (apng.frameCount == 1) {
        this.updateDidFinish(imageView, 0, apng.frameCount)
        return
      }
      // Wraps the request into the drawable's frame range: dispFrame 12 on a 5-frame APNG seeks to
      // frame 2 and reports 2 of 5.
      val currentFrame = dispFrame % apng.frameCount
      if (currentFrame < 0 || currentFrame >= apng.frameCount) {
        this.updateDidFinish(imageView, 0, apng.frameCount)
        return
      }

      seekToFrame(currentFrame, imageView)
      this.updateDidFinish(imageView, currentFrame, apng.frameCount)
    } else {
      // A non-APNG image reports frame 0 of 1 so JS still receives an answer.
      if ((imageView.drawable as? ApngDrawable) == null && imageView.drawable != null) {
        this.updateDidFinish(imageView, 0, 1)
      }
    }
  }

  /**
   * Lets JS ask again for onLoaded on an image already shown; false does nothing.
   */
  private fun checkApngDidChange(imageView: ImageView, checkApng: Boolean) {
    Log.d(
      "ApngManager", "checkApngDidChange : call - checkApng: " + checkApng + ", imageView.id: " + imageView.id
    )
    if (checkApng) {
      if (imageView.drawable != null) {
        loaded(imageView)
      }

    }
  }

  /**
   * Moves playback to frameIndex. The onAnimationDidFinish branch only runs for a drawable set to
   * play once.
   */
  private fun seekToFrame(frameIndex: Int, imageView: ImageView) {
    Log.d("ApngManager", "seekToFrame : call - frameIndex: $frameIndex")
    val apng = imageView.drawable as? ApngDrawable
    apng?.seekTo(0, frameIndex)
    if (apng != null && (apng.loopCount) == 1) {
      if (frameIndex == apng.frameCount) {
        Log.d("ApngManager", "seekToFrame : call - animationDidFinish")
        animationDidFinish(imageView)
        Log.d("ApngManager", "seekToFrame : done - animationDidFinish")
      }
    }

  }

  private fun stopAnimation(imageView: ImageView) {

    val apng = imageView.drawable as? ApngDrawable
    if (apng != null) {
      apng.stop()
    }
    Log.d("ApngManager", "stopAnimation - imageView.id:" + imageView.id)
  }

  private fun startAnimation(imageView: ImageView) {

    val apng = imageView.drawable as? ApngDrawable
    if (apng != null) {
      apng.start()
    }
    Log.d("ApngManager", "startAnimation - imageView.id:" + imageView.id)
  }

  /**
   * Joins the AndroidX animation callback and the APNG frame callback into one type, so a single
   * object can be passed to both registration calls.
   */
  private abstract class AnimationCallbackBase : Animatable2Compat.AnimationCallback(), AnimationCallback

  private val animationCallback: AnimationCallbackBase = object : AnimationCallbackBase() {
    override fun onFrame(drawable: ApngDrawable, index: Int) {

      if (drawable.loopCount > 0) {

      } else {

      }
    }

    override fun onAnimationStart(drawable: Drawable?) {
      Log.d("ApngManager", "Animation start")
    }

    // Fires when a drawable finishes its loops. The event is routed by the drawable's stored
    // imageViewId, so this shared callback needs no view reference.
    override fun onAnimationEnd(drawable: Drawable?) {
      Log.d("ApngManager", "Animation end")
      if (drawable != null) {
        Log.d(
          "ApngManager", "onAnimationEnd - imageViewID: " + (drawable as? ApngDrawable)?.imageViewId
        )
        val apng = drawable as? ApngDrawable
        if (apng != null) {
          animationDidFinish(apng.imageViewId)
        }
      }
    }
  }

  private fun animationDidFinish(imageView: ImageView) {
    Log.d(
      "ApngManager", "animationDidFinish : call - frameCounts: " + (imageView.drawable as? ApngDrawable)?.frameCount
    )
    val event = Arguments.createMap()
    mContext.getJSModule(RCTEventEmitter::class.java)
      .receiveEvent(imageView.id, "onAnimationDidFinish", event)
    Log.d("ApngManager", "animationDidFinish : done, imageView.id: " + imageView.id)

  }

  /**
   * The payload carries the frame actually shown and the frame count used, so JS can compare them
   * with what it asked for.
   */
  private fun updateDidFinish(imageView: ImageView, currentFrame: Int, frameCounts: Int) {
    Log.d(
      "ApngManager", "updateDidFinish : call - frameCounts: " + (imageView.drawable as? ApngDrawable)?.frameCount
    )
    val event = Arguments.createMap()
    event.putInt("currentFrame", currentFrame)
    event.putInt("frameCounts", frameCounts)
    mContext.getJSModule(RCTEventEmitter::class.java)
      .receiveEvent(imageView.id, "onUpdateDidFinish", event)
    Log.d("ApngManager", "updateDidFinish : done, imageView.id: " + imageView.id)
  }

  /**
   * frameCounts is the APNG's frame count, or totalFramecount for a still image.
   */
  private fun loaded(imageView: ImageView) {
    Log.d("ApngManager", "loaded : call - frameCounts: " + (imageView.drawable as? ApngDrawable)?.frameCount)
    val event = Arguments.createMap()
    event.putInt("frameCounts", (imageView.drawable as? ApngDrawable)?.frameCount ?: totalFramecount)
    mContext.getJSModule(RCTEventEmitter::class.java)
      .receiveEvent(imageView.id, "onLoaded", event)
    Log.d("ApngManager", "loaded : done, imageView.id: " + imageView.id)
  }

  private fun error(imageView: ImageView) {
    Log.d("ApngManager", "error : call - frameCounts: " + (imageView.drawable as? ApngDrawable)?.frameCount)

    val event = Arguments.createMap()

    mContext.getJSModule(RCTEventEmitter::class.java)
      .receiveEvent(imageView.id, "onError", event)
    Log.d("ApngManager", "error : done, imageView.id: " + imageView.id)
  }

  /**
   * Sends the same event as the ImageView overload, but addressed by view id, for callers that
   * hold only the drawable.
   */
  private fun animationDidFinish(imageViewID: Int) {
    Log.d("ApngManager", "animationDidFinish : call - imageViewID: $imageViewID")
    val event = Arguments.createMap()
    mContext.getJSModule(RCTEventEmitter::class.java)
      .receiveEvent(imageViewID, "onAnimationDidFinish", event)
    Log.d("ApngManager", "animationDidFinish : done, imageViewID: $imageViewID")
  }

  companion object {
    private val REACT_CLASS = "RNAPNGRenderer"
  }
}
