/*
 * Reports whether a path existed before the call, optionally creating it as a single directory;
 * true means nothing was created.
 */
package app.support;

import java.io.File;

/**
 * ファイルユーティリティ
 */
public class FileUtil {

	/**
	 * ファイル存在チェック、なくても作成、作成の時flalseを返す
	 * @param file ファイル
	 * @param createflag 作成フラグ
	 * @return リターン値
	 */
	public static boolean existsOrCreate(File file, boolean createflag) {
		boolean exists = file.exists();
		if (createflag) {
			if (!exists) {
				file.mkdir();
			}
		}
		return exists;
	}
}
