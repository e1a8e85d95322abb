/*
 * Describes one user row from an FQL query together with the JSON key names used to read it. Both
 * query strings select the same twelve columns, and each JSON_ constant matches one of them, so
 * RGJson2Value.toFacebookUser looks up every field of a row by these names. Instances are filled
 * only through the twelve-argument constructor and read through getters.
 */
package com.melvodor.reengo.value;

public class RGFacebookUserValue {
	/**
	 * Each key equals a column in the SELECT lists below; changing one without the other leaves
	 * that field null, or uid 0, after parsing.
	 */
	public static final String JSON_UID = "uid";
	public static final String JSON_FIRST_NAME = "first_name";
	public static final String JSON_MIDDLE_NAME = "middle_name";
	public static final String JSON_LAST_NAME = "last_name";
	public static final String JSON_NAME = "name";
	public static final String JSON_PIC_SMALL = "pic_small";
	public static final String JSON_PIC_BIG = "pic_big";
	public static final String JSON_PIC_SQUARE = "pic_square";
	public static final String JSON_PIC = "pic";
	public static final String JSON_SEX = "sex";
	public static final String JSON_LOCALE = "locale";
	public static final String JSON_USERNAME = "username";

	/**
	 * Selects the columns for every user whose uid appears as uid2 in friend rows where uid1 is
	 * the current user, that is, the current user's friends.
	 */
	public static final String GET_FRIENDS_INFO_FQL =
		"SELECT uid, first_name, middle_name, last_name, name, pic_small, pic_big, pic_square, pic, sex, locale, username FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me())";
	/**
	 * Same column list, limited to the current user's own row.
	 */
	public static final String GET_MY_INFO_FQL =
		"SELECT uid, first_name, middle_name, last_name, name, pic_small, pic_big, pic_square, pic, sex, locale, username FROM user WHERE uid = me()";

	/**
	 * uid is read with getLong; the other fields stay null when their key is absent from the JSON.
	 */
	private long _uid;
	private String _first_name;
	private String _middle_name;
	private String _last_name;
	private String _name;
	private String _pic_small;
	private String _pic_big;
	private String _pic_square;
	private String _pic;
	private String _sex;
	private String _locale;
	private String _username;

	private RGFacebookUserValue() {
	}

	public RGFacebookUserValue(long uid, String first_name, String middle_name, String last_name,
			String name, String pic_small, String pic_big, String pic_square, String pic, String sex,
			String locale, String username) {
		_uid = uid;
		_first_name = first_name;
		_middle_name = middle_name;
		_last_name = last_name;
		_name = name;
		_pic_small = pic_small;
		_pic_big = pic_big;
		_pic_square = pic_square;
		_pic = pic;
		_sex = sex;
		_locale = locale;
		_username = username;
	}

	public long getUid() {
		return _uid;
	}

	public String getFirstName() {
		return _first_name;
	}

	public String getMiddleName() {
		return _middle_name;
	}

	public String getLastName() {
		return _last_name;
	}

	public String getName() {
		return _name;
	}

	public String getPicSmall() {
		return _pic_small;
	}

	public String getPicBig() {
		return _pic_big;
	}

	public String getPicSquare() {
		return _pic_square;
	}

	public String getPic() {
		return _pic;
	}

	public String getSex() {
		return _sex;
	}

	public String getLocale() {
		return _locale;
	}

	@Deprecated
	public String getUsername() {
		return _username;
	}
}
