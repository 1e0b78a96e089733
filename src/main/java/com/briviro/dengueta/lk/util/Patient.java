/*
 * Holds one patient as seven strings, age and status included, filled through either constructor
 * or the setters and read by the list adapters. The six-argument constructor leaves Status null,
 * so such a patient suits only adapters that never parse the status. The seven-argument
 * constructor takes status first.
 */
package com.briviro.dengueta.lk.util;

public class Patient {

	/**
	 * The fields are package-private, so classes in this package can read or set them without the
	 * accessors.
	 */
	String PatientId;
	String PatientName;
	String PatientAge;
	String PatientGnd;
	String PatientAddress;
	String PatientPlace;
	String Status;

	public String getPatientId() {
		return PatientId;
	}

	public void setPatientId(String patientId) {
		PatientId = patientId;
	}

	public String getPatientName() {
		return PatientName;
	}

	public void setPatientName(String patientName) {
		PatientName = patientName;
	}

	public String getPatientAge() {
		return PatientAge;
	}

	public void setPatientAge(String patientAge) {
		PatientAge = patientAge;
	}

	public String getPatientGnd() {
		return PatientGnd;
	}

	public void setPatientGnd(String patientGnd) {
		PatientGnd = patientGnd;
	}

	public String getPatientAddress() {
		return PatientAddress;
	}

	public void setPatientAddress(String patientAddress) {
		PatientAddress = patientAddress;
	}

	public String getPatientPlace() {
		return PatientPlace;
	}

	public void setPatientPlace(String patientPlace) {
		PatientPlace = patientPlace;
	}

	public String getStatus() {
		return Status;
	}

	public void setStatus(String status) {
		Status = status;
	}

	public Patient(String _PatientId, String _PatientName,
			String _PatientAge, String _PatientGnd,
			String _PatientAddress, String _PatientPlace) {

		this.PatientId = _PatientId;
		this.PatientName = _PatientName;
		this.PatientAge = _PatientAge;
		this.PatientGnd = _PatientGnd;
		this.PatientAddress = _PatientAddress;
		this.PatientPlace = _PatientPlace;

	}
	/**
	 * Status comes before the ID here. Because every parameter is a String, swapping them still
	 * compiles.
	 */
	public Patient(String _Status,String _PatientId, String _PatientName,
				   String _PatientAge, String _PatientGnd,
				   String _PatientAddress, String _PatientPlace) {

		this.Status = _Status;
		this.PatientId = _PatientId;
		this.PatientName = _PatientName;
		this.PatientAge = _PatientAge;
		this.PatientGnd = _PatientGnd;
		this.PatientAddress = _PatientAddress;
		this.PatientPlace = _PatientPlace;

	}
}
