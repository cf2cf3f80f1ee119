package com.peldatia.android.ddayreminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import com.peldatia.android.ddayreminder.alarm.ReminderAlarm;
import com.peldatia.android.ddayreminder.database.TaskDBHandler;
import com.peldatia.android.ddayreminder.database.TaskDBOpenHelper;
import com.peldatia.android.ddayreminder.util.StringCompressor;

import java.io.IOException;

public class UriHandlerActivity extends Activity {
	private static final String TAG = "UriHandlerActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uri_handler);
		Uri data = getIntent().getData();
		if (data != null) {
			String inputMsg = data.toString();
			if (!inputMsg.contains("dodol://reminder/")) {
				finish();
			} else {
				// replace removes every occurrence of the prefix, not only the leading one.
				String encoded = inputMsg.replace("dodol://reminder/", "");
				try {
					final String outputString = StringCompressor.decodeSMSMessage(encoded);
					if (outputString != null && outputString.length() != 0) {
						String[] temp = TaskDBHandler.splitTaskString(outputString);
						// The row must split into exactly the column count excluding the index,
						// and the second field is shown in the confirmation message.
						if (temp.length != TaskDBOpenHelper.NUMBER_COLUMN_EXCEPT_INDEX) {
							finish();
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(getString(R.string.handler_title));
							builder.setMessage(String.format(getString(R.string.handler_msg), temp[1]));
							builder.setIcon(android.R.drawable.ic_dialog_info);
							builder.setPositiveButton(getString(R.string.positive_answer), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The application context is used for the insert and its toast
									// because the activity finishes right after.
									insertTaskToDB(getApplicationContext(), outputString);
									Intent intent = new Intent(UriHandlerActivity.this, ReminderMainActivity.class);
									ReminderMainActivity.updateList = true;
									startActivity(intent);
									finish();
								}
							});
							builder.setNegativeButton(getString(R.string.negative_answer), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
							// Dismissing the dialog with back also finishes, so the activity never
							// stays on screen behind an empty dialog.
							builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									finish();
								}
							});
							AlertDialog popup = builder.create();
							popup.show();
						}
					} else {
						finish();
					}
				} catch (IOException | IllegalArgumentException e) {
					// Decode and parse failures are only logged and the activity finishes.
					Log.e(TAG, "parsing error");
					finish();
				}
			}
		}
	}

	private void insertTaskToDB(Context context, String outputString) {
		TaskDBHandler handler = new TaskDBHandler(context);
		// Alarms are re-registered only when the insert succeeds, and the handler is closed in
		// both cases.
		if (handler.insertStringToDB(outputString)) {
			ReminderAlarm.getInstance(context).registInitAlarm();
			Toast.makeText(context, getString(R.string.task_add_success), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, getString(R.string.task_add_fail), Toast.LENGTH_SHORT).show();
		}
		handler.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.uri_handler, menu);
		return true;
	}
}
