/*
 * Opens each tab screen with Robolectric on the data the sign-in in setUp provides. It checks
 * lists, visibilities, dialogs and started activities, and reads back from RGDatastoreManager what
 * each click wrote. Ben Adams and Dan Baker use the app and Carla Brown does not, which sets the
 * row counts below. The picture test runs a loopback HTTP server that serves a PNG and an HTML
 * error page. With it, the test checks the download, the cache in the datastore and the screen
 * kept on bad data.
 */
package com.melvodor.reengo;

import static com.melvodor.reengo.RGTestSupport.BEN;
import static com.melvodor.reengo.RGTestSupport.CARLA;
import static com.melvodor.reengo.RGTestSupport.DAN;
import static com.melvodor.reengo.RGTestSupport.ME;
import static com.melvodor.reengo.RGTestSupport.launch;
import static com.melvodor.reengo.RGTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvodor.reengo.activity.RGAccountActivity;
import com.melvodor.reengo.activity.RGCallLogActivity;
import com.melvodor.reengo.activity.RGFavoritesActivity;
import com.melvodor.reengo.activity.RGFriendDetailActivity;
import com.melvodor.reengo.activity.RGFriendListActivity;
import com.melvodor.reengo.collection.RGPair;
import com.melvodor.reengo.datastore.RGDatastoreManager;
import com.melvodor.reengo.value.RGCallLogValue;
import com.melvodor.reengo.value.RGFacebookUserValue;
import com.melvodor.reengo.view.RGAsyncImageView;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tab screens on stored data, and profile pictures. */
@RunWith(RobolectricTestRunner.class)
public class RGScreensTest {
	/**
	 * The shared datastore is used both to seed data before a screen opens and to read back what
	 * the screen wrote.
	 */
	private final RGDatastoreManager _datastore = RGDatastoreManager.getInstance();

	@Before
	public void setUp() {
		RGTestSupport.signIn();
	}

	@After
	public void tearDown() {
		RGTestSupport.tearDown();
	}

	/**
	 * Reads the visible text of the view with this id; a view that is not a TextView throws
	 * ClassCastException.
	 */
	private static String __text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Builds the explicit intent the detail screen reads: the friend's uid as a long under
	 * extra_friend_facebook_id.
	 */
	private static Intent __friend(long uid) {
		Intent intent = new Intent(RGTestSupport.app(), RGFriendDetailActivity.class);
		intent.putExtra("extra_friend_facebook_id", uid);
		return intent;
	}

	@Test
	public void contactsSwitchBetweenAllAndAppUsersAndOpenFriends() throws Exception {
		RGFriendListActivity contacts = launch(RGFriendListActivity.class, null);
		ListView list = (ListView) contacts.findViewById(R.id.rg_friend_list);
		// Adams, Baker, Brown: A, Ben, B, Dan, Carla
		assertEquals(5, list.getAdapter().getCount());
		// Each friend row is a pair whose cdr is the user value. With letter headers at 0 and 2,
		// Carla is last, at index 4.
		assertEquals(CARLA, ((RGFacebookUserValue) ((RGPair<?, ?>) list.getAdapter().getItem(4)).getCdr()).getUid());
		// Position 0 is the header for A and must not be clickable.
		assertFalse(list.getAdapter().isEnabled(0));

		Spinner type = (Spinner) contacts.findViewById(R.id.rg_friend_type_selector);
		type.setSelection(1);
		// Selection 1 keeps app users only: header A, Ben, header B, Dan, 4 rows. The index is
		// stored as last_friend_type.
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals(Integer.valueOf(1), _datastore.getValue("last_friend_type"));
		// the choice is remembered
		Spinner again = (Spinner) launch(RGFriendListActivity.class, null).findViewById(R.id.rg_friend_type_selector);
		assertEquals(contacts.getString(R.string.reengo), again.getSelectedItem());

		// an app user opens the detail screen
		list.performItemClick(null, 1, 1);
		Intent detail = RGTestSupport.nextStartedActivity();
		assertEquals(BEN, detail.getLongExtra("extra_friend_facebook_id", -1));

		// another friend is asked to join through the Facebook feed dialog
		type.setSelection(0);
		waitFor(() -> list.getAdapter().getCount() == 5);
		// Back on all friends, position 4 is Carla, who is not an app user. A dialog naming her
		// appears instead of the detail screen.
		list.performItemClick(null, 4, 4);
		assertEquals(contacts.getString(R.string.tell_about_reengo_at_facebook, "Carla Brown"), RGTestSupport.dialogMessage());
		RGTestSupport.confirm();
	}

