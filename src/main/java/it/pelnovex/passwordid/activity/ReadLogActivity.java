/*
 * Shows this app's logcat output as colour-coded lines in a scrollable TextView. readLog runs
 * logcat once, keeps only the time, priority and message of each line, and colours each line by
 * its priority. It runs on the caller's thread and blocks until logcat has finished dumping. Two
 * spinner listeners drive the screen and write this activity's package-private fields directly:
 * one sets logLevel and reloads the log, the other changes the text size of logView.
 */
package it.pelnovex.passwordid.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.widget.Spinner;
import android.widget.TextView;

import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.passwordid.AuthActivity;
import it.pelnovex.passwords.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ReadLogActivity extends AuthActivity {
	
	TextView logView;
	/**
	 * Defaults to debug level until the level spinner reports a selection.
	 */
	String logLevel = "D";
	Spinner levelSpinner;
	Spinner sizeSpinner;

	void readLog(String level) {
		Process process = null;
		try {
			// The -d option makes logcat dump its buffer and exit. The filter shows the passwordid
			// tag at the given priority or higher and silences every other tag, so level "W" shows
			// only W, E and F lines.
			String cmd = "logcat -d passwordid:" + level + " *:s";
			process = Runtime.getRuntime().exec(cmd);
			BufferedReader bufferedReader = new BufferedReader(
			        new InputStreamReader(process.getInputStream()));

			String line;
			// Clearing first means each reload replaces the old text instead of adding to it.
			logView.setText("");
			while ((line = bufferedReader.readLine()) != null) {
				// The split uses a limit of 7 so the message keeps its own spaces in split[6]. In
				// a line made of date, time, pid, tid, priority, tag and message fields, index 1
				// is the time and index 4 the priority. Shorter lines, such as "---------
				// beginning of main", which splits into four parts, are skipped.
				String[] split = line.split("[ ]{1,3}", 7);
				if (split.length > 6) {
					// Each entry ends with "\r\n" so every appended span starts on its own line.
					SpannableString span = new SpannableString(split[1] + " " + split[4] + " " + split[6] + "\r\n"); 
					if ("D".equals(split[4])) {
						span.setSpan(new ForegroundColorSpan(Color.BLUE), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else if ("I".equals(split[4])) {
						span.setSpan(new ForegroundColorSpan(Color.BLACK), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else if ("W".equals(split[4])) {
						span.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else if ("E".equals(split[4])) {
						span.setSpan(new ForegroundColorSpan(Color.RED), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else if ("F".equals(split[4])) {
						span.setSpan(new ForegroundColorSpan(Color.MAGENTA), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else if ("V".equals(split[4])) {
						span.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					logView.append(span);
				}
			}
		} catch (IOException e) {
			// On a read failure, the lines appended so far stay in the view.
			LogFacade.errorDefault("ReadLogActivity::readLog errore = " + e.getMessage());
		} finally {
			// destroy also closes the process's streams, and with them the reader's
			if (process != null)
				process.destroy();
		}
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_readlog);
        logView = (TextView) findViewById(R.id.textViewLog);
        // Horizontal scrolling keeps each log line on one row, and ScrollingMovementMethod lets
        // the TextView scroll its own content in both directions.
        logView.setHorizontallyScrolling(true);
        logView.setHorizontalScrollBarEnabled(true);
        logView.setVerticalScrollBarEnabled(true);
        logView.setVerticalScrollBarEnabled(true);
        logView.setMovementMethod(new ScrollingMovementMethod());
        
		levelSpinner = (Spinner) findViewById(R.id.Level);
		// Both listeners receive this activity so they can set logLevel, call readLog and resize
		// logView.
		levelSpinner.setOnItemSelectedListener(new LevelSelectedListener(this));
		
		sizeSpinner = (Spinner) findViewById(R.id.dimensioni);
		sizeSpinner.setOnItemSelectedListener(new SizeSelectedListener(this));
    }
}
