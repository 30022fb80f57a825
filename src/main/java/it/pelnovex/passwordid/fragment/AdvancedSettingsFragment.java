/*
 * Runs two maintenance operations on the app's database from a settings screen: changing the
 * master password, and rebuilding the database with default data. Each button first asks
 * FingerprintSessionManager.shouldWarnAdvancedCount(); when it is true, a confirmation dialog
 * starts an AsyncTask, and otherwise InAppActivity is launched. Both tasks do their steps on a
 * background thread and report through StatusListener methods, which become publishProgress codes
 * "1" to "4". On the UI thread, onProgressUpdate turns those codes into ticked phase check boxes,
 * per-phase message rows and an outcome label. On completion the task re-enables its button,
 * reloads the session and shows a toast, and the advanced count is incremented only on success.
 */
package it.pelnovex.passwordid.fragment;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.pelnovex.common.gui.UiHelper;
import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.passwordid.AppSession;
import it.pelnovex.passwordid.BaseFragment;
import it.pelnovex.passwordid.FingerprintSessionManager;
import it.pelnovex.passwordid.activity.InAppActivity;
import it.pelnovex.passwordid.activity.MainActivity;
import it.pelnovex.passwordid.backup.DefaultDbCreator;
import it.pelnovex.passwordid.syncro.StatusListener;
import it.pelnovex.passwordid.util.DefaultDataLoader;
import it.pelnovex.passwords.R;

public class AdvancedSettingsFragment extends BaseFragment implements android.view.View.OnClickListener {
	
	public static final int RESULT_KO = 1;

	public static final int RESULT_VUOTO = 2;

	private ProgressBar progressBarTotale;

	/**
	 * Phase check boxes, indexed by the phase number each task sends through emitDebug.
	 * ChangePasswordTask uses indexes 0 to 6 and ResetDatabaseTask uses 0 to 5.
	 */
	private CheckBox checkBoxFase[] = new CheckBox[7];

	/**
	 * Message rows, one per phase, filled by emitWarning using the phase most recently announced
	 * by emitDebug.
	 */
	private TextView textViewMessgeFase[] = new TextView[7]; 

	/**
	 * Outcome label, written from emitError messages and set back to its base label by resetForm.
	 */
	private TextView textViewEsito;

	/**
	 * Taken from the inflater context in onCreateView and used for dialogs, strings, toasts and
	 * launching InAppActivity, so it is null until a view has been created.
	 */
	MainActivity mainActivity;

	Intent intent;

	private Button btnChangePwd;

	private Button btnRicreaDb;

	private static AdvancedSettingsFragment instance = null;

	private EditText editOldPwd;

	private EditText editNewPwd;

	private EditText editConfrmPwd;

	private CardView card_ChgPwd;

	private LinearLayout card_details;

	private ImageView imtoggle_changepwd;

	/**
	 * Height recorded once by the pre-draw listener in initActivity and used as the expand target
	 * of the toggle animation; it stays 0 until that first pre-draw runs.
	 */
	private int descriptionViewFullHeight;

	private View rootView;
	
	/**
	 * Every construction, including the one made by newInstance, overwrites the static instance,
	 * so getInstance returns the most recently created fragment.
	 */
	public AdvancedSettingsFragment() {
		instance = this;
	}

	/**
	 * Checks only that the text is non-null and at least five characters long, so "abcd" is
	 * rejected and "abcde" is accepted.
	 */
	private boolean checkNewPassword(final String password) {
		return password != null && password.length() >= 5;
	}

	/**
	 * Needs the same minimum length plus an exact, case-sensitive match (compareTo equals 0) with
	 * the password held by AppSession.
	 */
	private boolean checkOldPassword(final String password) {
		if (password != null && password.length() >= 5 && AppSession.getInstance().getPassword().compareTo(password)==0) {
			return true;
		}
		return false;
	}

