/*
 * Small file helpers: making folders, renaming, and joining downloaded parts into one file.
 */
package com.rw.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	/**
	 * Creates the folder and any missing parents. An empty path names no folder, so nothing is made.
	 */
	public static void folderExistOrCreate(String strFolder) {
		File folder = new File(strFolder);
		if (!folder.exists()) {
			folder.mkdirs();
		}
	}

	public static boolean fileRename(String strFrom, String strTo) {
		// renameTo reports failure as false rather than as an exception.
		return new File(strFrom).renameTo(new File(strTo));
	}

	/**
	 * Writes the parts one after another, in array order, into strDest, then deletes the parts.
	 * The destination is overwritten. On a failure the parts stay and false is returned.
	 */
	public static boolean Filecombine(File[] parts, String strDest) {
		// Copies in 8 KB chunks.
		byte[] buffer = new byte[8192];
		int length;
		try {
			// false truncates an existing destination instead of appending to it.
			OutputStream out = new FileOutputStream(strDest, false);
			try {
				for (File part : parts) {
					InputStream in = new FileInputStream(part);
					try {
						while ((length = in.read(buffer)) != -1) {
							out.write(buffer, 0, length);
						}
					} finally {
						// Each part is closed even if a read or write fails.
						in.close();
					}
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// Reached only when every part was copied, so a failed join leaves its parts in place.
		for (File part : parts) {
			part.delete();
		}
		return true;
	}
}
