/*
 * Static helpers with no shared state. They turn byte counts and transfer rates into short strings
 * with B, KB, MB or GB units and milliseconds into mm:ss. They also compile a regex into a
 * matcher, update a media-store row found by file path, and read the app's version name.
 */
package com.rw.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Definition {
	public static final String RINGWALL_ROOT_DIRECTORY = "RingWall";
	public static final String RINGWALL_TEMP = "Temp";
	public static final String RINGWALL_DOWNLOAD_DIRECTORY = "Downloaded";

	/**
	 * Bytes stay whole below 1024. The KB tier truncates by integer division, so 1536 gives "1KB".
	 * MB and GB show two decimals, so 1572864 gives "1.50MB". DecimalFormat follows the default
	 * locale, so the decimal separator may be a comma.
	 */
	public static String FormatFileSize(long fileSizeInByte) {
		String strFileSize, strUnit;
		long fileSize = fileSizeInByte;
		DecimalFormat df2 = new DecimalFormat("0.00");

		if (fileSize < 1024) {
			strUnit = "B";
			strFileSize = "" + fileSize + strUnit;
		} else if (fileSize < 1048576) {
			fileSize = fileSize / 1024;
			strUnit = "KB";
			strFileSize = "" + fileSize + strUnit;
		} else if (fileSize < 1073741824) {
			double sizeMB = fileSize / 1048576.0;
			strUnit = "MB";
			strFileSize = df2.format(sizeMB) + strUnit;
		} else {
			double sizeGB = fileSize / 1073741824.0;
			strUnit = "GB";
			strFileSize = df2.format(sizeGB) + strUnit;
		}

		return strFileSize;
	}

	/**
	 * Takes milliseconds. Minutes wrap at 60, so hours are dropped: 3723000 ms is 3723 s, and 62
	 * min % 60 = 2, giving "02:03".
	 */
	public static String FormatTime(int time) {
		int totalSec = time / 1000;
		int mm = (totalSec / 60) % 60;
		int sec = totalSec % 60;
		return String.format("%02d:%02d", mm, sec);
	}

	/**
	 * Returns an unstarted matcher, so callers must call find() to walk the matches. MULTILINE
	 * lets ^ and $ match at each line.
	 */
	public static Matcher RegMatchSplit(String strContent, String strRegex) {

		Pattern pattern = Pattern.compile(strRegex,
				Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(strContent);
		return matcher;
	}

	/**
	 * Uses the same thresholds as FormatFileSize but has no GB tier, so 2147483648 B/s shows as
	 * "2048.00MB/s".
	 */
	public static String FormatSpeed(long speedInBytePerSec) {
		String strFileSize, strUnit;
		long fileSize = speedInBytePerSec;

		if (fileSize < 1024) {
			strUnit = "B/s";
			strFileSize = "" + fileSize + strUnit;
		} else if (fileSize < 1048576) {
			fileSize = fileSize / 1024;
			strUnit = "KB/s";
			strFileSize = "" + fileSize + strUnit;
		} else {
			DecimalFormat df2 = new DecimalFormat("0.00");
			double sizeMB = fileSize / 1048576.0;
			strUnit = "MB/s";
			strFileSize = df2.format(sizeMB) + strUnit;
		}
		return strFileSize;
	}

	/**
	 * Updates the media-store row of strFile under uri with values, so what points at that row
	 * keeps working. Returns the row's uri, or null when the file has no row to update.
	 */
	public static Uri updateMediaRow(ContentResolver resolver, Uri uri, String strFile,
			ContentValues values) {
		Uri rowUri = null;
		Cursor cursor = resolver.query(uri, new String[] { MediaStore.MediaColumns._ID },
				MediaStore.MediaColumns.DATA + "=?", new String[] { strFile }, null);
		// Only the first row with that path is used, and the cursor is closed whether or not a row
		// matched.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				rowUri = ContentUris.withAppendedId(uri, cursor.getLong(0));
			}
			cursor.close();
		}
		// A row that is found but that the update leaves unchanged (zero rows) also yields null.
		if (rowUri != null && resolver.update(rowUri, values, null, null) > 0) {
			return rowUri;
		}
		return null;
	}

	/**
	 * Never returns null: a failed lookup and a missing versionName both give an empty string.
	 */
	public static String getAppVersion(Context c) {
		String strVer = "";

		try {
			PackageManager manager = c.getPackageManager();
			PackageInfo info = manager.getPackageInfo(c.getPackageName(), 0);
			strVer = info.versionName;

			if (strVer == null) {
				strVer = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strVer;
	}
}
