/*
 * Opens the SQLite file named in RGDatastoreDefinition at its VERSION and builds the schema by
 * reflection. For each class in Tables it calls a static no-argument method by name: CREATE_SQL
 * when the database is created, UPDATE_SQL when it is upgraded. It runs the returned SQL only when
 * that SQL is not null. A class without the method, or whose call throws, is skipped without
 * error.
 */
package com.melvodor.reengo.datastore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RGDatastore extends SQLiteOpenHelper {

	public RGDatastore(Context context) {
		super(context, RGDatastoreDefinition.FILE, null,
				RGDatastoreDefinition.VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (Class<?> c : RGDatastoreDefinition.Tables) {
			try {
				Method m = c.getMethod(RGDatastoreDefinition.CREATE_SQL);
				// invoke(null) works only because the builders are static.
				String sql = (String) m.invoke(null);
				if (sql != null) {
					db.execSQL(sql);
				}
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int version, int newVersion) {
		// The old and new version numbers are not consulted; every table's updateSql runs on each
		// upgrade.
		for (Class<?> c : RGDatastoreDefinition.Tables) {
			try {
				// CallLog has no updateSql, so it ends in NoSuchMethodException here and is
				// skipped by the catches below.
				Method m = c.getMethod(RGDatastoreDefinition.UPDATE_SQL);
				String sql = (String) m.invoke(null);
				if (sql != null) {
					db.execSQL(sql);
				}
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
		
	}

}
