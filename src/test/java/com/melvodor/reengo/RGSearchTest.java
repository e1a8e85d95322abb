/*
 * Checks the search suggestions by building the content URI the framework's search dialog would
 * use and querying it for typed prefixes. The authority comes from the searchable XML that
 * RGCallHostActivity names in its meta-data. The test then hands ACTION_SEARCH with the picked uid
 * to the running host activity, which must open that friend's detail screen.
 */
package com.melvodor.reengo;

import static com.melvodor.reengo.RGTestSupport.DAN;
import static com.melvodor.reengo.RGTestSupport.launchNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import com.melvodor.reengo.activity.RGCallHostActivity;
import com.melvodor.reengo.activity.RGFriendDetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The search dialog's suggestions and opening the picked friend. */
@RunWith(RobolectricTestRunner.class)
public class RGSearchTest {

	@After
	public void tearDown() {
		RGTestSupport.tearDown();
	}

	/**
	 * Asks the suggestions source for the typed word as the search dialog does, through the
	 * searchable activity's configuration.
	 */
	private static Cursor __suggest(String word) throws Exception {
		// Without GET_META_DATA, info.metaData would be null and the searchable resource id could
		// not be read.
		ActivityInfo info = RGTestSupport.app().getPackageManager().getActivityInfo(
				new ComponentName(RGTestSupport.app(), RGCallHostActivity.class), PackageManager.GET_META_DATA);
		XmlResourceParser searchable = RGTestSupport.app().getResources().getXml(info.metaData.getInt("android.app.searchable"));
		// Skips the document start and other events up to the first start tag, the element that
		// holds the attributes.
		while (searchable.next() != XmlResourceParser.START_TAG) {
		}
		// The attribute is looked up by the Android namespace URI, since it is declared with the
		// android: prefix.
		String authority = searchable.getAttributeValue("http://schemas.android.com/apk/res/android", "searchSuggestAuthority");
		assertNotNull(authority);
		Uri uri = new Uri.Builder().scheme("content").authority(authority)
				.appendEncodedPath(SearchManager.SUGGEST_URI_PATH_QUERY).appendPath(word).build();
		return RGTestSupport.app().getContentResolver().query(uri, null, null, null, null);
	}

	/**
	 * Closes the cursor after reading its row count.
	 */
	private static int __count(String word) throws Exception {
		Cursor cursor = __suggest(word);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void suggestsAppUsersAndOpensThePickedOne() throws Exception {
		RGTestSupport.signIn();
		// Ben Adams, Dan Baker and Carla Brown: only Ben and Dan use the app
		assertEquals(2, __count("B"));
		// "Br" would match only Carla Brown, who is not an app user, so nothing is suggested.
		assertEquals(0, __count("Br"));
		Cursor cursor = __suggest("Ba");
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("Dan Baker", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		// The uid comes back as text and is handed to the host as SearchManager.EXTRA_DATA_KEY, as
		// the dialog would do.
		String uid = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA));
		assertEquals(String.valueOf(DAN), uid);
		cursor.close();
		// A lone space matches nobody.
		assertEquals(0, __count(" "));

		// The host is fully set up first, so the search intent arrives through newIntent, as it
		// would for a running activity.
		ActivityController<RGCallHostActivity> host = Robolectric.buildActivity(RGCallHostActivity.class).setup();
		Intent picked = new Intent(Intent.ACTION_SEARCH);
		picked.setComponent(new ComponentName(RGTestSupport.app(), RGCallHostActivity.class));
		picked.putExtra(SearchManager.EXTRA_DATA_KEY, uid);
		host.newIntent(picked);
		RGFriendDetailActivity detail = launchNext(RGFriendDetailActivity.class);
		assertEquals("Dan Baker", ((TextView) detail.findViewById(R.id.rg_friend_detail_name)).getText().toString());
	}
}
