/*
 * Persists a list index, the last added task type and a one-shot first-run flag in the private
 * "reminder" SharedPreferences store.
 */
package com.peldatia.android.ddayreminder.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceData {

	private static final String REMINDER_PREF = "reminder";
	private static final String LIST_INDEX = "listIndex";
	private static final String LAST_ADD_TASK = "last_task";
	private static final String FIRST_RUN = "first_run";

	private SharedPreferences pref;

	public PreferenceData(Context context) {
		pref = context.getSharedPreferences(REMINDER_PREF, Context.MODE_PRIVATE);
	}

	public int getListIndex() {
		return pref.getInt(LIST_INDEX, 0);
	}

	public void setListIndex(int index) {
		pref.edit().putInt(LIST_INDEX, index).commit();
	}

	public int getLastAddTask() {
		// Defaults to 1 when nothing was saved, unlike the list index's 0.
		return pref.getInt(LAST_ADD_TASK, 1);
	}

	public void setLastAddTask(int taskType) {
		pref.edit().putInt(LAST_ADD_TASK, taskType).commit();
	}

	public boolean isFirstRun() {
		// Reading clears the flag, so only the first call on this store returns true, even across
		// new instances.
		boolean rtn = pref.getBoolean(FIRST_RUN, true);
		pref.edit().putBoolean(FIRST_RUN, false).commit();
		return rtn;
	}
}
