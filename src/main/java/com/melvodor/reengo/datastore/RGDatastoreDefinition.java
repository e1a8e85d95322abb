/*
 * Defines the database schema: table and column names, the values stored in some columns, and a
 * static createSql/updateSql pair for most tables. RGDatastore calls these by name through
 * reflection. Each builder joins column names with type fragments padded by spaces, so the spacing
 * in the SQL comes from the private constants at the bottom.
 */
package com.melvodor.reengo.datastore;

public final class RGDatastoreDefinition {

	public static final String FILE = "reengo.sqlite";

	/**
	 * Passed to SQLiteOpenHelper; raising it makes RGDatastore run every updateSql on existing
	 * databases.
	 */
	public static final int VERSION = 1;

	/**
	 * Tables are created in this order. A class left out of this array never gets a table, and
	 * each listed class needs a static createSql.
	 */
	public static final Class<?>[] Tables = { KVS.class, ImageCache.class,
			FacebookUser.class, UserMetaInfo.class, CallLog.class, };

	public static final class FacebookUser {

		public static final String TABLE = "facebook_user_table";

		public static final String C_UID = "c_uid";
		public static final String C_FIRST_NAME = "c_first_name";
		public static final String C_MIDDLE_NAME = "c_middle_name";
		public static final String C_LAST_NAME = "c_last_name";
		public static final String C_NAME = "c_name";
		public static final String C_PIC_SMALL = "c_pic_small";
		public static final String C_PIC_BIG = "c_pic_big";
		public static final String C_PIC_SQUARE = "c_pic_square";
		public static final String C_PIC = "c_pic";
		public static final String C_SEX = "c_sex";
		public static final String C_LOCALE = "c_locale";
		public static final String C_USERNAME = "c_username";
		public static final String C_IS_MY_DATA = "c_is_my_data";

		/**
		 * Values stored in C_IS_MY_DATA.
		 */
		public static final int MY_DATA = 1;
		public static final int FRIEND_DATA = 0;

		/**
		 * The SQL begins "CREATE TABLE facebook_user_table (c_uid  INTEGER  PRIMARY KEY
		 * ,c_first_name TEXT ,". The doubled spaces are harmless to SQLite.
		 */
		public static String createSql() {
			StringBuilder buf = new StringBuilder();

			buf.append(CREATE_TABLE + TABLE + " (");

			buf.append(C_UID + T_INTEGER + T_PRIMARY_KEY + ",");
			buf.append(C_FIRST_NAME + T_TEXT + ",");
			buf.append(C_MIDDLE_NAME + T_TEXT + ",");
			buf.append(C_LAST_NAME + T_TEXT + ",");
			buf.append(C_NAME + T_TEXT + ",");
			buf.append(C_PIC_SMALL + T_TEXT + ",");
			buf.append(C_PIC_BIG + T_TEXT + ",");
			buf.append(C_PIC_SQUARE + T_TEXT + ",");
			buf.append(C_PIC + T_TEXT + ",");
			buf.append(C_SEX + T_TEXT + ",");
			buf.append(C_LOCALE + T_TEXT + ",");
			buf.append(C_USERNAME + T_TEXT + ",");
			buf.append(C_IS_MY_DATA + T_INTEGER);

			buf.append(");");

			return buf.toString();
		}

		/**
		 * Returning null makes RGDatastore run nothing for this table on upgrade.
		 */
		public static String updateSql() {
			return null;
		}
	}

	/**
	 * Generic key-value store: C_KEY is a TEXT primary key and C_VALUE is a BLOB.
	 */
	public static final class KVS {

		public static final String TABLE = "key_value_table";

		public static final String C_KEY = "c_key";
		public static final String C_VALUE = "c_value";

		public static String createSql() {
			StringBuilder buf = new StringBuilder();

			buf.append(CREATE_TABLE + TABLE + " (");
			buf.append(C_KEY + T_TEXT + T_PRIMARY_KEY + ",");
			buf.append(C_VALUE + T_BLOB);
			buf.append(");");

			return buf.toString();
		}

		public static String updateSql() {
			return null;
		}

		/**
		 * Key strings stored in C_KEY. Because C_KEY is the primary key, each appears in at most
		 * one row.
		 */
		public static final class Keys {

			public static final String FACEBOOK_ACCESS_TOKEN = "access_token";

			public static final String STREAMING_SERVER_HOST = "streaming_server_host";
			public static final String STREAMING_SERVER_PORT = "streaming_server_port";
			public static final String STREAMING_SERVER_EXPIRATION_DATE = "streaming_server_expiration_date";

			public static final String C2DM_REGISTER_ID = "c2dm_register_id";

			public static final String FACEBOOK_USER_ID = "facebook_user_id";

			public static final String TALK_VOLUME = "talk_volume";

			public static final String RINGTONE_VOLUME = "ringtone_volume";

			public static final String DEVICE_ID = "device_id";

			public static final String VERSION = "version";

