/*
 * Holds one list entry: a type (TYPE_FOLDER or TYPE_FILE), a title, an icon string, sum, size and
 * duration. The six-argument constructor takes sum, size, duration, type, title and icon in that
 * order, and setTime and getTime read and write duration.
 */
package com.rw.utils;

public class RingInfo {
	public static final int TYPE_FOLDER = 0;
	public static final int TYPE_FILE = 1;
	private int type;
	private String title;
	private String ico;
	private int sum;
	private long size;
	private int duration;

	public RingInfo() {
		super();
	}

	public RingInfo(int num, long len, int time, int t, String name, String ico) {
		super();
		this.sum = num;
		this.size = len;
		this.duration = time;
		this.type = t;
		this.title = name;
		this.ico = ico;
	}

	public void setSum(int num) {
		this.sum = num;
	}

	public int getSum() {
		return this.sum;
	}

	public void setSize(long len) {
		this.size = len;
	}

	public long getSize() {
		return this.size;
	}

	public void setTime(int t) {
		this.duration = t;
	}

	public int getTime() {
		return this.duration;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return this.type;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}
	
	public void setIco(String ico) {
		this.ico = ico;
	}

	public String getIco() {
		return this.ico;
	}
}
