/*
 * Computes the CRC-32 of a whole file in 16 KB reads. Each read's byte count goes to an optional
 * progress monitor, and the calculation stops early when that monitor signals cancellation.
 */
package zip.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.progress.ProgressMonitor;

public class CrcCalculator {

    public static long calculateCrc(File inputFile, ProgressMonitor progressMonitor) throws IOException, ZipException {
        // A missing or unreadable file is rejected before any stream is opened.
        if (inputFile == null || !inputFile.exists() || !inputFile.canRead()) {
            throw new ZipException("input file is null or does not exist or cannot read. Cannot calculate CRC for the file");
        }

        byte[] buff = new byte[16384];
        CRC32 crc32 = new CRC32();
        try (InputStream inputStream = new FileInputStream(inputFile)) {
            int readLen;
            while ((readLen = inputStream.read(buff)) != -1) {
                crc32.update(buff, 0, readLen);
                if (progressMonitor != null) {
                    progressMonitor.updateWorkCompleted(readLen);
                    if (progressMonitor.isCancelAllTasks()) {
                        progressMonitor.setResult(ProgressMonitor.Result.CANCELLED);
                        progressMonitor.setState(ProgressMonitor.State.READY);
                        // A cancelled run returns 0 after marking the monitor cancelled and ready,
                        // so callers need the monitor's result to tell cancellation from a real
                        // checksum; the stream still closes.
                        return 0;
                    }
                }
            }

            return crc32.getValue();
        }
    }
}
