/*
 * Shows this app's own logcat output in a scrollable text view, coloured by level, with one
 * spinner choosing the minimum level and another the text size. Choosing a level stores it in
 * level and calls readLog, which runs logcat once, clears the view and appends one coloured line
 * per parsed entry. The refresh menu item rereads with the stored level. The view lookups in
 * initActivity need rootView, so onCreateView inflates it first. The options menu also carries
 * items that forward purchase resets to the host activity's purchaseManager.
 */
package it.pelnovex.passwordid.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.passwordid.BaseFragment;
import it.pelnovex.passwordid.activity.MainActivity;
import it.pelnovex.passwords.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ReadLogFragment extends BaseFragment
{

	/**
	 * Set by the constructor and cleared in onDetach, so getInstance returns null before a
	 * fragment exists or after it detaches.
	 */
	private static ReadLogFragment instance = null;

	public static ReadLogFragment getInstance()
	{
		return instance;
	}

	Spinner logSize;
	Spinner loglevel;
	MainActivity mainActivity;
	String level="D";
	private View rootView;
	TextView tv;

	private void initActivity(){

		tv=(TextView)rootView.findViewById(R.id.textViewLog);
		tv.setHorizontallyScrolling(true);
		tv.setHorizontalScrollBarEnabled(true);
		tv.setVerticalScrollBarEnabled(true);
		tv.setVerticalScrollBarEnabled(true);
		tv.setMovementMethod(new ScrollingMovementMethod());

		loglevel=(Spinner)rootView.findViewById(R.id.Level);
		loglevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Keeps only the first letter of the chosen item, which readLog puts into the
				// logcat filter. The spinner's initial selection also fires this callback, so the
				// log is read once when the view appears.
				level=parent.getItemAtPosition(position).toString().substring(0,1);
				readLog(level);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		logSize = (Spinner)rootView.findViewById(R.id.dimensioni);
		logSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Each size item must be a plain integer string, or Integer.valueOf throws. The
				// value is taken as a size in scaled pixels, so "14" gives 14sp.
				int sel=Integer.valueOf(parent.getItemAtPosition(position).toString());
				tv.setTextSize(sel);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 *
	 * @return A new instance of fragment ReadLog.
	 */
	public static ReadLogFragment newInstance() {
		ReadLogFragment fragment = new ReadLogFragment();
		return fragment;
	}

	public ReadLogFragment() {
		// Required empty public constructor
		instance = this;
	}

	private void readLog(String level){ // Reading from log
		Process processshell = null;
		try {
			// The filter shows tag passwordid at the chosen level and above and silences every
			// other tag. The -d option dumps the current buffer and exits, so the read loop below
			// ends.
			String cmd="logcat -d passwordid:"+level+" *:s";
			processshell = Runtime.getRuntime().exec(cmd);
			BufferedReader bufferedReader =  new BufferedReader (new InputStreamReader(processshell.getInputStream()));
			String out;
			// Clears the view before reading, so a refresh replaces the old output instead of
			// extending it.
			tv.setText("");
			while((out = bufferedReader.readLine()) != null)
			{// Separating log entries into relevant fields: time, reporting level and the log contents
				// Splits into at most seven pieces on runs of one to three spaces, so the message
				// in chunks[6] keeps its own spaces. A line with fewer pieces is dropped by the
				// length check, such as the buffer header "--------- beginning of main", which
				// yields four.
				String[] chunks=out.split("[ ]{1,3}",7);
				if (chunks.length > 6)
				{
					String msgTemp=chunks[1]+" "+chunks[4]+" "+chunks[6] +"\r\n";
					Spannable str = new SpannableString(msgTemp);
					// An entry whose level is not one of the six listed is appended with no colour
					// span.
					if ("D".equals(chunks[4])) {
						str.setSpan(new ForegroundColorSpan(Color.BLUE),0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					else if ("I".equals(chunks[4])) {
						str.setSpan(new ForegroundColorSpan(Color.BLACK),0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					else if ("W".equals(chunks[4])) {
						str.setSpan(new ForegroundColorSpan(Color.YELLOW),0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					else if ("E".equals(chunks[4])) {
						str.setSpan(new ForegroundColorSpan(Color.RED),0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					else if ("F".equals(chunks[4])) {
						str.setSpan(new ForegroundColorSpan(Color.MAGENTA),0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					else if ("V".equals(chunks[4])) {
						str.setSpan(new ForegroundColorSpan(Color.DKGRAY),0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					tv.append(str);
				}
			}
		}catch(IOException e)
		{
			String msg = "ReadLogActivity::readLog errore = " + e.getMessage() ;
			LogFacade.errorDefault(msg);
		}
		finally
		{
			// destroy also closes the process's streams, and with them the reader's
			if (processshell != null)
				processshell.destroy();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
				inflater.inflate(R.menu.readlog, menu);
		updateMenu(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		onRestoreCreateView(savedInstanceState);
		rootView=inflater.inflate(R.layout.fragment_readlog, container, false);
		// The host must be a MainActivity, or this cast throws; the menu handler reads its
		// purchaseManager.
		mainActivity = (MainActivity)inflater.getContext();
		initActivity();
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		instance = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean onOptionsSelected = true;
		int id = item.getItemId();
		// Rereads using the last level chosen in the spinner, which is "D" until one is chosen.
		if (id == R.id.action_refresh_log) {
			readLog(level);
		}
		else if (id == R.id.action_reset_buybackup) {
			// A reset runs only when purchaseManager exists, but the item is reported as handled
			// either way.
			if ( mainActivity.purchaseManager != null)
				mainActivity.purchaseManager.onResetBuyBackup();
		}
		else if (id == R.id.action_reset_buypremium) {
			if ( mainActivity.purchaseManager != null)
				mainActivity.purchaseManager.onResetBuyPremium();
		}
		else if (id == R.id.action_reset_buysyncronize) {
			if ( mainActivity.purchaseManager != null)
				mainActivity.purchaseManager.onResetBuySyncronize();
		}
		else if (id==R.id.action_reset_buyabbonamento) {
			if ( mainActivity.purchaseManager != null)
				mainActivity.purchaseManager.onResetBuyAbbonamento();
		}
		else
		{ onOptionsSelected = super.onOptionsItemSelected(item); }
		return onOptionsSelected;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
