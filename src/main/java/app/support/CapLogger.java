/*
 * Writes messages to the Android log and forwards them to a listener and optionally a native
 * callback, all driven by the CapClient singleton. Debug output is dropped unless the config
 * enables it; info output is always written. Every failure is swallowed, so logging never throws
 * to its caller.
 */
package app.support;

import android.util.Log;

import jp.elbeza.cap.CapSDK;

import cap.client.CapClient;

/**
 * デバッグログの表示
 */
public class CapLogger {

	/**
	 * ログのタグ
	 */
	private static String TAG = "CapSDK";

	/**
	 * デバッグログを出力させる
	 * @param log ログメッセージ
	 */
	public static void logDebug(String log) {

		try {

            CapClient client = CapClient.getInstance();
            if (!client.getConfig().isDebugLogEnabled()) {

                return;
            }

			try {

                log = formatMessage(log);

				Log.d(TAG, log);
				dispatchLog(log);

			} catch (Exception e) {

			}

		} catch (Exception e) {

		}
	}

    /**
     * 情報ログを出力させる <br />
     * @param log ログメッセージ
     */
    public static void logInfo(String log) {

        try {

			log = formatMessage(log);

            Log.i(TAG, log);

			dispatchLog(log);

        } catch (Exception e) {

		}

    }

	/**
	 * メッセージをフォーマット
	 * @param log ログメッセージ
	 * @return String
	 */
	private static String formatMessage(String log) {

		StringBuilder sb = new StringBuilder();

		try {

			String serverInfo = CapClient.getInstance().getServerEnvironment();

			// A server info of "unknown" or empty adds no prefix; otherwise "x" turns "msg" into
			// "[x] msg".
			if (!"unknown".equals(serverInfo) && !"".equals(serverInfo)) {
				sb.append("[");
				sb.append(serverInfo);
				sb.append("] ");
			}
		} catch (Exception e) {

		} finally {
			// Appending in finally keeps the message even when reading the server info fails.
			sb.append(log);
		}

		return sb.toString();
	}

	/**
	 *  ログメッセージの送信
	 * @param log ログメッセージ
	 */
	private static void dispatchLog(final String log) {

		try {

			if (CapClient.getInstance().getInitListener() != null) {

				CapClient.getInstance().getInitListener().onLogged(log);

				// The native callback sits inside the listener check, so it runs only when a
				// listener is set, and it is posted to the activity's UI thread.
				if (CapClient.getInstance().getConfig().isNativeCallbacksEnabled()
						&& CapClient.getInstance().getActivity() != null) {

					CapClient.getInstance().getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							CapSDK.nativeInitializeOnLogged(log);
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