	/**
	 * The old password is checked before the new one, and only the first field that fails gets the
	 * error and the focus. The confirm field is not checked here; the watcher in initActivity
	 * controls whether the button is enabled at all.
	 */
	private void doChangePwd() {
		if(!checkOldPassword(editOldPwd.getText().toString())) {
			editOldPwd.setError(getString(R.string.error_incorrect_password));
			editOldPwd.requestFocus();
		}
		else if(!checkNewPassword(editNewPwd.getText().toString())) {
			editNewPwd.setError(getString(R.string.error_invalid_password));
			editNewPwd.requestFocus();
		}
		else {
			String msg = FingerprintSessionManager.getSessionManager().preferenceStore.getString(R.string.msg_changePwd);
			UiHelper.showConfirmDialog(mainActivity, msg, new UiHelper.ButtonCallback() {
				@Override
				public boolean onResult(final Object answer) {
					// Only BUTTON_POSITIVE starts the task; any other answer just closes the
					// dialog. Both passwords are read from the fields at confirmation time, not
					// when the button was pressed.
					if(((Integer) answer).intValue() == DialogInterface.BUTTON_POSITIVE) {
						resetForm();
						// Keeps a second task from starting while one is running; onPostExecute
						// turns the button back on.
						btnChangePwd.setEnabled(false);
						new ChangePasswordTask(editOldPwd.getText().toString(), editNewPwd.getText().toString()).execute();
					}
					return true;
				}
			});
		}
	}

	/**
	 * Uses the same confirm-then-run pattern as doChangePwd, but with no input to validate before
	 * asking.
	 */
	private void doRicreaDb() {
		String msg = FingerprintSessionManager.getSessionManager().preferenceStore.getString(R.string.msg_ricreadb);
		UiHelper.showConfirmDialog(mainActivity, msg, new UiHelper.ButtonCallback() {
			@Override
			public boolean onResult(final Object answer) {
				if(((Integer) answer).intValue() == DialogInterface.BUTTON_POSITIVE) {
					resetForm();
					btnRicreaDb.setEnabled(false);
					new ResetDatabaseTask().execute();
				}
				return true;
			}
		});
	}

	/**
	 * Returns null before any fragment has been constructed and after onDetach.
	 */
	public static AdvancedSettingsFragment getInstance() {
		return instance;
	}

