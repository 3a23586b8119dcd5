/*
 * Drives the view manager from the APNG package through its prop setters, as React Native would,
 * and checks the events it sends and the colour its drawable draws. Test APNGs come from the app's
 * own Apng writer and are stored in files under a relative data folder or in an asset archive.
 * Playback time is advanced on the paused main looper with idle. Events land in EventContext as
 * {tag, name, payload} arrays: names() filters them by view tag, and event() reads a payload by
 * its overall index.
 */
package jp.ralvinia.purenista;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;

import jp.ralvinia.purenista.apngassembler.Apng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowArguments.class})
public class ApngManagerTest {
  // Opaque ARGB colours, one per frame.
  private static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff;
  // playApng turns "file:///data/user/0/x" into "data/user/0/x": relative to the working directory ("/" on a device)
  private static final File DIR = new File("data/user/0/apng-test");
  private Activity activity;
  private EventContext context;
  private ApngManager manager;

  @Before
  public void setUp() {
    // The activity supplies a window to attach views to, and onHostResume makes it the React
    // context's current activity.
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    ReactApplicationContext app = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    app.onHostResume(activity);
    context = new EventContext(app, activity);
    // The manager is the first view manager the package creates.
    manager = (ApngManager) new APNGAssemblerManagerPackage().createViewManagers(app).get(0);
  }

  @After
  public void tearDown() {
    File[] files = DIR.listFiles();
    // Files go first, because File.delete fails on a folder that still has contents.
    for (int i = 0; files != null && i < files.length; i++) files[i].delete();
    // Walks up from apng-test, deleting each folder while deletion succeeds, and stops at the
    // first one still in use or after "data", whose parent in this relative path is null.
    for (File dir = DIR; dir != null && dir.delete(); ) dir = dir.getParentFile();
  }

  @Test
  public void apngFileLoadsAndDispFrameSeeksOrIsIgnored() throws IOException {
    ImageView view = view(7);
    // Three frames: RED, GREEN and BLUE.
    manager.setSource(view, file("a.png", apng(RED, GREEN, BLUE)));
    // Frame 2 is BLUE and produces onUpdateDidFinish with currentFrame 2; frame 30 is past the
    // three frames, and the test expects no update event for it.
    manager.setDispFrame(view, 2);
    manager.setDispFrame(view, 30);
    manager.setCheckApng(view, true);
    assertEquals("[onLoaded, onUpdateDidFinish, onLoaded]", names(7).toString());
    // event(0) is the onLoaded payload, which holds only the frame count.
    assertEquals(JavaOnlyMap.of("frameCounts", 3), event(0));
    assertEquals(JavaOnlyMap.of("currentFrame", 2, "frameCounts", 3), event(1));
    assertEquals(BLUE, shown(view));
  }

  @Test
  public void aSourceThatCannotLoadSendsOnErrorAndANullSourceKeepsTheImage() throws IOException {
    ImageView view = view(12);
    // A bare name is looked up as an asset, and neither it nor the missing file loads, so each
    // gives onError.
    manager.setSource(view, "missing.png");
    manager.setSource(view, "file:///data/user/0/apng-test/missing.png");
    manager.setSource(view, file("a.png", apng(RED, GREEN, BLUE)));
    // A null source sends no event, and no time has passed, so the first frame, RED, is still
    // drawn.
    manager.setSource(view, null);
    assertEquals("[onError, onError, onLoaded]", names(12).toString());
    assertEquals(RED, shown(view));
  }

  @Test
  public void withoutAutoLoopItPlaysOnceAndReportsTheEnd() throws IOException {
    ImageView view = view(8);
    manager.setAutoLoop(view, false);
    manager.setSource(view, file("a.png", apng(RED, GREEN, BLUE)));
    // At 100 ms a frame, frame 2 (BLUE) has shown since 200 ms, so at 250 ms its time has not yet
    // run out.
    idle(250);
    assertEquals(BLUE, shown(view));
    assertEquals("[onLoaded]", names(8).toString());
    // At 350 ms the last frame has ended, and onAnimationDidFinish is sent once.
    idle(100);
    assertEquals("[onLoaded, onAnimationDidFinish]", names(8).toString());
  }

