/*
 * Stores app data in SQLite through one shared manager: serialized key-value pairs, image bytes
 * keyed by URL, Facebook user rows, tag rows that link user ids to tags such as "REENGO_USER",
 * "FAVORITE_USER" and "BLOCK_USER", and call history rows. setDatastore must run first, because
 * every public data method asserts that the datastore is set. Each public method is synchronized
 * on the single instance. It opens a database from the datastore and runs its work, with writes
 * inside a transaction, then closes the cursor and database in finally. User rows from every query
 * pass through one cursor mapper, so each user query must select the twelve columns that mapper
 * reads.
 */
package com.melvodor.reengo.datastore;

import static junit.framework.Assert.assertNotNull;
import static junit.framework.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.melvodor.reengo.value.RGCallLogValue;
import com.melvodor.reengo.value.RGFacebookUserValue;
import com.melvodor.reengo.value.RGImageValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Callers reach the one instance through getInstance; the private constructor blocks other
 * instances.
 */
public class RGDatastoreManager {
	/**
	 * Created eagerly during class initialization, so getInstance never returns null.
	 */
	private final static RGDatastoreManager _instance = new RGDatastoreManager();
	
	/**
	 * Stays null until setDatastore runs. The data methods fetch a fresh database from it on every
	 * call and never cache the handle.
	 */
	private RGDatastore _datastore;
	
	/**
	 * constructor
	 */
	private RGDatastoreManager() {
		_datastore = null;
	}
	
	/**
	 * @return RGDatastoreManager
	 */
	public static RGDatastoreManager getInstance() {
		return _instance;
	}

	/**
	 * Must be called before any data method. A null argument fails the junit assertion with an
	 * AssertionFailedError instead of being stored.
	 */
	public void setDatastore(RGDatastore datastore) {
		assertNotNull(datastore);
		_datastore = datastore;
	}
	
