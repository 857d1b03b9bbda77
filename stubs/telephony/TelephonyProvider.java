// Stand-in of the phone's telephony APN provider (content://telephony): the carriers table and the
// preferred APN, in memory. Runs and tests register it with Robolectric; a phone has its own.
package telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class TelephonyProvider extends ContentProvider {

	private static final String[] COLUMNS = { "_id", "name", "apn", "user", "password", "proxy", "port" };

	private final List<Object[]> carriers = new ArrayList<Object[]>();

	private String preferred = "";

	@Override
	public boolean onCreate() {
		return true;
	}

	/** carriers: every row; carriers/preferapn: the preferred row, if there is one. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		for (Object[] row : carriers) {
			if (!isPreferApn(uri) || preferred.equals(String.valueOf(row[0]))) {
				cursor.addRow(row);
			}
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Object[] row = new Object[COLUMNS.length];
		row[0] = Long.valueOf(carriers.size() + 1);
		for (int i = 1; i < COLUMNS.length; i++) {
			row[i] = values.getAsString(COLUMNS[i]);
		}
		carriers.add(row);
		return ContentUris.withAppendedId(uri, (Long) row[0]);
	}

	/** carriers/preferapn takes the preferred row's id as apn_id. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (!isPreferApn(uri) || !values.containsKey("apn_id")) {
			return 0;
		}
		preferred = values.getAsString("apn_id");
		return 1;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static boolean isPreferApn(Uri uri) {
		return "preferapn".equals(uri.getLastPathSegment());
	}
}