			public static final String UPDATE_REQUIRED = "update_required";

			public static final String IS_SIGNINED = "is_signined";

			public static final String LAST_FRIEND_TYPE = "last_friend_type";


		}
	}

	/**
	 * Caches image data keyed by URL; C_IMAGE_DATA is TEXT and may not be null.
	 */
	public static final class ImageCache {
		public static final String TABLE = "image_cache_table";

		public static final String C_IMAGE_URL = "c_image_url";
		public static final String C_IMAGE_DATA = "c_image_data";

		public static String createSql() {
			StringBuilder buf = new StringBuilder();

			buf.append(CREATE_TABLE + TABLE + " (");
			buf.append(C_IMAGE_URL + T_TEXT + T_PRIMARY_KEY + ",");
			buf.append(C_IMAGE_DATA + T_TEXT + T_NOT_NULL);
			buf.append(");");

			return buf.toString();
		}

		public static String updateSql() {
			return null;
		}
	}

	/**
	 * Tags users. The composite key lets one uid hold several tags, but each tag at most once.
	 */
	public static final class UserMetaInfo {
		public static final String TABLE = "user_meta_info_table";

		public static final String C_UID = "c_uid";
		public static final String C_META_INFO = "c_meta_tag";

		/**
		 * Values stored in the c_meta_tag column.
		 */
		public static final String FAVORITE_USER = "FAVORITE_USER";
		public static final String BLOCK_USER = "BLOCK_USER";
		public static final String REENGO_USER = "REENGO_USER";

		public static String createSql() {
			StringBuilder buf = new StringBuilder();

			buf.append(CREATE_TABLE + TABLE + " (");

			buf.append(C_UID + T_INTEGER + T_NOT_NULL + ",");
			// The leading comma ends the column list, so the PRIMARY KEY built next is a
			// table-level constraint: "... NOT NULL , PRIMARY KEY   (c_uid,c_meta_tag));".
			buf.append(C_META_INFO + T_TEXT + T_NOT_NULL + ", PRIMARY KEY   ");
			buf.append("(" + C_UID + "," + C_META_INFO + ")");
			buf.append(");");

			return buf.toString();

		}

		public static String updateSql() {
			return null;
		}
	}

	/**
	 * Has no updateSql, so RGDatastore skips this table on upgrade.
	 */
	public static final class CallLog {

		public static final String TABLE = "call_history_table";

		public static final String C_CALL_ID = "c_call_id";
		public static final String C_DATETIME = "c_datetime";
		public static final String C_CALLER_FACEBOOK_ID = "c_caller";
		public static final String C_CALLEE_FACEBOOK_ID = "c_callee";
		public static final String C_CALL_ME = "c_call_me";
		public static final String C_STATUS = "c_status";

		/**
		 * Values for C_CALL_ME, which is NOT NULL.
		 */
		public static final String CALL_ME = "ME";
		public static final String CALL_FROM_FRIENDS = "FRIENDS";

		/**
		 * Values for C_STATUS, which is NOT NULL.
		 */
		public static final String STATUS_SUCESS = "SUCCESS";
		public static final String STATUS_MISS = "MISS";

		public static String createSql() {
			StringBuilder buf = new StringBuilder();

			buf.append(CREATE_TABLE + TABLE + " (");
			buf.append(C_CALL_ID + T_TEXT + T_PRIMARY_KEY + ",");
			buf.append(C_DATETIME + T_INTEGER + T_NOT_NULL + ",");
			buf.append(C_CALLER_FACEBOOK_ID + T_INTEGER + ",");
			buf.append(C_CALLEE_FACEBOOK_ID + T_INTEGER + ",");
			buf.append(C_CALL_ME + T_TEXT + T_NOT_NULL + ",");
			buf.append(C_STATUS + T_TEXT + T_NOT_NULL);
			buf.append(");");
			return buf.toString();
		}
	}

	/**
	 * Padded with spaces so they can be appended straight after a column name.
	 */
	public static final String DESC = " DESC ";
	public static final String ASC = " ASC ";
	public static final String COLLATE_NOCASE = " COLLATE NOCASE ";

	/**
	 * Method names RGDatastore looks up by reflection. A builder renamed without updating these is
	 * skipped without error.
	 */
	public static final String CREATE_SQL = "createSql";
	public static final String UPDATE_SQL = "updateSql";

	// ************************* constants for definitions *************************
	private static final String CREATE_TABLE = "CREATE TABLE ";

	/**
	 * Type fragments are padded on both sides so concatenation never merges them with a column
	 * name.
	 */
	private static final String T_TEXT = " TEXT ";
	private static final String T_INTEGER = " INTEGER ";
	private static final String T_BLOB = " BLOB ";

	private static final String T_PRIMARY_KEY = " PRIMARY KEY  ";
	private static final String T_AUTO_INCREMENT = " autoincrement ";
	private static final String T_NOT_NULL = " NOT NULL ";

}
