/*
 * Downloads a URL through several parallel Download threads, one per contiguous byte range, each
 * writing its own temporary file, then joins those files into the destination. Construction reads
 * the total length and builds the parts. run() starts them and polls every half second, summing
 * their byte counts into a percentage and a speed string that callers read through getters.
 * stopRun makes the poll tell each part to stop and leave its temporary file, which a later
 * instance resumes from. Completion is detected only when the summed count equals the reported
 * length exactly.
 */
package com.rw.utils;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Vector;

public class MultiDownloadNew extends Thread {

	private Vector<Download> currentDownloadVector;
	private boolean stop = false;
	private static final String TAG = "MultiDownloadNew";
	/**
	 * The number of parts; the two shorter constructors keep the default of 5.
	 */
	private int idownloadcnt = 5;
	private String strWebURL = "";
	private String strDesFile = "";
	private long fileTotalSize = 0;
	private long currentDownloadCnt = 0;
	private long lastDownloadCnt = 0;
	private Integer percntInt = 0;
	private long downloadFileSize[] = null;
	private long downloadtotal;
	private String strSpeed = "";
	private File[] fList;
	private String strTmpDir = "";

	public MultiDownloadNew(int downloadint, String strWebURL,
			String strDesFile, String strTmpDir) {
		this.idownloadcnt = downloadint;
		this.strWebURL = strWebURL;
		this.strDesFile = strDesFile;
		this.strTmpDir = strTmpDir;
		downloadFileSize = new long[idownloadcnt];

		// Only this constructor creates the temp folder. strTmpDir is joined to file names
		// directly, so it must end with a separator.
		FileUtil.folderExistOrCreate(strTmpDir);
		initDownload();
	}

	public MultiDownloadNew(String strWebURL, String strDesFile) {
		this.strWebURL = strWebURL;
		this.strDesFile = strDesFile;
		downloadFileSize = new long[idownloadcnt];
		// The temp folder becomes the destination's own folder, trailing "/" included.
		this.strTmpDir = strDesFile.substring(0, strDesFile.lastIndexOf("/") + 1);
		initDownload();
	}
	
	public MultiDownloadNew(String strWebURL, String strDesFile, String strTmpDir) {
		this.strWebURL = strWebURL;
		this.strDesFile = strDesFile;
		downloadFileSize = new long[idownloadcnt];
		this.strTmpDir = strTmpDir;
		initDownload();
	}

