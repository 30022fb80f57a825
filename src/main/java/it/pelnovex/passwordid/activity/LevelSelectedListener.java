/*
 * Handles the level spinner of ReadLogActivity: it stores the first letter of the chosen entry as
 * the log level and reloads the log with that level.
 */
package it.pelnovex.passwordid.activity;

import android.view.View;
import android.widget.AdapterView;

final class LevelSelectedListener implements AdapterView.OnItemSelectedListener {

	final ReadLogActivity activity;
	
	LevelSelectedListener (ReadLogActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		String level = parent.getItemAtPosition(position).toString();
		// For an entry whose text starts with "W", the level becomes "W", and readLog then asks
		// logcat for warnings and above.
		activity.logLevel = level.substring(0, 1);
		activity.readLog(activity.logLevel);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
