/*
 * Calls the APNGAssemblerManager module's three jobs as JavaScript does, through the app's package,
 * and reads the written APNGs back frame by frame.
 */
package jp.ralvinia.purenista;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import jp.ralvinia.purenista.apngassembler.Apng;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowArguments.class})
public class APNGAssemblerManagerModuleTest {
  // ARGB colour constants: HALF_RED has alpha 0x80, and a plain 0 in a pixel array is fully
  // transparent.
  private static final int R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF, W = 0xFFFFFFFF, K = 0xFF000000, HALF_RED = 0x80FF0000;
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private APNGAssemblerManagerModule module;

  @Before
  public void setUp() {
    // The module is the first native module the package creates, built as React Native builds it
    // from a ReactApplicationContext over the Robolectric application.
    module = (APNGAssemblerManagerModule) new APNGAssemblerManagerPackage()
        .createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication())).get(0);
  }

  @Test
  public void shJoinsTheFilesAsLoopingFrames() throws Exception {
    File out = tmp.newFile();
    TestPromise promise = sh(out, png(2, 1, R, G), png(2, 1, B, HALF_RED), png(2, 1, W, 0));
    assertEquals(out.getAbsolutePath().substring(1), promise.value);
    // Apng.read gives each frame as a full ARGB int array, so colours compare exactly, alpha
    // included.
    Apng apng = Apng.read(out);
    assertEquals(3, apng.frames.size());
    assertArrayEquals(new int[] {R, G}, apng.frames.get(0));
    assertArrayEquals(new int[] {B, HALF_RED}, apng.frames.get(1));
    assertArrayEquals(new int[] {W, 0}, apng.frames.get(2));
    // A decoder that ignores the animation chunks shows the default image, here frame 0, and pixel
    // (1, 0) of [R, G] is G.
    assertEquals(G, BitmapFactory.decodeFile(out.getPath()).getPixel(1, 0));
  }

  @Test
  public void artDrawsTheLayerFramesMovedScaledAndRotatedThenDeletesInputs() throws Exception {
    File background = new File(png(8, 8, fill(64, K)).substring(7)), layer = tmp.newFile(), out = tmp.newFile();
    sh(layer, png(2, 2, R, G, B, W), png(2, 2, G, B, HALF_RED, 0));
    TestPromise promise = new TestPromise();
    // The background sits at (0, 0) unturned at scale 1, and the layer at offset (2, 2), turned 90
    // degrees, at scale 2.
    module.combine_apng_for_art(uri(out), JavaOnlyArray.of(item(background, 0, 0, 0, 1), item(layer, 2, 2, 90, 2)), true, true, promise);
    assertEquals(out.getAbsolutePath().substring(1), promise.value);
    Apng apng = Apng.read(out);
    assertEquals(2, apng.frames.size());
    // Scaled to 4x4 about its centre (3, 3), turned a quarter clockwise: bottom-left pixel to top-left.
    assertArrayEquals(quarters(B, R, W, G), apng.frames.get(0));
    // In frame 1 the half-transparent red over black comes out as 0xFF800000, and the transparent
    // pixel leaves the black K showing.
    assertArrayEquals(quarters(0xFF800000, G, K, B), apng.frames.get(1));
    // With both flags true, the test expects the input files to be deleted after success.
    assertFalse(background.exists() || layer.exists());
  }

  @Test
  public void avatarKeepsDisposeAndBlendOpsAndLoopsTheShorterLayer() throws Exception {
    File base = tmp.newFile(), dot = tmp.newFile(), out = tmp.newFile();
    // The base has four 3x1 frames, and only frames 0 and 1 hold any colour.
    sh(base, png(3, 1, R, R, 0), png(3, 1, 0, B, 0), png(3, 1, 0, 0, 0), png(3, 1, 0, 0, 0));
    byte[] bytes = Files.readAllBytes(base.toPath());
    String text = new String(bytes, StandardCharsets.ISO_8859_1);
    // ISO-8859-1 maps each byte to one char, so these string indexes of the second and third
    // "fcTL" chunk types are also byte indexes.
    int second = text.indexOf("fcTL", text.indexOf("fcTL") + 1), third = text.indexOf("fcTL", second + 1);
    // In the APNG fcTL layout the data starts 4 bytes after the type. The delay numerator is data
    // bytes 20 and 21, so +25 is its low byte; +26 and +27 hold the denominator, +28 dispose_op
    // and +29 blend_op.
    bytes[second + 25] = 3; // delay 3/10 s
    bytes[second + 28] = 2; // dispose PREVIOUS
    bytes[second + 29] = bytes[third + 29] = bytes[text.lastIndexOf("fcTL") + 29] = 1; // blend OVER
    bytes[third + 28] = 1; // dispose BACKGROUND
    Files.write(base.toPath(), bytes);
    sh(dot, png(1, 1, W), png(1, 1, K));
    TestPromise promise = new TestPromise();
    // The dot layer at x 2 has two frames against the base's four, so it repeats as W, K, W, K.
    module.combine_apng_for_avatar(uri(out), JavaOnlyArray.of(item(base, 0, 0, 0, 1), item(dot, 2, 0, 0, 1)), true, promise);
    assertEquals(out.getAbsolutePath().substring(1), promise.value);
    Apng apng = Apng.read(out);
    assertEquals(4, apng.frames.size());
    // A delay packs the numerator in the high 16 bits and the denominator in the low 16, so 3 <<
    // 16 | 10 is the 3/10 s patched into frame 1.
    assertEquals(3 << 16 | 10, (int) apng.delays.get(1));
    // Frame 0 is [R,R,_]. Frame 1 blends B over it to give [R,B,_], then its PREVIOUS disposal
    // restores [R,R,_]. Frame 2 blends transparent and keeps [R,R,_], then its BACKGROUND disposal
    // clears the canvas, so frame 3 is [0,0,_]. The dot fills the last pixel each time.
    int[][] expected = {{R, R, W}, {R, B, K}, {R, R, W}, {0, 0, K}};
    for (int f = 0; f < 4; f++) assertArrayEquals(expected[f], apng.frames.get(f));
  }

  @Test
  public void aMissingInputRejectsAndDeletesNothing() throws Exception {
    File background = new File(png(2, 2, fill(4, K)).substring(7)), out = new File(tmp.getRoot(), "out.png");
    TestPromise promise = new TestPromise();
    // The second item names a file that does not exist, and the first flag is false here.
    module.combine_apng_for_art(uri(out), JavaOnlyArray.of(item(background, 0, 0, 0, 1), item(new File(tmp.getRoot(), "none.png"), 0, 0, 0, 1)), false, true, promise);
    // The call rejects with this message prefix, the existing input survives and no output file is
    // created.
    assertTrue(promise.rejectMessage.startsWith("can not open or save"));
    assertTrue(background.exists());
    assertFalse(out.exists());
  }

  // Builds one {path} map per frame file. The tests read promise.value as soon as this returns, so
  // the module must settle the promise before returning.
  private TestPromise sh(File out, String... paths) {
    JavaOnlyArray list = new JavaOnlyArray();
    for (String path : paths) list.pushMap(JavaOnlyMap.of("path", path));
    TestPromise promise = new TestPromise();
    module.create_apng_for_sh(uri(out), list, promise);
    return promise;
  }

  // Pixels are given row by row with stride w into an ARGB_8888 bitmap, saved as PNG to a new temp
  // file, and returned as a file uri.
  private String png(int w, int h, int... pixels) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    File file = tmp.newFile();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return uri(file);
  }

  private static String uri(File file) {
    return "file:///" + file.getAbsolutePath().substring(1);
  }

  private static JavaOnlyMap item(File file, int x, int y, double rotation, double scale) {
    // Offsets go in as ints and rotation and scale as doubles, under the keys the module reads.
    return JavaOnlyMap.of("path", uri(file), "offsetX", x, "offsetY", y, "rotation", rotation, "scale", scale);
  }

  private static int[] fill(int size, int color) {
    int[] pixels = new int[size];
    Arrays.fill(pixels, color);
    return pixels;
  }

  /** An 8x8 black canvas with the four 2x2 squares of the box (1, 1)-(4, 4) in the given colours. */
  private static int[] quarters(int topLeft, int topRight, int bottomLeft, int bottomRight) {
    int[] pixels = fill(64, K);
    for (int y = 1; y < 5; y++) {
      for (int x = 1; x < 5; x++) pixels[y * 8 + x] = y < 3 ? (x < 3 ? topLeft : topRight) : (x < 3 ? bottomLeft : bottomRight);
    }
    return pixels;
  }
}