  @Test
  public void toggleStartStopsAndRestartsALoopingApng() throws IOException {
    ImageView view = view(9);
    manager.setAutoLoop(view, true);
    manager.setSource(view, file("a.png", apng(RED, GREEN, BLUE)));
    // 150 ms falls in frame 1 (GREEN, 100 to 200 ms), and stopping holds it there for the next
    // second.
    idle(150);
    manager.setToggleStart(view, false);
    idle(1000);
    assertEquals(GREEN, shown(view));
    manager.setToggleStart(view, true);
    // 100 ms after restarting, playback has moved on to BLUE.
    idle(100);
    assertEquals(BLUE, shown(view));
    idle(1000);
    // A looping APNG never reports onAnimationDidFinish.
    assertEquals("[onLoaded]", names(9).toString());
  }

  @Test
  public void plainPngIsAStillImageOfOneFrame() throws IOException {
    // A 4x4 plain PNG with no animation chunks.
    Bitmap still = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    still.eraseColor(GREEN);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    still.compress(Bitmap.CompressFormat.PNG, 100, png);
    ImageView view = view(10);
    manager.setSource(view, file("still.png", png.toByteArray()));
    manager.setDispFrame(view, 2);
    assertEquals("[onLoaded, onUpdateDidFinish]", names(10).toString());
    // Asked for frame 2 of a one-frame image, it reports frame 0.
    assertEquals(JavaOnlyMap.of("currentFrame", 0, "frameCounts", 1), event(1));
  }

  @Test
  public void apngAssetLoadsByName() throws IOException {
    File apk = File.createTempFile("assets", ".apk");
    apk.deleteOnExit();
    // The temp APK is a zip with anim.png under assets/, and addAssetPath lets the asset manager
    // find it as "anim.png".
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
      zip.putNextEntry(new ZipEntry("assets/anim.png"));
      zip.write(apng(RED, GREEN, BLUE));
    }
    context.getResources().getAssets().addAssetPath(apk.getPath());
    ImageView view = view(11);
    manager.setSource(view, "anim.png");
    // Frame 4 of 3 lands on frame 1 (GREEN), as 4 mod 3 = 1.
    manager.setDispFrame(view, 4);
    assertEquals("[onLoaded, onUpdateDidFinish]", names(11).toString());
    assertEquals(JavaOnlyMap.of("currentFrame", 1, "frameCounts", 3), event(1));
    assertEquals(GREEN, shown(view));
  }

  /** A view made and attached as React Native does it; its props are set through the @ReactProp setters. */
  private ImageView view(int tag) {
    // setContentView attaches the view to the activity's window, as a mounted view would be.
    ImageView view = manager.createView(tag, context, null, null, null);
    activity.setContentView(view);
    return view;
  }

  private List<String> names(int tag) {
    List<String> names = new ArrayList<>();
    // event[0] is the view tag and event[1] the event name.
    for (Object[] event : context.events) if (event[0].equals(tag)) names.add((String) event[1]);
    return names;
  }

  private Object event(int index) {
    // Reads the payload of the index-th event from any view, which is enough because each test
    // makes one view.
    return context.events.get(index)[2];
  }

  private static void idle(long millis) {
    // Runs the main-looper tasks that fall due within that much simulated time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** The colour the view's drawable draws now. */
  private static int shown(ImageView view) {
    // The frames are solid, so any pixel of the 4x4 drawing gives the frame's colour.
    Bitmap out = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    Drawable drawable = view.getDrawable();
    drawable.setBounds(0, 0, 4, 4);
    drawable.draw(new Canvas(out));
    return out.getPixel(1, 1);
  }

  private static String file(String name, byte[] bytes) throws IOException {
    // Makes the folder on each call and returns the uri form that the source prop takes.
    DIR.mkdirs();
    try (OutputStream out = new FileOutputStream(new File(DIR, name))) {
      out.write(bytes);
    }
    return "file:///data/user/0/apng-test/" + name;
  }

  /** A 4x4 APNG of one solid colour a frame, 100 ms each, written by the app's assembler. */
  private static byte[] apng(int... colors) throws IOException {
    // Each frame is 16 ARGB ints (4x4), and the delay 1 << 16 | 10 is 1/10 s.
    Apng apng = new Apng(4, 4);
    for (int color : colors) {
      int[] frame = new int[16];
      Arrays.fill(frame, color);
      apng.frames.add(frame);
      apng.delays.add(1 << 16 | 10);
    }
    File file = File.createTempFile("apng", ".png");
    // Written through a temp file and returned as bytes, so a test can store them as a file or an
    // asset.
    apng.write(file);
    return Files.readAllBytes(file.toPath());
  }
}