	/**
	 * Must run after rootView is inflated, because every lookup goes through it.
	 */
	private void initActivity() {
		intent = new Intent();
		progressBarTotale = (ProgressBar)rootView.findViewById(R.id.progressBarTotale);
		// A max of 6 lets a phase number be used directly as progress, so phase 6 fills the bar.
		progressBarTotale.setMax(6);
		progressBarTotale.setProgress(0);
		checkBoxFase[0] = (CheckBox)rootView.findViewById(R.id.checkBoxFase1);
		checkBoxFase[1] = (CheckBox)rootView.findViewById(R.id.checkBoxFase2);
		checkBoxFase[2] = (CheckBox)rootView.findViewById(R.id.checkBoxFase3);
		checkBoxFase[3] = (CheckBox)rootView.findViewById(R.id.checkBoxFase4);
		checkBoxFase[4] = (CheckBox)rootView.findViewById(R.id.checkBoxFase5);
		checkBoxFase[5] = (CheckBox)rootView.findViewById(R.id.checkBoxFase6);
		checkBoxFase[6] = (CheckBox)rootView.findViewById(R.id.checkBoxFase7);
		// The boxes cannot be ticked by the user; only the tasks' onProgressUpdate sets them.
		for (int i = 0; i < 7; i++) checkBoxFase[i].setEnabled(false);
		textViewEsito = (TextView)rootView.findViewById(R.id.textViewEsito);

		textViewMessgeFase[0] = (TextView)rootView.findViewById(R.id.textViewMessgeFase1);
		textViewMessgeFase[1] = (TextView)rootView.findViewById(R.id.textViewMessgeFase2);
		textViewMessgeFase[2] = (TextView)rootView.findViewById(R.id.textViewMessgeFase3);
		textViewMessgeFase[3] = (TextView)rootView.findViewById(R.id.textViewMessgeFase4);
		textViewMessgeFase[4] = (TextView)rootView.findViewById(R.id.textViewMessgeFase5);
		textViewMessgeFase[5] = (TextView)rootView.findViewById(R.id.textViewMessgeFase6);
		textViewMessgeFase[6] = (TextView)rootView.findViewById(R.id.textViewMessgeFase7);
		
		btnChangePwd = (Button)rootView.findViewById(R.id.button_cambiapwd);
		btnRicreaDb = (Button)rootView.findViewById(R.id.button_ricreadb);

		btnChangePwd.setOnClickListener(this);
		btnRicreaDb.setOnClickListener(this);

		editOldPwd = (EditText)rootView.findViewById(R.id.editTextOldPwd);
		editNewPwd = (EditText)rootView.findViewById(R.id.editTextNewPwd);
		editConfrmPwd = (EditText)rootView.findViewById(R.id.editTextConfirmPwd);
		// Only edits to the confirm field re-evaluate the button: with new "abcde" and confirm
		// "abcd" it is disabled, and typing a final "e" enables it. Edits to the new-password
		// field alone do not change the button.
		editConfrmPwd.addTextChangedListener(new TextWatcher(){
			@Override public void afterTextChanged(Editable s) {
				if(editNewPwd.getText().toString().equals(editConfrmPwd.getText().toString())) btnChangePwd.setEnabled(true);
				else btnChangePwd.setEnabled(false);
			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		card_ChgPwd = (CardView) rootView.findViewById(R.id.card_chgPwd);
		card_details = (LinearLayout) rootView.findViewById(R.id.card_ricreadb_details);
		imtoggle_changepwd = (ImageView) rootView.findViewById(R.id.action_toggle_changepwd);

		// From here on, card_ChgPwd refers to the card_ricreadb view, and that view's height is
		// what the listener below records.
		card_ChgPwd = (CardView) rootView.findViewById(R.id.card_ricreadb);
		imtoggle_changepwd.setOnClickListener(this);
		// The listener removes itself, so it runs once after the first layout. It records the full
		// height before collapsing the details, and returning true lets that frame draw.
		card_ChgPwd.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				card_ChgPwd.getViewTreeObserver().removeOnPreDrawListener(this);
				descriptionViewFullHeight = card_ChgPwd.getHeight();
				LogFacade.errorDefault("descriptionViewFullHeight=" + descriptionViewFullHeight);
				// Now initiate the initial condition, collapsed
				ViewGroup.LayoutParams lp = card_details.getLayoutParams();
				// This is the same dimension toggleProductDescriptionHeight compares against to
				// decide whether the details are collapsed.
				lp.height = (int) getActivity().getResources().getDimension(R.dimen.product_description_min_height);
				card_details.setLayoutParams(lp);
				return true;
			}
		});
	}