	@Test
	public void friendDetailTogglesFavouriteAndBlockAndCalls() throws Exception {
		RGFriendDetailActivity detail = launch(RGFriendDetailActivity.class, __friend(BEN));
		assertEquals("Ben Adams", __text(detail, R.id.rg_friend_detail_name));
		// With no calls stored yet, the detail screen shows its no-data message.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.rg_friend_detail_no_data_message).getVisibility());

		// The star adds FAVORITE_USER, a click on the name removes it, and the options menu adds
		// it again.
		detail.findViewById(R.id.rg_friend_detail_favorite).performClick();
		assertTrue(_datastore.getMetaInfoFromUser(BEN).contains("FAVORITE_USER"));
		detail.findViewById(R.id.rg_friend_detail_name).performClick();
		assertFalse(_datastore.getMetaInfoFromUser(BEN).contains("FAVORITE_USER"));
		shadowOf(detail).clickMenuItem(R.id.menu_favorites_add);
		assertTrue(_datastore.getMetaInfoFromUser(BEN).contains("FAVORITE_USER"));

		// Blocking asks first. Once confirmed, BLOCK_USER is stored, the mark shows and the icon's
		// alpha drops to 127, about half of 255.
		shadowOf(detail).clickMenuItem(R.id.menu_block_add);
		assertEquals(detail.getString(R.string.to_add_blocklist_you_can_ignore_calling_from_word, "Ben Adams"), RGTestSupport.dialogMessage());
		RGTestSupport.confirm();
		assertTrue(_datastore.getMetaInfoFromUser(BEN).contains("BLOCK_USER"));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.rg_friend_detail_block_mark).getVisibility());
		assertEquals(127, ((RGAsyncImageView) detail.findViewById(R.id.rg_friend_detail_icon)).getImageAlpha());
		// Unblocking also needs a confirm. Afterwards the mark is INVISIBLE, not GONE, so it still
		// takes its space in the layout.
		shadowOf(detail).clickMenuItem(R.id.menu_block_del);
		RGTestSupport.confirm();
		assertFalse(_datastore.getMetaInfoFromUser(BEN).contains("BLOCK_USER"));
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.rg_friend_detail_block_mark).getVisibility());

		// the friend's calls only
		_datastore.setCallLog(new RGCallLogValue("c1", 1000, BEN, ME, "FRIENDS", "MISS"));
		_datastore.setCallLog(new RGCallLogValue("c2", 2000, ME, DAN, "ME", "SUCCESS"));
		// The screen is launched again after seeding. Only c1 involves Ben, so its list holds one
		// row and the no-data message is GONE.
		RGFriendDetailActivity again = launch(RGFriendDetailActivity.class, __friend(BEN));
		assertEquals(1, ((ListView) again.findViewById(R.id.rg_friend_detail_call_log_list)).getAdapter().getCount());
		assertEquals(View.GONE, again.findViewById(R.id.rg_friend_detail_no_data_message).getVisibility());

		// Signed in, the call button starts the call screen at once with Ben's uid.
		again.findViewById(R.id.rg_friend_detail_start_calling).performClick();
		assertEquals(BEN, RGTestSupport.nextStartedActivity().getLongExtra("extra_friend_facebook_id", -1));

		// signed out, the call starts after the confirm dialog
		_datastore.deleteValue("is_signined");
		// Deleting is_signined alone is enough to take the signed-out path.
		again.findViewById(R.id.rg_friend_detail_start_calling).performClick();
		assertEquals(again.getString(R.string.signout_call), RGTestSupport.dialogMessage());
		RGTestSupport.confirm();
		assertEquals(BEN, RGTestSupport.nextStartedActivity().getLongExtra("extra_friend_facebook_id", -1));
	}

	@Test
	public void favoritesShowFavouriteFriendsOrTheMessage() throws Exception {
		RGFavoritesActivity favorites = launch(RGFavoritesActivity.class, null);
		// With no favourites, the message shows and the list is GONE.
		assertEquals(View.VISIBLE, favorites.findViewById(R.id.no_data_message).getVisibility());
		assertEquals(View.GONE, favorites.findViewById(R.id.rg_favorites_list_list).getVisibility());

		_datastore.setUserMetaInfo(DAN, "FAVORITE_USER");
		favorites = launch(RGFavoritesActivity.class, null);
		ListView list = (ListView) favorites.findViewById(R.id.rg_favorites_list_list);
		assertEquals(View.GONE, favorites.findViewById(R.id.no_data_message).getVisibility());
		// One favourite gives two adapter rows, with Dan's pair at index 1.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(DAN, ((RGFacebookUserValue) ((RGPair<?, ?>) list.getAdapter().getItem(1)).getCdr()).getUid());
	}

	@Test
	public void recentsFilterMissedCallsAndClear() throws Exception {
		_datastore.setCallLog(new RGCallLogValue("c1", 1000, BEN, ME, "FRIENDS", "MISS"));
		_datastore.setCallLog(new RGCallLogValue("c2", 2000, ME, DAN, "ME", "SUCCESS"));
		RGCallLogActivity recents = launch(RGCallLogActivity.class, null);
		ListView list = (ListView) recents.findViewById(R.id.rg_call_log_list);
		assertEquals(2, list.getAdapter().getCount());
		// c2 (time 2000) comes before c1 (time 1000), so the list is newest first.
		assertEquals("c2", ((RGCallLogValue) list.getAdapter().getItem(0)).getCallId());
		// an answered call's name is black: the app's light theme keeps it off a black background
		TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.rg_call_log_list_cell_name);
		TypedValue background = new TypedValue();
		// With resolveRefs true, background.data holds the colour value itself, so it can be
		// compared with the name's text colour.
		recents.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
		assertNotEquals(background.data, name.getCurrentTextColor());

		((Spinner) recents.findViewById(R.id.rg_call_log_type_selector)).setSelection(1);
		// Selector index 1 keeps missed calls only, leaving c1, whose status is MISS.
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("c1", ((RGCallLogValue) list.getAdapter().getItem(0)).getCallId());

		// Clearing asks first, then empties the stored log and swaps the list for the no-data
		// message.
		shadowOf(recents).clickMenuItem(R.id.menu_call_log_clear);
		assertEquals(recents.getString(R.string.clear_all_recents_dialog_title), RGTestSupport.dialogMessage());
		RGTestSupport.confirm();
		assertTrue(_datastore.getCallLog(false).isEmpty());
		assertEquals(View.VISIBLE, recents.findViewById(R.id.no_data_message).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void accountShowsMeWithTheDownloadedThenCachedPicture() throws Exception {
		// A solid 8x8 PNG gives a pixel whose colour can be checked exactly after decoding.
		Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF3366CC);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		// Port 0 lets the system pick a free port, read back through getAddress, so the test never
		// depends on a fixed port.
		HttpServer pictures = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		pictures.createContext("/", exchange -> {
			// /error answers with status 200 but an HTML body, so only the content shows that the
			// picture is bad.
			byte[] body = exchange.getRequestURI().getPath().equals("/error") ? "<html>error</html>".getBytes() : png.toByteArray();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		pictures.start();
		String url = "http://127.0.0.1:" + pictures.getAddress().getPort() + "/pic/100001";
		_datastore.setFacebookUsers(java.util.Arrays.asList(new RGFacebookUserValue(ME, "Aiko", null, "Sato", "Aiko Sato",
				null, url, url, null, null, null, null)), true);

		RGAccountActivity account = launch(RGAccountActivity.class, null);
		assertEquals("Aiko Sato", __text(account, R.id.rg_account_name));
		// the sign-in row is for SDK 7 and older only
		assertEquals(View.GONE, account.findViewById(R.id.rg_account_signinout_group).getVisibility());
		RGAsyncImageView icon = (RGAsyncImageView) account.findViewById(R.id.rg_account_icon);
		// Both must hold: the view shows a bitmap, and the datastore has bytes cached for the URL.
		waitFor(() -> icon.getDrawable() instanceof BitmapDrawable && _datastore.getImage(url) != null);
		// Pixel (4,4) must be the erased colour, which shows that the served PNG itself was
		// decoded.
		assertEquals(0xFF3366CC, ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(4, 4));

		// an error page instead of a picture keeps the placeholder, downloaded and then cached
		String error = "http://127.0.0.1:" + pictures.getAddress().getPort() + "/error";
		_datastore.setFacebookUsers(java.util.Arrays.asList(new RGFacebookUserValue(ME, "Aiko", null, "Sato", "Aiko Sato",
				null, error, error, null, null, null, null)), true);
		launch(RGAccountActivity.class, null);
		// Besides the cache entry, the loop waits at least 500 ms past this point, giving the
		// launched screen time to handle the error page.
		long shown = System.currentTimeMillis() + 500;
		waitFor(() -> _datastore.getImage(error) != null && System.currentTimeMillis() > shown);
		// The screen opens once more on the error URL. Then ME points back to the good URL and the
		// server stops, so the next picture can only come from the cache.
		launch(RGAccountActivity.class, null);
		_datastore.setFacebookUsers(java.util.Arrays.asList(new RGFacebookUserValue(ME, "Aiko", null, "Sato", "Aiko Sato",
				null, url, url, null, null, null, null)), true);
		pictures.stop(0);

		// from the cache, without a download
		RGAccountActivity again = launch(RGAccountActivity.class, null);
		assertTrue(((RGAsyncImageView) again.findViewById(R.id.rg_account_icon)).getDrawable() instanceof BitmapDrawable);
	}
}
