/*
 * Keeps the DVR list in one SQLite table and serves it through three URI forms: the whole table,
 * one row by _id, or rows by uuid. Each call matches the URI first and throws on unknown ones.
 * Inserts go through the table URI only, and updates and deletes through a single-row URI only.
 */
package remote.iWatchDVR;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The stored DVRs: content://providerAuthority/dvr, /dvr/<id> and /dvr/uuid/<uuid>.
 */
public class DVRProvider extends ContentProvider {
	public static final String TAG = "__DVRProvider__";
	public static final String TABLE = "dvr";

	private static final int DVRS = 1;
	private static final int DVR_ID = 2;
	private static final int DVR_UUID = 3;

	private UriMatcher mMatcher;
	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		String authority = getContext().getString(R.string.providerAuthority);
		mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// A # segment matches digits only and * matches any text, so "dvr/uuid/abc" can never be
		// taken for the _id form.
		mMatcher.addURI(authority, "dvr", DVRS);
		mMatcher.addURI(authority, "dvr/#", DVR_ID);
		mMatcher.addURI(authority, "dvr/uuid/*", DVR_UUID);

		// The helper opens dvr.db at schema version 1 only when a database is first requested, and
		// its onCreate makes the table then. Every column but _id is TEXT, so port and channel
		// come back as strings.
		mHelper = new SQLiteOpenHelper(getContext(), "dvr.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE dvr (_id INTEGER PRIMARY KEY, name TEXT, host TEXT, port TEXT, user TEXT, "
						+ "password TEXT, uuid TEXT, channel TEXT, version TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (mMatcher.match(uri)) {
		case DVRS:
			return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
		case DVR_ID:
			// For a row URI the caller's selection and arguments are ignored and the last path
			// segment is bound instead: .../dvr/7 queries _id=7, and .../dvr/uuid/x queries
			// uuid='x'.
			return mHelper.getReadableDatabase().query(TABLE, projection, "_id=?", new String[] { uri.getLastPathSegment() }, null, null, sortOrder);
		case DVR_UUID:
			return mHelper.getReadableDatabase().query(TABLE, projection, "uuid=?", new String[] { uri.getLastPathSegment() }, null, null, sortOrder);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (mMatcher.match(uri) != DVRS)
			throw new IllegalArgumentException("Unknown URI " + uri);
		// SQLiteDatabase.insert returns -1 when the row cannot be added, and that -1 is then
		// appended to the returned URI like any id.
		long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (mMatcher.match(uri) != DVR_ID)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return mHelper.getWritableDatabase().update(TABLE, values, "_id=?", new String[] { uri.getLastPathSegment() });
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (mMatcher.match(uri) != DVR_ID)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return mHelper.getWritableDatabase().delete(TABLE, "_id=?", new String[] { uri.getLastPathSegment() });
	}

	@Override
	public String getType(Uri uri) {
		// Any URI other than a single row, unmatched ones included, reports the directory type.
		return mMatcher.match(uri) == DVR_ID ? "vnd.android.cursor.item/vnd.remote.iWatchDVR.dvr" : "vnd.android.cursor.dir/vnd.remote.iWatchDVR.dvr";
	}
}
