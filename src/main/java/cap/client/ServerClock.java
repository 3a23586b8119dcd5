/*
 * Estimates the server's clock from one sync point. setServerTime stores a server timestamp with
 * the local time of that call, and getCurrentServerTime adds the local time elapsed since then.
 */
package cap.client;

import java.util.Date;

public class ServerClock {
    /**
     * Single Ton 안전한 사용을 위함.
     *
     * @return 싱글톤
     **/
    public static synchronized ServerClock getInstance() {
        if (instance == null) {
            instance = new ServerClock();
        }
        return instance;
    }

    /**
     * 현재 서버 시간을 가져옴
     *
     * @return serverTime 값
     **/
    public long getCurrentServerTime() {
        // Example: after a sync to 1000 while the local clock read 400, a later local reading of
        // 700 gives 1000 + 300 = 1300. Before any sync both fields are 0, so the local clock is
        // returned unchanged.
        long now = (new Date()).getTime();
        long elapsed = now - this.localTimeAtSync;
        return this.serverTime + elapsed;
    }

    /**
     * 서버 시간을 기록
     *
     * @param timeInMilliseconds 서버 시간
     **/
    public void setServerTime(long timeInMilliseconds) {
        // Zero or negative values are ignored, which keeps the previous sync point.
        if (timeInMilliseconds > 0) {
            this.serverTime = timeInMilliseconds;
            this.localTimeAtSync = (new Date()).getTime();
        }
    }

    private static ServerClock instance;
    private long serverTime = 0;
    private long localTimeAtSync = 0;
}