	private boolean initDownload() {

		boolean result = false;
		URL url;
		try {
			url = new URL(this.strWebURL);
			try {
				fileTotalSize = url.openConnection().getContentLengthLong();
				Log.i(TAG, "fileTotalSize A= " + fileTotalSize);

				System.gc();

				// Every part but the last gets the same share, and the last takes the remainder.
				// For 1003 bytes in 5 parts, each part gets 200 and the last gets 203, with ranges
				// 0-199 through 800-1002.
				currentDownloadCnt = fileTotalSize / idownloadcnt;
				lastDownloadCnt = fileTotalSize - currentDownloadCnt
						* (idownloadcnt - 1);
				String strTmpFile;
				currentDownloadVector = new Vector<Download>(idownloadcnt);
				String strRandom;
				fList = new File[idownloadcnt];

				// Takes the base name between the last separator and the last dot, so
				// "/a/song.mp3" gives "song". The name needs a dot after its last separator, or
				// substring throws.
				strRandom = strDesFile.substring(
						strDesFile.lastIndexOf(File.separatorChar) + 1,
						strDesFile.lastIndexOf('.'));

				for (int i = 1; i <= idownloadcnt; i++) {
					long start;
					long end;
					Download download;

					if (i == idownloadcnt) {
						start = (i - 1) * currentDownloadCnt;
						end = fileTotalSize - 1;
					} else {
						start = (i - 1) * currentDownloadCnt;
						end = i * currentDownloadCnt - 1;
					}

					// Part i writes song1.x, song2.x and so on, with the same names on every run,
					// which lets a restart find earlier progress.
					strTmpFile = this.strTmpDir + strRandom + i + ".x";

					File fdownloaded = new File(strTmpFile);
					if (fdownloaded.exists()) {
						// On resume, the bytes this part already holds are skipped, so only the
						// rest is requested.
						start += fdownloaded.length();
					}

					fList[i - 1] = new File(strTmpFile);

					download = new Download(i, start, end, this.strWebURL,
							strTmpFile);

					currentDownloadVector.add(download);

					Log.i(TAG, "start = " + start);
					Log.i(TAG, "end = " + end);
					Log.i(TAG, "fileTotalSize = " + fileTotalSize);

				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return result;

	}

	public void run() {

		int i = 0;

		for (i = 0; i < currentDownloadVector.size(); i++) {
			Download download = currentDownloadVector.get(i);
			download.start();
		}

		boolean downloadresult = true;

		Date date = new Date();
		long lasttime = date.getTime();
		long lastSum = 0;

		while (downloadresult) {
			try {
				sleep(500);
				if (!stop) {
					downloadtotal = 0;
					boolean partsRunning = false;
					for (i = 0; i < currentDownloadVector.size(); i++) {
						Download download = currentDownloadVector.get(i);
						// Alive is read before the bytes, so a part seen ended has its final count.
						partsRunning |= download.isAlive();
						downloadtotal += download.getBytesum();
					}
					// Only an exact match counts as done; any other total keeps polling while some
					// part is still alive.
					if (this.fileTotalSize != downloadtotal) {
						// Long arithmetic truncates: 502 of 1003 bytes gives 50.
						percntInt = (int) (100 * downloadtotal / fileTotalSize);

						Date date1 = new Date();
						long thistime = date1.getTime();
						long iTimeDiff = thistime - lasttime;

						long deltasum = (downloadtotal) - (lastSum);
						// The speed uses the bytes gained since the previous poll over the real
						// elapsed time, not the nominal 500 ms.
						strSpeed = formaSpeed(deltasum, iTimeDiff);
						
						lasttime = thistime;
						lastSum = downloadtotal;
						// Every part has ended short of the total (retries spent, or no usable
						// length): the download failed. The loop ends with percntInt below 100 and
						// the parts stay, as on stop.
						downloadresult = partsRunning;
					} else {
						Log.i(TAG, "multidownloadnew over!!!!!!!!!!");
						for (i = 0; i < currentDownloadVector.size(); i++) {
							Download download = currentDownloadVector.get(i);
							download.interrupt();
						}
						currentDownloadVector.clear();

						Log.i(TAG, "strDesFile = " + strDesFile);

						// fList holds the temp files in part order 1 to n, the same order their
						// ranges take in the file.
						FileUtil.Filecombine(fList, strDesFile);
						this.percntInt = 100;
						downloadresult = false;
					}
				} else {
					// A stop ends the loop without combining. Each part stops at its next read,
					// and its temp file stays for resuming.
					for (i = 0; i < currentDownloadVector.size(); i++) {
						Download download = currentDownloadVector.get(i);
						download.runStop(stop);
					}
					break;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		super.run();
	}

	public int getPercntInt() {
		return percntInt;
	}

	public void stopRun() {
		stop = true;
	}

	public void setPercntInt(int percntInt) {
		this.percntInt = percntInt;
	}

	public long getFileTotalSize() {
		return fileTotalSize;
	}

	public long getFileDownloadTotal() {
		return downloadtotal;
	}

	private String formaSpeed(long bData, long iTimeMS) {
		String strSpeed;
		if (iTimeMS == 0) {
			strSpeed = "0KB/s";
		} else {
			// Bytes per second: 51200 bytes over 500 ms gives 102400, shown as "100KB/s".
			long iSpeed = 1000 * bData / iTimeMS;

			strSpeed = Definition.FormatSpeed(iSpeed);
		}
		return strSpeed;
	}

	public String getSpeed() {
		return strSpeed;
	}

}
