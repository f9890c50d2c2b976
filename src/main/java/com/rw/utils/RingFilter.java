/*
 * Accepts a file whose name contains ".mp3" or ".MP3" anywhere, so "a.mp3.bak" passes but "a.Mp3"
 * fails.
 */
package com.rw.utils;

import java.io.File;
import java.io.FileFilter;

public class RingFilter implements FileFilter{

@Override
public boolean accept(File file) {
	boolean bResult=false;
	if (file.getName().contains(".mp3") || file.getName().contains(".MP3"))
		bResult=true;
	return bResult;
	}
}
