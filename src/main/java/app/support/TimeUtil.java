/*
 * Computes the end of the reset period that holds a time, in the Japan time zone, and uses it to
 * tell whether two timestamps fall in different periods. getIntervalEndMillis maps an interval
 * length to day, hour or ten-minute periods and moves the time forward by whole periods before
 * periodEnd picks the period's last second. isOlderThanInterval compares two such end times;
 * addDays and add are plain millisecond arithmetic.
 */
package app.support;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 時間ユーティリティ
 */
public class TimeUtil {

	/**
	 * 列挙
	 */
    public enum ResetPeriod {
    	PER_DAY,
        PER_HOUR,
        PER_MINUTE
    }

    /**
     * 今の時間の期間終了時間を返す
     * @param targetTime
     * @param resetPeriod
     * @return Calendar
     */
    private static Calendar periodEnd(long targetTime, ResetPeriod resetPeriod) {

        // Both calendars use Asia/Tokyo, so day and hour boundaries follow Japanese local time
        // whatever the device zone is.
        TimeZone japaneseTimeZone = TimeZone.getTimeZone("Asia/Tokyo");
        Calendar baseTimeData = Calendar.getInstance(japaneseTimeZone);
        Calendar calendar = Calendar.getInstance(japaneseTimeZone);

        // target setting
        baseTimeData.setTimeInMillis(targetTime);
        int year = baseTimeData.get(Calendar.YEAR);
        int month = baseTimeData.get(Calendar.MONTH);
        int date = baseTimeData.get(Calendar.DATE);
        int hour =  baseTimeData.get(Calendar.HOUR_OF_DAY);
        int minute = baseTimeData.get(Calendar.MINUTE);
        int second = 59;

        switch (resetPeriod) {

            case PER_MINUTE:

                // Rounds down to the ten-minute block and takes its last minute: minute 37 becomes
                // 30 + 9 = 39, giving hh:39:59.
                minute = ((minute / 10) * 10) + 9;
                calendar.set(year, month, date, hour, minute, second);

                break;

            case PER_HOUR:

                minute = 59;

                calendar.set(year, month, date, hour, minute, second);

                break;

            default:

                // default is per day.
                hour = 23;
                minute = 59;

                calendar.set(year, month, date, hour, minute, second);

                break;
        }

        return calendar;
    }

    /**
     * ミリ秒をインテルバルの終了ミリ秒に切り替える
     * @param nowTimeMSec
     * @param intervalTimeMSec
     * @return millis
     */
    public static long getIntervalEndMillis(long nowTimeMSec, long intervalTimeMSec) {

    	long result = nowTimeMSec;

        try {

            long calcTimeMSec = 0;

            // 10分未満の間隔は10分として扱う

            if (intervalTimeMSec >= (24 * 60 * 60 * 1000)) {

                // per day.

                // N日周期なら (N-1)日後の日の終了時刻
                int term = (int) (intervalTimeMSec / (1000 * 60 * 60 * 24));
                // term is N whole days; shifting by N-1 days makes a 2-day interval end at
                // 23:59:59 of the next day and a 1-day interval at the end of today.
                if (term <= 0) {
                    term = 1;
                }
                calcTimeMSec = nowTimeMSec + ((term - 1) * 1000L * 60 * 60 * 24);

                // リセットする時刻を算出 per day.
                result = periodEnd(calcTimeMSec, ResetPeriod.PER_DAY).getTimeInMillis();

            } else if (intervalTimeMSec >= (60 * 60 * 1000)) {

                // per hour.

                // 3時間周期なら 2時間後の時間の終了時刻
                int term = (int) (intervalTimeMSec / (1000 * 60 * 60));
                if (term <= 0) {
                    term = 1;
                }
                // A 3-hour interval gives term 3, so 14:20 moves to 16:20 and ends at 16:59:59.
                calcTimeMSec = nowTimeMSec + ((term - 1) * 1000L * 60 * 60);

                // リセットする時刻を算出 per hour.
                result = periodEnd(calcTimeMSec, ResetPeriod.PER_HOUR).getTimeInMillis();

            } else {

                // per 10 minutes.

                // N×10分周期なら (N-1)×10分後の10分区切りの終了時刻
                int term = (int) (intervalTimeMSec / (1000 * 60 * 10));
                // Intervals under ten minutes give term 0, raised to 1, so 5 minutes acts as ten:
                // 14:05 ends at 14:09:59, while 30 minutes moves 14:05 to 14:25 and ends at
                // 14:29:59.
                if (term <= 0) {
                    term = 1;
                }
                calcTimeMSec = nowTimeMSec + ((term -1) * 1000L * 60 * 10);

                // リセットする時刻を算出 per 10 minutes.
                result = periodEnd(calcTimeMSec, ResetPeriod.PER_MINUTE).getTimeInMillis();
            }

        } catch (Exception e) {
        	// On any exception the input time is returned unchanged.
        	e.printStackTrace();
        }

        return result;
    }

    /**
     * 日付を加算する
     * @param date
     * @param dates
     * @return millis
     */
    public static long addDays(long date, int dates) {

        // Converts days to milliseconds with no calendar handling, so every day counts as exactly
        // 86,400,000 ms.
        return add(	date, dates * 60 * 60 * 24 * 1000L);
    }

    /**
     * 時刻を比較する
     * @param baseTimeMSec
     * @param targetTimeMSec
     * @param intervalTimeMSec
     * @return true or false
     */
    public static boolean isOlderThanInterval(long baseTimeMSec, long targetTimeMSec, long intervalTimeMSec) {

    	boolean result = false;

    	try {

            // Dividing by 1000 drops the millisecond part, which periodEnd leaves at the current
            // instant's value, so two end times of the same period compare equal.
            long calcCompareLimitTimeSec = TimeUtil.getIntervalEndMillis(targetTimeMSec, intervalTimeMSec) / 1000;
            long calcCurrentLimitTimeSec = TimeUtil.getIntervalEndMillis(baseTimeMSec, intervalTimeMSec) / 1000;

            CapLogger.logDebug("CapTimeUtil.isOlderThanJapaneseByIntervalTime currentTimeMSec: " + baseTimeMSec
                    + ", compareTimeMSec: " + targetTimeMSec
                    + ", calcCompareLimitTimeSec: " + calcCompareLimitTimeSec
                    + ", calcCurrentLimitTimeSec: " + calcCurrentLimitTimeSec
                    + ", resetIntervalTimeMSec: " + intervalTimeMSec);

            // Strictly earlier only: with a 1-day interval, a target at 10:00 yesterday ends at
            // 23:59:59 yesterday, before today's end, so it is older; two times on the same day
            // give equal ends and false.
            if (calcCompareLimitTimeSec < calcCurrentLimitTimeSec) {
                result = true; // 古い
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 時刻を加算する
     * @param date
     * @param mSec
     * @return millis
     */
    public static long add(long date, long mSec) {
    	
    	return date + mSec;
    }
}
