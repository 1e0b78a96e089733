/*
 * A lazily created process-wide singleton whose fields keep their values until overwritten.
 * BroadcastService reads getArea for report downloads. Only UserName and Area can be read back.
 */
package com.briviro.dengueta.lk.util;

/**
 * Process-wide holder of the logged-in user's details, filled by Admin after a successful login.
 */
public class GlobalData {

	private static GlobalData instance;

	String UserId;
	String Role;
	String UserName;
	String Phone;
	String Email;
	String Area;

	public static synchronized GlobalData getInstance() {
		// getInstance is synchronized so two threads cannot each make an instance; the setters are
		// not synchronized.
		if (instance == null) {
			instance = new GlobalData();
		}
		return instance;
	}

	public void setUserId(String userId) {
		UserId = userId;
	}

	public void setRole(String role) {
		Role = role;
	}

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

	public void setPhone(String phone) {
		Phone = phone;
	}

	public void setEmail(String email) {
		Email = email;
	}

	public String getArea() {
		return Area;
	}

	public void setArea(String area) {
		Area = area;
	}
}
