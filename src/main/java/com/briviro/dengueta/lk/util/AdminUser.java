package com.briviro.dengueta.lk.util;

/**
 * One user of the service, as AdminAdapter shows it.
 */
public class AdminUser {

	String UserName;
	String UserRole;
	String Area;

	public AdminUser(String _UserName, String _UserRole, String _Area) {
		this.UserName = _UserName;
		this.UserRole = _UserRole;
		this.Area = _Area;
	}

	public String getUserName() {
		return UserName;
	}

	public String getUserRole() {
		return UserRole;
	}

	public String getArea() {
		return Area;
	}
}
