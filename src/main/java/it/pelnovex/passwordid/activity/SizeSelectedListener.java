/*
 * Handles ReadLogActivity's size spinner: it parses the chosen entry as an integer and applies it
 * as the text size of the log view.
 */
package it.pelnovex.passwordid.activity;

import android.view.View;
import android.widget.AdapterView;

final class SizeSelectedListener implements AdapterView.OnItemSelectedListener {

	final ReadLogActivity activity;
	
	SizeSelectedListener (ReadLogActivity activity) {
		this.activity = activity;
	}
		
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		String size = parent.getItemAtPosition(position).toString();
		// setTextSize takes scaled pixels, so an entry of "12" gives 12sp. An entry that is not a
		// number makes Integer.valueOf throw NumberFormatException.
		activity.logView.setTextSize(Integer.valueOf(size));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

}
