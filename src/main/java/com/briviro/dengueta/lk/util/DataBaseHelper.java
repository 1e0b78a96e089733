package com.briviro.dengueta.lk.util;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * The local database: table moh keeps the read state of the MOH officer's patients, table phi the
 * verified state of the PHI's patients.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "dengue.db";

	public DataBaseHelper(Context context) {
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE moh (mohId TEXT, Status TEXT)");
		db.execSQL("CREATE TABLE phi (phiId TEXT, Status TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void createDataBase() throws IOException {
		try {
			getWritableDatabase();
		} catch (SQLException e) {
			throw new IOException("Unable to create database", e);
		}
	}

	public void openDataBase() throws SQLException {
		getWritableDatabase();
	}
}
