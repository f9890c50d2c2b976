/*
 * A thread that fetches one byte range of a URL with an HTTP Range header and appends it to a
 * file, keeping a running byte count that another thread can poll. Construction opens the output
 * in append mode and makes a first connection. run() then goes through runControl, which calls
 * runCont until an attempt counter passes its limit. Each read advances startPos, so a retry asks
 * only for the bytes still missing. runStop and runIntercept let another thread end or restart the
 * transfer from inside the read loop.
 */
package com.rw.utils;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;

public class Download extends Thread {
	URL url;
	private FileOutputStream fsOutput;
	private int byteread = 0;// 读取到的字节数
	/**
	 * Volatile because the monitoring thread reads it through getBytesum() while this thread
	 * writes it.
	 */
	private volatile long bytesum = 0;// 总共写入的字节数
	private long startPos = -1; //线程开始位置
	private long endPos = -1; //线程终止位置
	private String desFile; //目标文件
	private double percent; //下载进度百分比
	private boolean flag = true;
	private int percntInt;
	private long downSize; //下载文件的大小

	/**
	 * iRun starts at 1 and runControl increments it before checking, so attempts run at iRun 2
	 * through 10: nine tries before flag turns false.
	 */
	private int iRunTotle = 10;
	private int iRun = 1;
	private boolean intercept = false;
	private boolean stop = false;

	URLConnection conn = null;
	
	private String webURL; //下载地址
	private int timeout;
	private String tmpFile;
	private int index = 0;

	public Download(int index, long startPos, long endPos, String strWebURL,
			String strDesFile) {
		this.startPos = startPos;
		this.endPos = endPos;
		// The range is inclusive: start 0 and end 199 give 200 bytes.
		downSize = endPos - startPos + 1;
		this.index = index;
		desFile = strDesFile;
		webURL = strWebURL;
		initDownload(strWebURL);
	}

	public Download(int index, String strWebURL, String strDesFile) {
		this.index = index;
		desFile = strDesFile;
		webURL = strWebURL;
		initDownload(strWebURL);

		// getContentLength is -1 when the server sends no length. That makes endPos -2, so runCont
		// takes its finished branch at once.
		downSize = getFileSize(strWebURL);

		startPos = 0;
		endPos = downSize - 1;
	}

	public void run() {
		// A part whose output file could not be opened fetches nothing.
		if (fsOutput != null)
			runControl();
	}

	/**
	 * This is also the retry path. runCont calls it again on IOException, timeout or intercept, so
	 * each retry is a nested call on the same stack.
	 */
	private void runControl() {
		iRun++;
		if (iRun > iRunTotle)
			setFlag(false);
		else
			runCont();
	}

	private void initDownload(String strWebURL) {
		// desFile must contain "/", or substring throws. Its folder, the part before the last "/",
		// is created.
		String strFoldTmp = desFile
				.substring(0, desFile.lastIndexOf("/"));
		FileUtil.folderExistOrCreate(strFoldTmp);

		try {
			// 以追加方式创建输出流对象
			tmpFile = desFile;
			File file = new File(tmpFile);
			if (file.exists()) {
				bytesum += file.length();
			}
			// Append mode keeps the earlier bytes, which matches the existing length added to
			// bytesum above.
			fsOutput = new FileOutputStream(tmpFile, true);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			setFlag(false);
		}

		try {
			url = new URL(strWebURL);

			try {
				conn = url.openConnection();
			} catch (SocketTimeoutException e) {
				setFlag(false);
			} catch (IOException e) {

				e.printStackTrace();
				setFlag(false);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			setFlag(false);
		}
		
	}

	private int getFileSize(String strWebURL) {
		int fileSize = 0;
		try {
			fileSize = conn.getContentLength();
		} catch (Exception e) {
			e.printStackTrace();
			setFlag(false);
		}

		return fileSize;
	}

	private void runCont() {
		try {

			Log.i("ZXL", "start=" + startPos + ", end=" + endPos + ", destfile=" + desFile);
			
			if (startPos <= endPos) {// 文件未下载完毕

				try {
					conn = null;
					conn = url.openConnection();
					// Allows ten seconds to connect and twenty between reads. A read timeout
					// surfaces as an IOException and lands in the retry at the end of runCont.
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(20000);

				} catch (SocketTimeoutException e) {
					runControl();
				} finally {
					DecimalFormat df = new DecimalFormat("0");
					// DecimalFormat "0" writes the long positions with no grouping or decimals,
					// for example bytes=200-399.
					String strRange = "bytes=" + df.format(startPos) + "-"
							+ df.format(endPos);
					conn.setRequestProperty("Range", strRange);

					timeout = conn.getConnectTimeout();

					InputStream inStream = conn.getInputStream();
					byte[] buffer = new byte[1024];

					// stop ends all retries by pushing iRun to the limit. intercept starts a new
					// attempt before leaving this loop. Only bytes written count in bytesum, so the
					// monitor sees a part complete once its last buffer is in the file.
					while ((byteread = inStream.read(buffer)) != -1) {
						if (stop) {
							iRun = iRunTotle;
							setFlag(false);
							break;
						} else if (intercept) {
							intercept = false;
							runControl();
							break;
						}
						fsOutput.write(buffer, 0, byteread);
						bytesum += byteread;
						if (bytesum == this.downSize) {
							if (!tmpFile.equals(desFile))
								FileUtil.fileRename(tmpFile, desFile);
							this.setPercent(100);
						} else {
							this.setPercent((double) bytesum / downSize * 100);
						}
						// Moving startPos makes the next Range request begin after the last byte
						// written.
						this.startPos += byteread;
					}
					fsOutput.close();
					if (stop) {
						inStream.close();
						conn = null;
						url = null;
					}
				}
			}
			else //开始位置大于结束位置,视为下载完毕
			{
				this.setFlag(false);
				if (!tmpFile.equals(desFile))
					FileUtil.fileRename(tmpFile, desFile);
			}
		} catch (IOException e) {
			runControl();
		}
	}

	public void runIntercept(boolean beSt) {
		this.intercept = beSt;
	}

	public void runStop(boolean beSt) {
		this.stop = beSt;
	}

	/**
	 * Rounds half up by adding 0.5 and cutting the decimal text at the point: 2.4 gives "2.9",
	 * hence 2, and 2.6 gives "3.1", hence 3.
	 */
	public int getInt(double x) {
		double d = x + 0.5;
		String str = d + "";
		int ints = Integer.parseInt(str.substring(0, str.indexOf('.')));
		return ints;
	}

	public double getPercent() {
		return percent;
	}
	
	public int getTimeOut() {
		return timeout;
	}

	public void setPercent(double percnt) {
		this.percent = percnt;
	}

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public long getStartPos() {
		return startPos;
	}

	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}

	public long getEndPos() {
		return endPos;
	}

	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}

	public long getBytesum() {
		return bytesum;
	}

}