	public static AdvancedSettingsFragment newInstance() {
		return new AdvancedSettingsFragment();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		// Both action buttons go through shouldWarnAdvancedCount. When it is false, InAppActivity
		// is started through mainActivity with request code 8, so its result is delivered to the
		// activity rather than to this fragment's onActivityResult.
		switch (v.getId()) {
		case R.id.button_cambiapwd:
			if(FingerprintSessionManager.getSessionManager().shouldWarnAdvancedCount()) doChangePwd();
			else {
				intent = new Intent(mainActivity, InAppActivity.class);
				mainActivity.startActivityForResult(intent, 8);
			}
			break;

		case R.id.button_ricreadb:
			if(FingerprintSessionManager.getSessionManager().shouldWarnAdvancedCount()) doRicreaDb();
			else {
				intent = new Intent(mainActivity, InAppActivity.class);
				mainActivity.startActivityForResult(intent, 8);
			}
			break;

		case R.id.action_toggle_changepwd:
			// Passes the height recorded by the pre-draw listener as the expand target.
			toggleProductDescriptionHeight(card_details, imtoggle_changepwd, descriptionViewFullHeight);
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.importcsv, menu);
		// The inflated importcsv menu is then adjusted by updateMenu before the superclass call.
		updateMenu(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.onRestoreCreateView(savedInstanceState);
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_advanced_settings, container, false);
		// Assumes the inflater's context is the hosting MainActivity; with any other context this
		// cast throws ClassCastException.
		mainActivity = (MainActivity) inflater.getContext();
		initActivity();
		return rootView;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Clears the static reference so getInstance stops returning a detached fragment.
		instance = null;
		new StringBuilder().append(getClass().getSimpleName()).append("::onDetach");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Clears the seven message rows, unticks the boxes and resets the outcome label, but leaves
	 * the progress bar as it is. Only the text views are null-checked, so every check box must
	 * have been bound by initActivity.
	 */
	private void resetForm() {
		int i;
		for (i = 0; i < 7; i++) {
			if(textViewMessgeFase[i] != null) {
				textViewMessgeFase[i].setText("");
			}
			checkBoxFase[i].setChecked(false);
		}
		textViewEsito.setText(getString(R.string.labelEsito));
	}

	/**
	 * The direction depends on an exact match with the collapsed dimension: equal means expand to
	 * the full height, and any other height, including one caught mid-animation, means collapse.
	 * Each animation frame writes the new layout height and sets the up or down arrow.
	 */
	private void toggleProductDescriptionHeight(final LinearLayout details, final ImageView imageToggle, int descriptionViewFullHeight) {
		final int descriptionViewCollapsedHeight = (int) getActivity().getResources().getDimension(R.dimen.product_description_min_height);
		if (details.getHeight() == descriptionViewCollapsedHeight) {
			int currentHeight = details.getMeasuredHeightAndState();
			ValueAnimator anim = ValueAnimator.ofInt(currentHeight, descriptionViewFullHeight);
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					int val = (Integer) valueAnimator.getAnimatedValue();
					ViewGroup.LayoutParams layoutParams = details.getLayoutParams();
					layoutParams.height = val;
					details.setLayoutParams(layoutParams);
					imageToggle.setImageResource(R.drawable.icon_action_up);
				}
			});
			anim.start();
		}
		else {
			int currentHeight = details.getMeasuredHeightAndState();
			ValueAnimator anim = ValueAnimator.ofInt(currentHeight, descriptionViewCollapsedHeight);
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					int val = (Integer) valueAnimator.getAnimatedValue();
					ViewGroup.LayoutParams layoutParams = details.getLayoutParams();
					layoutParams.height = val;
					details.setLayoutParams(layoutParams);
					imageToggle.setImageResource(R.drawable.icon_action_down);
				}
			});
			anim.start();
		}
	}

	/**
	 * Captures both passwords when it is created. It copies each group of data into temporary
	 * tables using the new password and swaps them in only if every copy succeeds.
	 */
	private final class ChangePasswordTask extends AsyncTask implements StatusListener {
		/**
		 * Last phase number received from emitDebug; it picks the row that the next emitWarning
		 * writes to.
		 */
		int currentPhase = 0;

		String oldPassword;

		String newPassword;

		public ChangePasswordTask(final String oldPassword, final String newPassword) {
			this.oldPassword = oldPassword;
			this.newPassword = newPassword;
		}

		@Override
		public void emitInfo(String message) {
			// All four callbacks go through publishProgress, so the widget updates they trigger
			// run on the UI thread. Code "1" resets the bar, "2" fills a phase row, "3" sets the
			// outcome label and "4" announces a phase.
			publishProgress(new String[]{"1", message});
		}

		@Override
		public void emitWarning(String message) {
			publishProgress(new String[]{"2", message});
		}

		@Override
		public void emitError(String message) {
			publishProgress(new String[]{"3", message});
		}

		@Override
		public void emitDebug(String message) {
			publishProgress(new String[]{"4", message});
		}

		@Override
		protected Object doInBackground(Object aparams[]) {
			boolean result;
			AppSession appSession = AppSession.getInstance();

			if(appSession.database != null && appSession.database.isOpen()) {
				// Rebuild the data in temporary tables under the new password, then swap them in
				DefaultDbCreator dbCreator = new DefaultDbCreator(appSession.database);
				emitDebug("0");
				// Drops any temporary tables before createTmp builds them for this run.
				dbCreator.database.dropTmp();
				boolean ok = dbCreator.database.createTmp();
				if(!ok) {
					LogFacade.errorDefault("CreaDefaultDbV5:changePwdDB - ERROR CREATE TMP DATABASE");
					emitError(":KO");
				}
				else {
					emitWarning(":OK");
				}
				emitDebug("1");
				if(ok) ok = dbCreator.database.copyCustomTypesToTmp(newPassword);
				if(!ok) {
					LogFacade.errorDefault("CreaDefaultDbV5:changePwdDB - ERRORE CREATE TABLES");
					emitError(":KO");
				}
				else {
					emitWarning(":OK");
				}
				emitDebug("2");
				if(ok) ok = dbCreator.database.copyInfoToTmp(newPassword);
				if(!ok) {
					LogFacade.errorDefault("CreaDefaultDbV5:changePwdDB - ERRORE CREATE INFO TABLE");
					emitError(":KO");
				}
				else {
					emitWarning(":OK");
				}
				emitDebug("3");
				if(ok) ok = dbCreator.database.copyStandardTypesToTmp(newPassword);
				if(!ok) {
					LogFacade.errorDefault("CreaDefaultDbV5:changePwdDB - ERRORE CREATE TYPE TABLE");
					emitError(":KO");
				}
				else {
					emitWarning(":OK");
				}
				emitDebug("4");
				if(ok) ok = dbCreator.database.copyCategoriesToTmp(newPassword);
				if(!ok) {
					LogFacade.errorDefault("CreaDefaultDbV5:changePwdDB - ERRORE CREATE CATEGORY TABLE");
					emitError(":KO");
				}
				else {
					emitWarning(":OK");
				}
				emitDebug("5");
				if(ok) ok = dbCreator.database.copyRecordsToTmp(newPassword);
				if(!ok) {
					LogFacade.errorDefault("CreaDefaultDbV5:changePwdDB - ERRORE CREATE SAMPLE RECORDS");
					emitError(":KO");
				}
				else {
					emitWarning(":OK");
				}
				emitDebug("6");
				// The swap runs only when every copy succeeded. The session password changes only
				// after a successful swap, so any failure leaves AppSession on the old password.
				result = ok && dbCreator.database.replaceTablesWithTmp();
				if(result) AppSession.getInstance().setPassword(newPassword);
				if(!result) {
					LogFacade.errorDefault("CreaDefaultDbV5:changePwdDB - ERRORE SWAPING TABLES");
					emitError(":KO");
				}
				else {
					emitWarning(":OK");
					// The final success text goes through emitError because code "3" is the one
					// that writes the outcome label.
					emitError("OK. Password CHANGED");
				}
			}
			else {
				// With no open database, no phase is announced and the task reports failure.
				result = false;
			}
			publishProgress(new String[]{"5"});
			return Boolean.valueOf(result);
		}

		@Override
		protected void onPostExecute(Object obj) {
			Boolean result = (Boolean)obj;
			btnChangePwd.setEnabled(true);
			FingerprintSessionManager.getSessionManager().reloadEverything();
			if(result.booleanValue()) {
				UiHelper.showToast(mainActivity, mainActivity.getString(R.string.msg_ricreadb_OK));
				FingerprintSessionManager.getSessionManager().incrementAdvancedCount();
			}
			else {
				UiHelper.showToast(mainActivity, mainActivity.getString(R.string.msg_ricreadb_KO));
			}
		}

		@Override
		protected void onProgressUpdate(Object aparams[]) {
			// Codes "1" and "2" are chained with else, while "3" and "4" are tested on their own.
			String params[] = (String[])aparams;
			if(params[0].compareTo("1") == 0) {
				progressBarTotale.setProgress(0);
			}
			else
				if(params[0].compareTo("2") == 0) {
					// The row is chosen by the most recent phase message, so each emitDebug must be
					// sent before that step's emitWarning. Otherwise the result lands on the
					// previous row.
					if(textViewMessgeFase[currentPhase] != null) {
						switch (currentPhase) {
						case 0:
							textViewMessgeFase[currentPhase].setText(mainActivity.getString(R.string.change0) + params[1]);
							break;
						case 1:
							textViewMessgeFase[currentPhase].setText(mainActivity.getString(R.string.change1) + params[1]);
							break;
						case 2:
							textViewMessgeFase[currentPhase].setText(mainActivity.getString(R.string.change2) + params[1]);
							break;
						case 3:
							textViewMessgeFase[currentPhase].setText(mainActivity.getString(R.string.change3) + params[1]);
							break;
						case 4:
							textViewMessgeFase[currentPhase].setText(mainActivity.getString(R.string.change4) + params[1]);
							break;
						case 5:
							textViewMessgeFase[currentPhase].setText(mainActivity.getString(R.string.change5) + params[1]);
							break;
						case 6:
							textViewMessgeFase[currentPhase].setText(mainActivity.getString(R.string.change6) + params[1]);
							break;
						}
					}
				}
			if(params[0].compareTo("3") == 0) {
				textViewEsito.setText(mainActivity.getString(R.string.labelEsito) + " " + params[1]);
			}
			if(params[0].compareTo("4") == 0) {
				// The phase number also becomes the progress value, and the range check keeps it
				// inside the seven check boxes.
				currentPhase = Integer.valueOf(params[1]);
				progressBarTotale.setProgress(currentPhase);
				if(currentPhase >= 0 && currentPhase < 7) {
					checkBoxFase[currentPhase].setChecked(true);
				}
			}
		}
	}

	/**
	 * Rebuilds the open session database in place: it resets it, creates the data tables, record
	 * types and categories, then adds sample records, using the same phase reporting as
	 * ChangePasswordTask.
	 */
	private final class ResetDatabaseTask extends AsyncTask implements StatusListener {
		int currentPhase = 0;

		@Override
		public void emitInfo(String message) {
			publishProgress(new String[]{"1", message});
		}

		@Override
		public void emitWarning(String message) {
			publishProgress(new String[]{"2", message});
		}

		@Override
		public void emitError(String message) {
			publishProgress(new String[]{"3", message});
		}

		@Override
		public void emitDebug(String message) {
			publishProgress(new String[]{"4", message});
		}

		@Override
		protected Object doInBackground(Object aparams[]) {
			boolean risultato;
			AppSession appSession = FingerprintSessionManager.getSessionManager();
			// The loader is built with the application context, but its database field is replaced
			// with the session's open database before any step runs.
			DefaultDbCreator dCreator = new DefaultDataLoader(FingerprintSessionManager.appContext);
			if(appSession.database != null && appSession.database.isOpen()) {
				dCreator.database = appSession.database;
				emitDebug("0");
				risultato = dCreator.database.reset();
				// A failure is sent both as a warning and as an error, so the failed phase's row
				// shows ":KO", unlike in ChangePasswordTask. Later phases still send ":KO" to
				// their rows as their steps are skipped; for example, a createDataTables failure
				// at phase 1 marks rows 1 to 5.
				if(!risultato) {
					LogFacade.errorDefault("CreaDefaultDbV5:resetDB - ERRORE DROP DATABASE");
					emitWarning(":KO");
					emitError(":KO");
				}
				else {
					emitWarning(":OK");
				}
				emitDebug("1");
				if(risultato) risultato = dCreator.database.createDataTables();
				if(!risultato) {
					LogFacade.errorDefault("CreaDefaultDbV5:resetDB - ERRORE CREATE TABLES");
					emitWarning(":KO");
					emitError(":KO");
				}
				else {
					emitWarning(":OK");
				}
				emitDebug("2");
				if(!risultato) {
					LogFacade.errorDefault("CreaDefaultDbV5:resetDB - ERRORE CREATE INFO TABLE");
					emitWarning(":KO");
					emitError(":KO");
				}
				else {
					emitWarning(":OK");
				}
				emitDebug("3");
				if(risultato) risultato = dCreator.createRecordTypes();
				if(!risultato) {
					LogFacade.errorDefault("CreaDefaultDbV5:resetDB - ERRORE CREATE TYPE TABLE");
					emitWarning(":KO");
					emitError(":KO");
				}
				else {
					emitWarning(":OK");
				}
				emitDebug("4");
				if(risultato) risultato = dCreator.addCategories();
				if(!risultato) {
					LogFacade.errorDefault("CreaDefaultDbV5:resetDB - ERRORE CREATE CATEGORY TABLE");
					emitWarning(":KO");
					emitError(":KO");
				}
				else {
					emitWarning(":OK");
				}
				emitDebug("5");
				if(risultato) risultato = dCreator.createSampleRecords();
				if(!risultato) {
					LogFacade.errorDefault("CreaDefaultDbV5:resetDB - ERRORE CREATE SAMPLE RECORDS");
					emitWarning(":KO");
					emitError(":KO");
				}
				else {
					emitWarning(":OK");
					// Success writes ":OK" to the outcome label only after the last step.
					emitError(":OK");
				}
			}
			else {
				risultato = false;
			}
			publishProgress(new String[]{"5"});
			return Boolean.valueOf(risultato);
		}

		@Override
		protected void onPostExecute(Object obj) {
			// Same completion handling as ChangePasswordTask: the button is re-enabled and the
			// session reloaded whatever the result, and the count is incremented only on success.
			Boolean result = (Boolean)obj;
			btnRicreaDb.setEnabled(true);
			FingerprintSessionManager.getSessionManager().reloadEverything();
			if(result.booleanValue()) {
				UiHelper.showToast(mainActivity, mainActivity.getString(R.string.msg_ricreadb_OK));
				FingerprintSessionManager.getSessionManager().incrementAdvancedCount();
			}
			else {
				UiHelper.showToast(mainActivity, mainActivity.getString(R.string.msg_ricreadb_KO));
			}
		}

		@Override
		protected void onProgressUpdate(Object aparams[]) {
			String params[] = (String[])aparams;
			if(params[0].compareTo("1") == 0) {
				progressBarTotale.setProgress(0);
			}
			else
				if(params[0].compareTo("2") == 0) {
					if(textViewMessgeFase[currentPhase] != null) {
						// The switch covers phases 0 to 5 only, so the seventh message row is
						// never written by this task.
						switch (currentPhase) {
						case 0:
							textViewMessgeFase[currentPhase].setText(mainActivity.getString(R.string.ricrea0) + params[1]);
							break;
						case 1:
							textViewMessgeFase[currentPhase].setText(mainActivity.getString(R.string.ricrea1) + params[1]);
							break;
						case 2:
							textViewMessgeFase[currentPhase].setText(mainActivity.getString(R.string.ricrea2) + params[1]);
							break;
						case 3:
							textViewMessgeFase[currentPhase].setText(mainActivity.getString(R.string.ricrea3) + params[1]);
							break;
						case 4:
							textViewMessgeFase[currentPhase].setText(mainActivity.getString(R.string.ricrea4) + params[1]);
							break;
						case 5:
							textViewMessgeFase[currentPhase].setText(mainActivity.getString(R.string.ricrea5) + params[1]);
							break;
						}
					}
				}
			if(params[0].compareTo("3") == 0) {
				textViewEsito.setText(mainActivity.getString(R.string.labelEsito) + " " + params[1]);
			}
			if(params[0].compareTo("4") == 0) {
				currentPhase = Integer.valueOf(params[1]);
				progressBarTotale.setProgress(currentPhase);
				// The upper bound is 6 because this task announces phases 0 to 5 only.
				if(currentPhase >= 0 && currentPhase < 6) {
					checkBoxFase[currentPhase].setChecked(true);
				}
			}
		}
	}
}