	/**
	 * Serializes value with Java object serialization and writes the bytes under key with INSERT
	 * OR REPLACE. If serialization throws an IOException, it is caught before
	 * setTransactionSuccessful, so endTransaction rolls back and nothing is written.
	 */
	public synchronized void setValue(String key, Serializable value) {
		assertNotNull(_datastore);
		assertNotNull(key);
		assertNotNull(value);
		
		SQLiteDatabase db = null;
		
		try {
			db = _datastore.getWritableDatabase();
			
			// The transaction opens before serialization. The finally block commits it only if
			// setTransactionSuccessful was reached, and rolls it back otherwise.
			db.beginTransaction();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(os);
			oos.writeObject(value);
			
			ContentValues values = new ContentValues();
			values.put("c_key", key);
			values.put("c_value", os.toByteArray());
			// replaceOrThrow throws SQLException on failure; it is not caught here, so it
			// propagates after the finally block rolls back and closes.
			db.replaceOrThrow("key_value_table", null, values);
			db.setTransactionSuccessful();
		} catch (IOException e) {
			
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public synchronized <T> T getValue(String key) {
		assertNotNull(_datastore);
		assertNotNull(key);
		
		SQLiteDatabase db = null;
		Cursor c = null;
		T value = null;
		
		try {
			db = _datastore.getReadableDatabase();
			
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables("key_value_table");
			
			String[] projectionIn = {
					"c_value"
			};
			
			// The key is bound as a parameter, and only the first matching row is decoded.
			c = queryBuilder.query(db, projectionIn, "c_key = ?", new String[]{ key }, null, null, null);
			if (c.moveToFirst()) {
				byte[] data = c.getBlob(c.getColumnIndex("c_value"));
				
				ByteArrayInputStream is = new ByteArrayInputStream(data);
				ObjectInputStream ois = new ObjectInputStream(is);
				value = (T)ois.readObject();
			}
			
		} catch (StreamCorruptedException e) {
			
		} catch (IOException e) {
			
		} catch (ClassNotFoundException e) {
			
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		
		return value;
	}
	
	/**
	 * Deleting a key that has no row commits an empty change and throws nothing.
	 */
	public synchronized void deleteValue(String key) {
		assertNotNull(_datastore);
		assertNotNull(key);
		
		SQLiteDatabase db = null;
		
		try {
			db = _datastore.getWritableDatabase();
			
			db.beginTransaction();
			db.delete("key_value_table", "c_key = ?", new String[]{ key });
			db.setTransactionSuccessful();
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
	}
	
	/**
	 * Writes the URL and raw bytes with INSERT OR REPLACE. A NullPointerException raised inside
	 * the try is caught before the commit call, so the transaction rolls back and no row is
	 * written.
	 */
	public synchronized void setImage(RGImageValue image) {
		assertNotNull(_datastore);
		assertNotNull(image);

		SQLiteDatabase db = null;
		
		try {
			db = _datastore.getWritableDatabase();
			
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("c_image_url", image.getUrl());
			values.put("c_image_data", image.getImageData());
			db.replaceOrThrow("image_cache_table", null, values);
			db.setTransactionSuccessful();
		} 
		catch(NullPointerException e){
			
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
	}
	
	/**
	 * Wraps the cached bytes in a new RGImageValue with the requested url, or returns null when
	 * that url has no row.
	 */
	public synchronized RGImageValue getImage(
			String url)
	{
		assertNotNull(_datastore);
		assertNotNull(url);
		
		SQLiteDatabase db = null;
		Cursor c = null;
		RGImageValue image = null;
		
		try {
			db = _datastore.getReadableDatabase();
			
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables("image_cache_table");
			
			String[] projectionIn = {
					"c_image_data"
			};
			
			c = queryBuilder.query(db, projectionIn, "c_image_url = ?", new String[]{ url }, null, null, null);
			if (c.moveToFirst()) {
				byte[] data = c.getBlob(c.getColumnIndex("c_image_data"));
				
				image = new RGImageValue(url, data);
			}
			
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		
		return image;
	}
	
	/**
	 * Writes one user in its own transaction. isMyData picks the MY_DATA or FRIEND_DATA marker
	 * stored in c_is_my_data.
	 */
	public synchronized void setFacebookUser(RGFacebookUserValue user, boolean isMyData) {
		assertNotNull(_datastore);
		assertNotNull(user);
		
		SQLiteDatabase db = null;
		
		try {
			db = _datastore.getWritableDatabase();
			
			db.beginTransaction();
			__setFacebookUser(db, user, isMyData);
			db.setTransactionSuccessful();
		}
		finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
	}
	
	/**
	 * Writes every user in one transaction, so a failure on any element rolls back the users
	 * before it in the list. An empty list commits no changes.
	 */
	public synchronized void setFacebookUsers(List<RGFacebookUserValue> users, boolean isMyData) {
		assertNotNull(_datastore);
		assertNotNull(users);
		
		SQLiteDatabase db = null;
		
		try {
			db = _datastore.getWritableDatabase();

			db.beginTransaction();
			for (RGFacebookUserValue user : users) {
				__setFacebookUser(db, user, isMyData);
			}
			db.setTransactionSuccessful();
		}
		finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
	}
	
	/**
	 * Looks the user up by uid alone, whatever its c_is_my_data marker, and returns null when no
	 * row matches.
	 */
	public synchronized RGFacebookUserValue getFacebookUser(long id) {
		assertNotNull(_datastore);
		
		SQLiteDatabase db = null;
		Cursor c = null;
		RGFacebookUserValue user = null;
		
		try {
			db = _datastore.getReadableDatabase();
			
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables("facebook_user_table");
			
			String[] projectionIn = {
					"c_uid",
					"c_first_name",
					"c_middle_name",
					"c_last_name",
					"c_name",
					"c_pic_small",
					"c_pic_big",
					"c_pic_square",
					"c_pic",
					"c_sex",
					"c_locale",
					"c_username"
			};

			String whereClause = "c_uid = ?";
			String[] whereArgs = new String[] {String.valueOf(id)};
			
			c = queryBuilder.query(db, projectionIn, whereClause, whereArgs, null, null, null);
			if (c.moveToFirst()) {
				user = __getFacebookUser(c);
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		
		return user;
	}
	
	/**
	 * Returns an empty list, never null, when no row carries the chosen marker.
	 */
	public synchronized List<RGFacebookUserValue> getFacebookUsers(boolean isMyData) {
		assertNotNull(_datastore);
		
		SQLiteDatabase db = null;
		Cursor c = null;
		List<RGFacebookUserValue> users = new ArrayList<RGFacebookUserValue>();
		
		try {
			db = _datastore.getReadableDatabase();
			
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables("facebook_user_table");
			
			String[] projectionIn = {
					"c_uid",
					"c_first_name",
					"c_middle_name",
					"c_last_name",
					"c_name",
					"c_pic_small",
					"c_pic_big",
					"c_pic_square",
					"c_pic",
					"c_sex",
					"c_locale",
					"c_username"
			};
			
			String whereClause = "c_is_my_data = ?";
			// Picks the marker with the same ternary as __setFacebookUser, so rows written with a
			// given isMyData are read back by the same flag.
			String[] whereArgs = new String[] {String.valueOf(isMyData ? RGDatastoreDefinition.FacebookUser.MY_DATA : RGDatastoreDefinition.FacebookUser.FRIEND_DATA)};
			
			// Sorts by last name and then first name, ignoring case, so "adams" comes before
			// "Baker".
			c = queryBuilder.query(db, projectionIn, whereClause, whereArgs, null, null,
					"(c_last_name COLLATE NOCASE ), (c_first_name COLLATE NOCASE )");
			
			if (c.moveToFirst()) {
				do {
					RGFacebookUserValue user = __getFacebookUser(c);
					users.add(user);
				} while(c.moveToNext());
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		
		return users;
	}
	
	/**
	 * Returns friend rows whose uid has a "REENGO_USER" tag, sorted by last and then first name,
	 * ignoring case.
	 */
	public synchronized List<RGFacebookUserValue> getReengoUsers() {
		assertNotNull(_datastore);
		
		SQLiteDatabase db = null;
		Cursor c = null;
		List<RGFacebookUserValue> users = new ArrayList<RGFacebookUserValue>();
		
		try {
			db = _datastore.getReadableDatabase();

			String query = "SELECT c_uid, c_first_name, c_middle_name, c_last_name, c_name, c_pic_small, c_pic_big, c_pic_square, c_pic, c_sex, c_locale, c_username"
					+ " FROM facebook_user_table"
					+ " WHERE c_uid IN (SELECT c_uid FROM user_meta_info_table WHERE c_meta_tag = ?)"
					+ " AND c_is_my_data = ?"
					+ " ORDER BY c_last_name COLLATE NOCASE ,c_first_name COLLATE NOCASE ";

			c = db.rawQuery(query, new String[]{"REENGO_USER", String.valueOf(RGDatastoreDefinition.FacebookUser.FRIEND_DATA)});
			
			if (c.moveToFirst()) {
				do {
					RGFacebookUserValue user = __getFacebookUser(c);
					users.add(user);
				} while(c.moveToNext());
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}

		return users;
	}
	
	/**
	 * Matches names by prefix on first, middle or last name among friend rows. An empty searchWord
	 * fails the assertion.
	 */
	public synchronized List<RGFacebookUserValue> searchUsers (String searchWord, boolean isAll) {
		assertNotNull(_datastore);
		assertNotNull(searchWord);
		assertTrue(!searchWord.equals(""));
		
		SQLiteDatabase db = null;
		Cursor c = null;

		List<RGFacebookUserValue> users = new ArrayList<RGFacebookUserValue>();

		try {
			db = _datastore.getReadableDatabase();
			
			String query = "SELECT c_uid, c_first_name, c_middle_name, c_last_name, c_name, c_pic_small, c_pic_big, c_pic_square, c_pic, c_sex, c_locale, c_username"
					+ " FROM facebook_user_table"
					+ " WHERE c_is_my_data = " + String.valueOf(RGDatastoreDefinition.FacebookUser.FRIEND_DATA)
					+ " AND (c_first_name LIKE ? OR c_middle_name LIKE ? OR c_last_name LIKE ? ) ";

			// When isAll is false, results are limited to uids tagged "REENGO_USER"; the tag is
			// written inline, so no extra bind argument is needed.
			if(!isAll){
				query += " AND c_uid IN (SELECT c_uid FROM user_meta_info_table WHERE c_meta_tag = 'REENGO_USER')";
			}
								
					// GROUP BY c_uid returns each uid once, even when one person matches on
					// several name columns.
					query += " GROUP BY c_uid"
					+ " ORDER BY c_last_name COLLATE NOCASE ,c_first_name COLLATE NOCASE ";

			// Each pattern is searchWord plus "%", so "Jo" becomes "Jo%" and matches "John" and
			// "Jones" but not "Mojo". Any % or _ inside searchWord also acts as a wildcard.
			c = db.rawQuery(query, new String[]{searchWord + "%", searchWord + "%", searchWord + "%"});
			
			if (c.moveToFirst()) {
				do {
					RGFacebookUserValue user = __getFacebookUser(c);
					users.add(user);
				} while(c.moveToNext());
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		
		return users;
	}
	
	/**
	 * Returns friend rows tagged "FAVORITE_USER". Unlike getFavoriteUsers, it does not also
	 * require the "REENGO_USER" tag.
	 */
	public synchronized List<RGFacebookUserValue> getFavoritesUsers() {
		assertNotNull(_datastore);
		
		SQLiteDatabase db = null;
		Cursor c = null;
		List<RGFacebookUserValue> users = new ArrayList<RGFacebookUserValue>();
		
		try {
			db = _datastore.getReadableDatabase();
			
			String query = "SELECT c_uid, c_first_name, c_middle_name, c_last_name, c_name, c_pic_small, c_pic_big, c_pic_square, c_pic, c_sex, c_locale, c_username"
					+ " FROM facebook_user_table"
					+ " WHERE c_uid IN (SELECT c_uid FROM user_meta_info_table WHERE c_meta_tag = ?)"
					+ " AND c_is_my_data = ?"
					+ " ORDER BY c_last_name COLLATE NOCASE ,c_first_name COLLATE NOCASE ";

			c = db.rawQuery(query, new String[]{"FAVORITE_USER", String.valueOf(RGDatastoreDefinition.FacebookUser.FRIEND_DATA)});
			
			if (c.moveToFirst()) {
				do {
					RGFacebookUserValue user = __getFacebookUser(c);
					users.add(user);
				} while(c.moveToNext());
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return users;
	}
	
	/**
	 * With isFavorites true, returns friends tagged both "FAVORITE_USER" and "REENGO_USER". With
	 * false, returns "REENGO_USER" friends that lack the "FAVORITE_USER" tag.
	 */
	public synchronized List<RGFacebookUserValue> getFavoriteUsers(boolean isFavorites) {
		assertNotNull(_datastore);
		
		SQLiteDatabase db = null;
		Cursor c = null;
		List<RGFacebookUserValue> users = new ArrayList<RGFacebookUserValue>();
		
		try {
			db = _datastore.getReadableDatabase();
			// The fragment ends in "(SELECT " and the next query piece finishes that subquery, so
			// the chosen IN or NOT IN applies to the "FAVORITE_USER" subquery only.
			String in;
			if (isFavorites) {
				in = " IN " + "(SELECT ";
			} else{
				in = " NOT IN " + "(SELECT ";
			}
			String query = "SELECT c_uid, c_first_name, c_middle_name, c_last_name, c_name, c_pic_small, c_pic_big, c_pic_square, c_pic, c_sex, c_locale, c_username"
					+ " FROM facebook_user_table"
					+ " WHERE c_uid"
					+ in 
					+ "c_uid FROM user_meta_info_table WHERE c_meta_tag = ?)"
					+ " AND c_uid IN (SELECT c_uid FROM user_meta_info_table WHERE c_meta_tag = ?)"
					+ " AND c_is_my_data = ?"
					+ " ORDER BY c_last_name COLLATE NOCASE ,c_first_name COLLATE NOCASE ";
			// Bind order follows the placeholders: the first binds the favorite tag, the second
			// the reengo tag, the third the friend marker.
			c = db.rawQuery(query, new String[]{"FAVORITE_USER", "REENGO_USER", String.valueOf(RGDatastoreDefinition.FacebookUser.FRIEND_DATA)});
			
			if (c.moveToFirst()) {
				do {
					RGFacebookUserValue user = __getFacebookUser(c);
					users.add(user);
				} while(c.moveToNext());
			}			
		}
		finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		
		return users;
	}
	
	/**
	 * Returns friend rows tagged "BLOCK_USER", sorted the same way as the other user lists.
	 */
	public synchronized List<RGFacebookUserValue> getBlockedUsers() {
		assertNotNull(_datastore);
		
		SQLiteDatabase db = null;
		Cursor c = null;
		List<RGFacebookUserValue> users = new ArrayList<RGFacebookUserValue>();
		
		try {
			db = _datastore.getReadableDatabase();
			
			String query = "SELECT c_uid, c_first_name, c_middle_name, c_last_name, c_name, c_pic_small, c_pic_big, c_pic_square, c_pic, c_sex, c_locale, c_username"
					+ " FROM facebook_user_table"
					+ " WHERE c_uid IN (SELECT c_uid FROM user_meta_info_table WHERE c_meta_tag = ?)"
					+ " AND c_is_my_data = ?"
					+ " ORDER BY c_last_name COLLATE NOCASE ,c_first_name COLLATE NOCASE ";
			c = db.rawQuery(query, new String[]{"BLOCK_USER", String.valueOf(RGDatastoreDefinition.FacebookUser.FRIEND_DATA)});
			
			if (c.moveToFirst()) {
				do {
					RGFacebookUserValue user = __getFacebookUser(c);
					users.add(user);
				} while(c.moveToNext());
			}			
		}
		finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		
		return users;
	}
	
	/**
	 * Deletes only the user row. Tags in user_meta_info_table and call history rows for that uid
	 * stay in place.
	 */
	public synchronized void removeFacebookUser(long uid) {
		assertNotNull(_datastore);
		
		SQLiteDatabase db = null;
		
		try {
			db = _datastore.getWritableDatabase();
			
			db.beginTransaction();
			db.delete("facebook_user_table", "c_uid = ?", new String[] {String.valueOf(uid)});
			db.setTransactionSuccessful();
		}
		finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
	}
	
	/**
	 * Deletes each uid string in one transaction; ids with no row delete nothing.
	 */
	public synchronized void removeFacebookUser(List <String> uidList) {
		assertNotNull(_datastore);
		assertNotNull(uidList);
		
		SQLiteDatabase db = null;
		
		try {
			db = _datastore.getWritableDatabase();
			
			db.beginTransaction();
			for (String uid : uidList) {
				db.delete("facebook_user_table", "c_uid = ?", new String[] {uid});
			}
			db.setTransactionSuccessful();
		}
		finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
	}
	
	/**
	 * Adds a tag for uid with INSERT OR REPLACE. No user row needs to exist for the tag to be
	 * written.
	 */
	public synchronized void setUserMetaInfo(long uid, String metaInfo) {
		assertNotNull(_datastore);
		assertNotNull(metaInfo);
		assertTrue(!metaInfo.equals(""));
		
		SQLiteDatabase db = null;
		
		try {
			db = _datastore.getWritableDatabase();
			
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("c_uid", uid);
			values.put("c_meta_tag", metaInfo);
			db.replaceOrThrow("user_meta_info_table", null, values);
			db.setTransactionSuccessful();
		}
		finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
	}
	
	/**
	 * Each Long is unboxed into long as the loop runs, and all tags are written in one
	 * transaction. A null element throws during unboxing and rolls back the tags before it.
	 */
	public synchronized void setUserMetaInfo(List<Long> uid, String metaInfo) {
		assertNotNull(_datastore);
		assertNotNull(metaInfo);
		assertTrue(!metaInfo.equals(""));
		
		SQLiteDatabase db = null;
		
		try {
			db = _datastore.getWritableDatabase();
			db.beginTransaction();
			for (long id : uid) {
				ContentValues values = new ContentValues();
				values.put("c_uid", id);
				values.put("c_meta_tag", metaInfo);
				db.replaceOrThrow("user_meta_info_table", null, values);
			}
			db.setTransactionSuccessful();
		}
		finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
	}
	
	/**
	 * Returns every uid that carries the tag. The query has no ORDER BY, so the order of the list
	 * is not defined.
	 */
	public synchronized List<Long> getUsersFromMetaInfo(String metaInfo) {
		assertNotNull(_datastore);
		assertNotNull(metaInfo);
		assertTrue(!metaInfo.equals(""));
		
		SQLiteDatabase db = null;
		Cursor c = null;
		List<Long> result = new ArrayList<Long>();
		
		try {
			db = _datastore.getReadableDatabase();
			
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables("user_meta_info_table");
			
			String[] projectionIn = {
					"c_uid",
			};

			c = queryBuilder.query(
					db,
					projectionIn,
					"c_meta_tag = ? ",
					new String[] {
							metaInfo
					},
					null, null, null);
			
			if(c.moveToFirst()) {
				do {
					long uid = c.getLong(c.getColumnIndex("c_uid"));
					result.add(uid);
				} while(c.moveToNext());
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return result;
	}
	
	/**
	 * Returns all tags stored for one user, or an empty list when it has none.
	 */
	public synchronized List<String> getMetaInfoFromUser(long facebookId) {
		assertNotNull(_datastore);
		
		SQLiteDatabase db = null;
		Cursor c = null;
		List<String> result = new ArrayList<String>();
		
		try {
			db = _datastore.getReadableDatabase();
			
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables("user_meta_info_table");
			
			String[] projectionIn = {
					"c_meta_tag"
			};

			c = queryBuilder.query(
					db,
					projectionIn,
					"c_uid = ? ",
					new String[] {
							String.valueOf(facebookId)
					}, null, null, null);
			
			if(c.moveToFirst()) {
				do {
					String metaInfo = c.getString(c.getColumnIndex("c_meta_tag"));
					result.add(metaInfo);
				} while(c.moveToNext());
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return result;
	}
	
	/**
	 * Removes only the row that matches both uid and tag, so the user's other tags remain.
	 */
	public synchronized void deleteUserMetaInfo(long uid, String metaInfo) {
		assertNotNull(_datastore);
		assertNotNull(metaInfo);
		assertTrue(!metaInfo.equals(""));
		
		SQLiteDatabase db = null;
		
		try {
			db = _datastore.getWritableDatabase();
			
			db.beginTransaction();
			db.delete(
					"user_meta_info_table",
					"c_uid = ? "
							+ " AND c_meta_tag = ?",
					new String[] {
							String.valueOf(uid),
							metaInfo
					});
			db.setTransactionSuccessful();
		}
		finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
	}
	
	/**
	 * Removes the same tag for each id in one transaction; ids without that tag delete nothing.
	 */
	public synchronized void deleteUserMetaInfo(List<Long> uid, String metaInfo) {
		assertNotNull(_datastore);
		assertNotNull(uid);
		assertNotNull(metaInfo);
		assertTrue(!metaInfo.equals(""));
		
		SQLiteDatabase db = null;
		
		try {
			db = _datastore.getWritableDatabase();
			
			db.beginTransaction();
			for (Long id : uid) {
				db.delete(
						"user_meta_info_table",
						"c_uid = ? "
								+ " AND c_meta_tag = ?",
						new String[] {
								String.valueOf(id),
								metaInfo
						});
			}
			db.setTransactionSuccessful();
		}
		finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
	}
	
	/**
	 * Writes one call row with INSERT OR REPLACE. The c_call_me and c_status strings must use the
	 * values the getCallLog filters compare against: "ME" or "FRIENDS", and "MISS".
	 */
	public synchronized void setCallLog(RGCallLogValue callHistory) {
			assertNotNull(_datastore);
			assertNotNull(callHistory);

			SQLiteDatabase db = null;
			
			try {
				db = _datastore.getWritableDatabase();
				
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("c_call_id", callHistory.getCallId());
				values.put("c_datetime", callHistory.getDatetime());
				values.put("c_caller", callHistory.getCallerFacebookId());
				values.put("c_callee", callHistory.getCalleeFacebookId());
				values.put("c_call_me", callHistory.getCallMe());
				values.put("c_status", callHistory.getStatue());
				db.replaceOrThrow("call_history_table", null, values);
				db.setTransactionSuccessful();
			} finally {
				if (db != null) {
					db.endTransaction();
					db.close();
				}
			}
	}
	
	/**
	 * Returns calls newest first by c_datetime, keeping only rows whose caller and callee both
	 * have a user row. Each row costs two extra lookups.
	 */
	public synchronized List <RGCallLogValue> getCallLog(boolean missOnly) {
		assertNotNull(_datastore);
		
		SQLiteDatabase db = null;
		Cursor c = null;
		List<RGCallLogValue> result = new ArrayList<RGCallLogValue>();
		
		try {
			db = _datastore.getReadableDatabase();
			
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables("call_history_table");
			
			String[] projectionIn = {
					"c_call_id",
					"c_datetime",
					"c_caller",
					"c_callee",
					"c_call_me",
					"c_status"
			};

			// When missOnly is true, only rows with c_status exactly "MISS" are read; otherwise
			// the whole table is read.
			if(missOnly) {
				c = queryBuilder.query(
						db,
						projectionIn,
						"c_status = ? ",
						new String[] {
								"MISS"
						},
						null, null, "c_datetime DESC ");
			} else {
				c = queryBuilder.query(
						db,
						projectionIn,
						null,
						null,
						null, null, "c_datetime DESC ");
			}
			
			if(c.moveToFirst()) {
				do {
					RGCallLogValue model = __getCallLog(c);
					// getCallLog is synchronized and holds this lock, and __getFacebookUserValue
					// is private and not synchronized, so each lookup here runs inside that lock.
					// Each lookup takes its own reference to the open database, so its close
					// leaves the database open for the outer cursor c.
					RGFacebookUserValue calleeUser = __getFacebookUserValue(model.getCalleeFacebookId());
					// only keep entries whose callee and caller are both known users
					if(calleeUser != null && __getFacebookUserValue(model.getCallerFacebookId()) != null){
						result.add(model);
					}
				} while(c.moveToNext());
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return result;
	}
	
	/**
	 * Returns up to 20 of the newest calls with one friend. Unlike the other getCallLog, it does
	 * not check that the users exist.
	 */
	public synchronized List <RGCallLogValue> getCallLog(long friendId) {
		assertNotNull(_datastore);
		
		SQLiteDatabase db = null;
		Cursor c = null;
		List<RGCallLogValue> result = new ArrayList<RGCallLogValue>();
		
		try {
			db = _datastore.getReadableDatabase();
			
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables("call_history_table");
			
			String[] projectionIn = {
					"c_call_id",
					"c_datetime",
					"c_caller",
					"c_callee",
					"c_call_me",
					"c_status"
			};

			c = queryBuilder.query(
					db,
					projectionIn,
					"(c_call_me = ? AND c_callee = ?) OR "
							+ "(c_call_me = ? AND c_caller = ?)",
					new String[] {
							"ME",
							String.valueOf(friendId),
							"FRIENDS",
							String.valueOf(friendId)
					},
					null, null,
					"c_datetime DESC ",
					"20");
			if(c.moveToFirst()) {
				do {
					RGCallLogValue model = __getCallLog(c);
					result.add(model);
				} while(c.moveToNext());
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return result;
	}
	
	/**
	 * Empties the call history table inside one transaction; user and tag rows are left alone.
	 */
	public synchronized void deleteCallLog() {
		assertNotNull(_datastore);

		SQLiteDatabase db = null;
		
		try {
			db = _datastore.getWritableDatabase();
			
			db.beginTransaction();
			db.delete("call_history_table", null, null);
			db.setTransactionSuccessful();
		}
		finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
	}


	/**
	 * Returns true when at least one row exists that getFavoriteUsers would return for the same
	 * flag, and false for an empty result.
	 */
	public synchronized boolean checkFavoriteUsers (boolean isFavorites) {
		boolean result = false;

		assertNotNull(_datastore);

		SQLiteDatabase db = null;
		Cursor c = null;

		try {
			db = _datastore.getReadableDatabase();

			String in;
			if (isFavorites) {
				in = " IN " + "(SELECT ";
			} else{
				in = " NOT IN " + "(SELECT ";
			}

			// Selects the constant 1 because only the existence of a row matters; the conditions
			// and bind order match getFavoriteUsers.
			String query = "SELECT 1 FROM facebook_user_table"
					+ " WHERE c_uid"
					+ in
					+ "c_uid FROM user_meta_info_table WHERE c_meta_tag = ?)"
					+ " AND c_uid IN (SELECT c_uid FROM user_meta_info_table WHERE c_meta_tag = ?)"
					+ " AND c_is_my_data = ?";
			c = db.rawQuery(query, new String[]{"FAVORITE_USER", "REENGO_USER", String.valueOf(RGDatastoreDefinition.FacebookUser.FRIEND_DATA)});

			// moveToFirst alone decides the result; the loop goes through the remaining rows
			// without changing it.
			if (c.moveToFirst()) {
				do {
					result = true;
				} while(c.moveToNext());
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}

		return result;
	}
	
	/**
	 * Empties every table listed in RGDatastoreDefinition.Tables within one transaction.
	 */
	public synchronized void removeAll() {
		assertNotNull(_datastore);
		
		SQLiteDatabase db = null;
		
		try {
			db = _datastore.getWritableDatabase();
			
			db.beginTransaction();
			
			// each table definition class exposes its table name in a public TABLE field
			for (Class<?> clazz : RGDatastoreDefinition.Tables) {
				try {
					// A class without a public TABLE field throws NoSuchFieldException, which is
					// caught, so that table is skipped and the rest are still cleared.
					Field field = clazz.getField("TABLE");
					// For a static field, Field.get ignores its argument, so passing the class
					// object still reads the name.
					String tableName = (String)field.get(clazz);
					db.delete(tableName, null, null);
				} catch (SecurityException e) {
				} catch (NoSuchFieldException e) {
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				}
			}
			
			db.setTransactionSuccessful();
		}
		finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
	}
	
	/**
	 * Works inside the caller's database and transaction: it neither opens, commits nor closes. A
	 * replaceOrThrow failure therefore propagates to the caller's finally, which rolls back.
	 */
	private void __setFacebookUser(
			SQLiteDatabase db,
			RGFacebookUserValue user,
			boolean isMyData)
	{
		ContentValues values = new ContentValues();
		values.put("c_uid", user.getUid());
		values.put("c_first_name", user.getFirstName());
		values.put("c_middle_name", user.getMiddleName());
		values.put("c_last_name", user.getLastName());
		values.put("c_name", user.getName());
		values.put("c_pic_small", user.getPicSmall());
		values.put("c_pic_big", user.getPicBig());
		values.put("c_pic_square", user.getPicSquare());
		values.put("c_pic", user.getPic());
		values.put("c_sex", user.getSex());
		values.put("c_locale", user.getLocale());
		values.put("c_username", user.getUsername());
		// The marker mirrors the isMyData flag, so one uid has a single row whose marker reflects
		// the most recent write for that uid.
		values.put("c_is_my_data", isMyData ? RGDatastoreDefinition.FacebookUser.MY_DATA : RGDatastoreDefinition.FacebookUser.FRIEND_DATA);
		
		db.replaceOrThrow("facebook_user_table", null, values);		
	}
	
	/**
	 * Runs the same uid lookup as getFacebookUser and returns null when no row exists. Being
	 * private and unsynchronized, it depends on its caller's lock.
	 */
	private RGFacebookUserValue __getFacebookUserValue(
			long id)
	{
		assertNotNull(_datastore);

		SQLiteDatabase db = null;
		Cursor c = null;
		RGFacebookUserValue user = null;
		
		try {
			db = _datastore.getReadableDatabase();
			// getCallLog still reads the same database: the close below gives back this reference only
			db.acquireReference();
			
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables("facebook_user_table");
			
			String[] projectionIn = {
					"c_uid",
					"c_first_name",
					"c_middle_name",
					"c_last_name",
					"c_name",
					"c_pic_small",
					"c_pic_big",
					"c_pic_square",
					"c_pic",
					"c_sex",
					"c_locale",
					"c_username"
			};

			String whereClause = "c_uid = ?";
			String[] whereArgs = new String[] {String.valueOf(id)};
			
			c = queryBuilder.query(db, projectionIn, whereClause, whereArgs, null, null, null);
			if (c.moveToFirst()) {
				user = __getFacebookUser(c);
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		
		return user;
	}
	
	/**
	 * Reads the current row by column name. The cursor must be positioned on a row and must
	 * include all twelve columns, since getColumnIndex returns -1 for a missing one.
	 */
	private RGFacebookUserValue __getFacebookUser(
			android.database.Cursor c)
	{
		long uid = c.getLong(c.getColumnIndex("c_uid"));
		String firstName = c.getString(c.getColumnIndex("c_first_name"));
		String middleName = c.getString(c.getColumnIndex("c_middle_name"));
		String lastName = c.getString(c.getColumnIndex("c_last_name"));
		String name = c.getString(c.getColumnIndex("c_name"));
		String picSmall = c.getString(c.getColumnIndex("c_pic_small"));
		String picBig = c.getString(c.getColumnIndex("c_pic_big"));
		String picSquare = c.getString(c.getColumnIndex("c_pic_square"));
		String pic = c.getString(c.getColumnIndex("c_pic"));
		String sex = c.getString(c.getColumnIndex("c_sex"));
		String locale = c.getString(c.getColumnIndex("c_locale"));
		// A NULL text column comes back from getString as null, so optional fields such as the
		// middle name may be null in the value object.
		String username = c.getString(c.getColumnIndex("c_username"));
		
		return new RGFacebookUserValue(
				uid,
				firstName,
				middleName,
				lastName,
				name,
				picSmall,
				picBig,
				picSquare,
				pic,
				sex,
				locale,
				username);
	}
	
	/**
	 * Maps the current call row into an RGCallLogValue; the cursor must include all six call
	 * columns and be positioned on a row.
	 */
	private RGCallLogValue __getCallLog(android.database.Cursor c) {
		String id = c.getString(c.getColumnIndex("c_call_id"));
		// Call times are read back as long values from c_datetime, the column both getCallLog
		// queries sort by.
		long datetime = c.getLong(c.getColumnIndex("c_datetime"));
		long callerFacebookId = c.getLong(c.getColumnIndex("c_caller"));
		long calleeFacebookId = c.getLong(c.getColumnIndex("c_callee"));
		String callMe = c.getString(c.getColumnIndex("c_call_me"));
		String statue = c.getString(c.getColumnIndex("c_status"));

		return new RGCallLogValue(id, datetime, callerFacebookId, calleeFacebookId, callMe, statue);
	}
	
}
