/*
 * Exercises several helpers the app relies on: a file CRC that reports progress and stops on
 * cancel, single-bit byte helpers, folder creation, a user agent assembled through a Firebase
 * ComponentRuntime, and reading the running Kotlin version. Each test builds its own input, and
 * Robolectric supplies the application Context that the component runtime needs.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.support.FileUtil;
import app.version.LibraryVersionComponents;
import app.version.UserAgentComponent;
import app.version.UserAgentProvider;
import app.version.VersionReader;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import java.io.File;
import kotlin.KotlinVersion;
import java.nio.file.Files;
import java.util.zip.CRC32;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.progress.ProgressMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zip.util.BitUtil;
import zip.util.CrcCalculator;

@RunWith(RobolectricTestRunner.class)
public class LibraryClassesTest {

  @Test
  public void crcOfAFileCountsItsBytesAndStopsWhenCancelled() throws Exception {
    byte[] data = new byte[40000];
    // Casting i * 31 to a byte makes the bytes vary, and 40000 is more than twice 16384, the
    // amount the cancel case expects to be counted.
    for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
    File file = File.createTempFile("crc", ".bin");
    Files.write(file.toPath(), data);
    CRC32 expected = new CRC32();
    expected.update(data);

    ProgressMonitor monitor = new ProgressMonitor();
    // The helper's result must equal java.util.zip.CRC32 over the same bytes, and the monitor's
    // completed work must count every byte of the file.
    assertEquals(expected.getValue(), CrcCalculator.calculateCrc(file, monitor));
    assertEquals(data.length, monitor.getWorkCompleted());

    ProgressMonitor cancelling = new ProgressMonitor();
    // The cancel flag is set before the call, yet the test expects 16384 bytes counted along with
    // a 0 result and CANCELLED, so one 16384-byte block is handled before the flag is seen.
    cancelling.setCancelAllTasks(true);
    assertEquals(0, CrcCalculator.calculateCrc(file, cancelling));
    assertEquals(ProgressMonitor.Result.CANCELLED, cancelling.getResult());
    assertEquals(16384, cancelling.getWorkCompleted());

    // A path that does not exist must raise ZipException, even with a null monitor.
    assertThrows(ZipException.class, () -> CrcCalculator.calculateCrc(new File(file.getPath() + ".gone"), null));
  }

  @Test
  public void bitsAreSetClearedAndTested() {
    // Bit 7 is the top bit of a byte, so setting it on 0 gives (byte) 0x80 and clearing it again
    // gives 0.
    byte b = BitUtil.setBit((byte) 0, 7);
    assertTrue(BitUtil.isBitSet(b, 7));
    assertFalse(BitUtil.isBitSet(b, 0));
    assertEquals(0, BitUtil.clearBit(b, 7));
  }

  @Test
  public void existsOrCreateMakesAMissingFolderAndSaysItWasNotThere() throws Exception {
    File dir = new File(Files.createTempDirectory("fu").toFile(), "sub");
    // With create false, a missing folder is reported false and is not made. With true, it is made
    // but the result still says it was missing, and only a later call returns true.
    assertFalse(FileUtil.existsOrCreate(dir, false));
    assertFalse(dir.exists());
    assertFalse(FileUtil.existsOrCreate(dir, true));
    assertTrue(dir.isDirectory());
    assertTrue(FileUtil.existsOrCreate(dir, true));
  }

  @Test
  public void userAgentJoinsTheVersionsOfTheComponents() {
    Context context = RuntimeEnvironment.getApplication();
    // Runnable::run as the executor runs component work on the calling thread, and the Context
    // component is what the context-based version component reads its value from.
    ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run)
        .addComponent(Component.of(context, Context.class))
        .addComponent(LibraryVersionComponents.createStaticComponent("fixed", "1.2"))
        .addComponent(LibraryVersionComponents.createContextComponent("pkg", ctx -> ctx.getPackageName()))
        .addComponent(UserAgentComponent.component())
        .build();
    String agent = runtime.get(UserAgentProvider.class).getUserAgent();
    // The two name/version pairs are joined by one space in either order, e.g. "fixed/1.2 pkg/"
    // plus the package name.
    assertTrue(agent, agent.matches("(fixed/1\\.2 pkg/" + context.getPackageName() + "|pkg/" + context.getPackageName() + " fixed/1\\.2)"));
  }

  @Test
  public void versionReaderGivesTheRunningKotlinVersion() throws Exception {
    assertEquals(KotlinVersion.CURRENT.toString(), VersionReader.readVersion());
    // Loading with initialisation true runs the class's static initialisers, and the test only
    // needs that to throw nothing.
    Class.forName("app.settings.GcmConfig", true, getClass().getClassLoader());
  }
}
