/*
 * Lists the stored DVRs, filled from the DVR provider by Load. Tapping a row returns its _id and
 * login columns as this activity's result and finishes. A long press or New opens
 * DVRInformationActivity for a result, and the list reloads when it returns. A confirmed
 * notification is passed on to RemoteDVRActivity.
 */
package remote.iWatchDVR;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * The DVR list. A tap logs in to the DVR (answers its login extras to RemoteDVRActivity), a long
 * press edits it, and New adds one.
 */
public class TabsActivity extends BaseNotificationActivity {
	public static final String TAG = "__TabsActivity__";

	/**
	 * Request code for DVRInformationActivity; onActivityResult reloads without checking it.
	 */
	static final int REQUEST_DVR_INFORMATION = 2;

	ListView mList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_login);

		mList = (ListView) findViewById(R.id.dvrList);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor c = (Cursor) parent.getItemAtPosition(position);
				Intent intent = new Intent();
				// id is the row's _id, which SimpleCursorAdapter takes from the cursor's _id
				// column. Here it goes out as a String, while the long press sends it as an int,
				// so receivers must read it with the getter that matches.
				intent.putExtra("_id", Long.toString(id));
				intent.putExtra("user", c.getString(c.getColumnIndexOrThrow("user")));
				intent.putExtra("password", c.getString(c.getColumnIndexOrThrow("password")));
				intent.putExtra("host", c.getString(c.getColumnIndexOrThrow("host")));
				intent.putExtra("port", c.getString(c.getColumnIndexOrThrow("port")));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor c = (Cursor) parent.getItemAtPosition(position);
				Intent intent = new Intent(TabsActivity.this, DVRInformationActivity.class);
				// The long press sends mode 3 with the row's fields and its long id cast to int;
				// New sends mode 1 with no row data.
				intent.putExtra("mode", 3);
				intent.putExtra("_id", (int) id);
				for (String column : new String[] { "name", "host", "port", "user", "password" })
					intent.putExtra(column, c.getString(c.getColumnIndexOrThrow(column)));
				startActivityForResult(intent, REQUEST_DVR_INFORMATION);
				return true;
			}
		});

		Button add = (Button) findViewById(R.id.button_new);
		add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(TabsActivity.this, DVRInformationActivity.class);
				intent.putExtra("mode", 1);
				startActivityForResult(intent, REQUEST_DVR_INFORMATION);
			}
		});

		Load();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A notification or a lost connection that arrived while the list is in front.
		if (mHasNotification) {
			mHasNotification = false;
			onNotificationConfirm(getIntent(), this);
		}
	}

	/**
	 * Hands a confirmed notification on to RemoteDVRActivity, which connects if needed and shows
	 * the alarm's channel or recording.
	 */
	@Override
	public void doNotification(Intent intent) {
		Intent main = new Intent(this, RemoteDVRActivity.class);
		// If RemoteDVRActivity is already in the task, CLEAR_TOP finishes the activities above it,
		// and SINGLE_TOP delivers this intent to that instance rather than creating a new one.
		main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		main.putExtras(intent.getExtras());
		// All the notification's extras are copied over, and NSender adds this activity's short
		// class name.
		main.putExtra("NSender", getComponentName().getShortClassName());
		startActivity(main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads after every child result, cancelled ones included, so adds and edits made in
		// DVRInformationActivity show up.
		Load();
	}

	protected void Load() {
		Cursor c = getContentResolver().query(((RemoteDVRApplication) getApplication()).getURI(), null, null, null, null);
		// startManagingCursor ties the cursor to this activity's lifecycle. Each Load builds a new
		// adapter over a fresh cursor, and flag 0 registers no content observer, so the list
		// changes only when Load runs.
		startManagingCursor(c);
		mList.setAdapter(new SimpleCursorAdapter(this, R.layout.listview_row_login_dvr, c,
				new String[] { "name", "user", "host", "port" },
				new int[] { R.id.text_dvrname, R.id.text_user, R.id.text_host, R.id.text_port }, 0));
	}
}
