/*
 * Drains the waiting request queue on a background thread, sending each request that has not
 * expired and pausing between sends with a growing delay. checkAndRun allows only one drain at a
 * time by guarding the running flag under the instance lock. The loop reads and bumps the shared
 * retry count through the singleton. It stops when the queue is empty or the count passes four,
 * and its finally block always resets the count and clears running so a later checkAndRun can
 * start again.
 */
package app.storage;

import cap.client.CapClient;
import cap.client.CapClientConnector;
import cap.client.ServerClock;
import app.support.CapLogger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class CapRequestScheduledExecutor {
    private static CapRequestScheduledExecutor instance;
    /**
     * Shared by every instance; each drain holds one pool thread for its whole run, sleeps
     * included.
     */
    static ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);

    private int retryCount = 0;
    private boolean running = false;



    private static void startScheduler() {
        executor.execute(new Runnable() {
            public void run() {
                try {
                    for (; ; ) {
                        // While a request is active nothing is polled or counted; the thread
                        // rechecks every 500 ms, and this wait has no limit.
                        if (RequestQueue.getInstance().hasActive()) {
                            CapLogger.logDebug("CapRequestScheduledExecutor.executeRequestScheduler isActiveRunning and continue");
                            Thread.sleep(500);
                            continue;
                        }
                        int retryCount = CapRequestScheduledExecutor.getInstance().incrementRetryCount();
                        // Counts 1 through 4 pass; reaching 5 ends the drain, and the finally
                        // block then resets the count to zero.
                        if (!CapRequestScheduledExecutor.isRetryAllowed(retryCount)) {
                            CapLogger.logDebug("CapRequestScheduledExecutor.executeRequestScheduler retryCount max reached and reset.");
                            break;
                        }

                        CapRequest request = RequestQueue.getInstance().poll(RequestQueue.QueueType.WaitingType);
                        if (request == null) {
                            CapLogger.logDebug("CapRequestScheduledExecutor.executeRequestScheduler queue is empty.");
                            break;
                        }
                        long now = ServerClock.getInstance().getCurrentServerTime();
                        long expiryTime = request.getOptions().getExpiryTime();
                        // An expiry of zero or less means none; a past expiry drops the already
                        // polled request without sending it, and the backoff sleep still follows.
                        if (expiryTime > 0 && expiryTime < now) {
                            CapLogger.logDebug("CapRequestScheduledExecutor.executeRequestScheduler expired request");
                        } else {
                            CapClientConnector.getInstance().sendQueuedRequest(request, null);
                        }
                        // The delay uses the count taken at the top of this pass, e.g. count 2
                        // gives a 5000 ms pause.
                        long sleepMSec = getBackoffMillis(retryCount);
                        CapLogger.logDebug("CapRequestScheduledExecutor.executeRequestScheduler sent and sleep " +
                                "sleepMSec: " + sleepMSec + ", retryCnt: " + retryCount);

                        Thread.sleep(sleepMSec);
                    }

                } catch (Exception e) {
                    // Any exception, including an interrupt during sleep, ends the drain here;
                    // requests still queued wait for the next checkAndRun.
                    e.printStackTrace();
                } finally {
                    try {
                        CapLogger.logDebug("CapRequestScheduledExecutor.executeRequestScheduler finished.");
                        CapRequestScheduledExecutor.getInstance().setRetryCount(0);
                        CapRequestScheduledExecutor.getInstance().setRunning(false);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Creates the single instance lazily; class-level synchronization keeps concurrent first calls
     * from creating two.
     */
    public static synchronized CapRequestScheduledExecutor getInstance() {
        if (CapRequestScheduledExecutor.instance == null) {
            CapRequestScheduledExecutor.instance = new CapRequestScheduledExecutor();
        }
        return CapRequestScheduledExecutor.instance;
    }

    public void checkAndRun() {
        CapLogger.logDebug("CapRequestScheduledExecutor.checkAndrun called.");
        try {
            // Any failure while checking initialization, not only a false result, counts as not
            // initialized and returns without starting.
            if (!CapClient.getInstance().isInitialized()) {
                throw new Exception();
            }
        } catch (Exception e) {
            CapLogger.logDebug("CapRequestScheduledExecutor.checkAndrun SDK not initialized.");
            return;
        }


        // Testing and setting running under the same lock that setRunning uses keeps two callers
        // from both starting a drain; only the worker's finally block clears the flag.
        synchronized (this) {
            if (running) {
                CapLogger.logDebug("CapRequestScheduledExecutor.checkAndRun already running.");
                return;
            }
            running = true;
            startScheduler();
        }
    }


    /**
     * Returns the value after incrementing, so the first call in a drain yields 1.
     */
    public int incrementRetryCount() {
        synchronized (this) {
            return ++retryCount;

        }
    }


    public void bumpRetryCount() {
        synchronized (this) {
            retryCount++;
        }
    }

    public void setRunning(boolean b) {
        synchronized (this) {
            this.running = b;
        }
    }

    public void setRetryCount(int i) {
        synchronized (this) {
            this.retryCount = i;
        }
    }



    private static boolean isRetryAllowed(int retryCount) {
        return retryCount <= 4;
    }


    /**
     * Maps count 1 to 1 s, 2 to 5 s, 3 to 15 s, and anything else, including 4, to 30 s.
     */
    private static long getBackoffMillis(int retryCount) {
        if (retryCount == 1) {
            return 1000L;
        } else if (retryCount == 2) {
            return 5000L;
        } else if (retryCount == 3) {
            return 15000L;
        } else {
            return 30000L;
        }
    }

}
