/*
 * Content provider that the search dialog queries for suggestions. query takes the typed word from
 * the URI path and asks RGDatastoreManager for matching users. It returns them in a MatrixCursor
 * whose columns are the id, the shown text and the extra data. The provider is read-only: insert,
 * delete and update throw UnsupportedOperationException. The column list is its only state.
 */
package com.melvodor.reengo.search;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.melvodor.reengo.datastore.RGDatastoreManager;
import com.melvodor.reengo.value.RGFacebookUserValue;

import java.util.List;

/**
 * Suggestions for the search dialog (xml/searchable): the app users whose name starts with the
 * typed word. A picked suggestion carries the uid as the intent's extra data.
 */
public class RGSearchSuggestionProvider extends ContentProvider {
	/**
	 * Column order must match the row arrays built in query: row id, shown line, then extra data.
	 */
	private static final String[] COLUMNS = {
			BaseColumns._ID,
			SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA };

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		// content://<authority>/search_suggest_query/<word>
		List<String> segments = uri.getPathSegments();
		// Segment 0 is "search_suggest_query" and segment 1 is the word. When the word segment is
		// missing, the word is treated as empty.
		String word = segments.size() > 1 ? segments.get(1).trim() : "";
		// An empty or whitespace-only word returns an empty cursor without querying the datastore.
		if (word.equals("")) {
			return cursor;
		}
		List<RGFacebookUserValue> users = RGDatastoreManager.getInstance().searchUsers(word, false);
		for (RGFacebookUserValue user : users) {
			// The uid is both the row id and, as a string, the extra data given to the picked
			// suggestion's intent. For example, uid 100002 named "Ben Adams" becomes the row
			// {100002, "Ben Adams", "100002"}.
			cursor.addRow(new Object[] { user.getUid(), user.getName(), String.valueOf(user.getUid()) });
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// The same suggestion MIME type is returned for every URI.
		return SearchManager.SUGGEST_MIME_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
