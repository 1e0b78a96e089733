/*
 * Holds the five strings of a report; the constructor sets them and the getters return them
 * unchanged.
 */
package com.briviro.dengueta.lk.util;

/**
 * One public report of a breeding site, as ReportAdapter shows it.
 */
public class Report {

	String PublicName;
	String Place;
	String Comment;
	String ImageName;
	String CurTime;

	/**
	 * Every argument is a String, so swapped arguments compile silently; the order is name, place,
	 * comment, image name, time.
	 */
	public Report(String _PublicName, String _Place, String _Comment,
			String _ImageName, String _CurTime) {
		this.PublicName = _PublicName;
		this.Place = _Place;
		this.Comment = _Comment;
		this.ImageName = _ImageName;
		this.CurTime = _CurTime;
	}

	public String getPublicName() {
		return PublicName;
	}

	public String getPlace() {
		return Place;
	}

	public String getComment() {
		return Comment;
	}

	public String getImageName() {
		return ImageName;
	}

	public String getCurTime() {
		return CurTime;
	}
}
