/*
 * Shows a non-cancelable sign-in dialog that unlocks a password database by fingerprint or by a
 * typed password, and on first use asks for an email, a password and its confirmation instead.
 * onCreateView inflates three content panels and wires the buttons and editor listeners. It picks
 * the starting FingerprintStage from whether a valid database file exists, the API level and the
 * request kind in tipoRichiesta, and updateStage then shows the matching panel. onResume starts
 * fingerprint listening through the FingerprintAuthHandler, and onPause and onSaveInstanceState
 * cancel it. Every successful path reports to the host activity, AuthActivity through
 * onFingerprintResult or SettingsActivity through resetSession, then dismisses; setTipoRichiesta
 * must be called before the view is created, since onCreateView passes the field to
 * String.compareTo, which throws on null.
 */
package it.pelnovex.passwordid.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.passwordid.AuthActivity;
import it.pelnovex.passwordid.FingerprintSessionManager;
import it.pelnovex.passwordid.PasswordID;
import it.pelnovex.passwordid.activity.SettingsActivity;
import it.pelnovex.passwordid.helpers.FingerprintAuthHandler;
import it.pelnovex.passwordid.utils.HashUtils;
import it.pelnovex.passwordid.util.PermissionUtils;
import it.pelnovex.passwords.R;

import javax.crypto.Cipher;

public final class FingerprintAuthenticationDialogFragment extends DialogFragment implements TextView.OnEditorActionListener, FingerprintAuthHandler.AuthListener {

	/**
	 * Posted with a 500 ms delay from goToBackup and onCreateView; it opens the soft keyboard for
	 * mPassword whichever view posted it, using the context held by FingerprintSessionManager.
	 */
	private final Runnable mShowKeyboardRunnable = new Runnable() {
		@Override
		public final void run() {
			((InputMethodManager) FingerprintSessionManager.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mPassword, 0);
		}
	};
	/**
	 * Request kinds given through setTipoRichiesta. The three INIT kinds keep the cancel button,
	 * which exits the app. REQUESTED_FINGER_TO_STORE_PASSWORD retitles the dialog, hides the
	 * second button and makes cancel report a failed result. Any other kind hides cancel.
	 */
	public static final String REQUESTED_FROM_INIT_WITH_FINGER = "richiestainizialeconfinger";
	public static final String REQUESTED_FROM_ON_SCREEN_ON = "richiestadoporiaccenzioneschermo";
	public static final String REQUESTED_FROM_TIMEOUT = "richiestadatimeout";
	public static final String REQUESTED_FROM_INIT_AND_AFTER_SAVE = "richiestainizialeedopomemorizza";
	public static final String REQUESTED_FINGER_TO_STORE_PASSWORD = "richiestaimprontaxmemorizzarepassword";
	public static final String REQUESTED_FROM_INIT = "richiestainiziale";
	/**
	 * Set only in onCreateView when a valid database exists on API 23 or later, so every use is
	 * null-checked.
	 */
	private FingerprintAuthHandler mFingerprintUiHelper;
	private CheckBox mUseFingerprintFutureCheckBox;
	private Activity mActivity;
	/**
	 * Stays true until checkDB succeeds; checkPassword reads it to choose between an email-derived
	 * key and the fixed "utente" key.
	 */
	private boolean isFirstTime = true;
	private View mFingerprintContent;
	private View mBackupContent;
	private EditText mEmail;
	private EditText mPassword;
	private TextView mPasswordDescriptionTextView;
	private TextView mNewFingerprintEnrolledTextView;
	private Button mCancelButton;
	private Button mSecondDialogButton;
	/**
	 * Restored from saved state, changed by setStage, goToBackup and onCreateView; the second
	 * button and onResume both branch on it at the time they run.
	 */
	private FingerprintStage mStage = FingerprintStage.FINGERPRINT;
	private String tipoRichiesta;
	/**
	 * Given to authenticate in onResume and handed back to AuthActivity; while it is null onResume
	 * never starts the sensor.
	 */
	private FingerprintManager.CryptoObject mCryptoObject;
	private EditText mConfirmPassword;
	/**
	 * Password field of the first-access panel, separate from mPassword in the backup panel.
	 */
	private EditText mPassword1;
	private View mFirstAccessContent;
	private static final int REQUEST_SDCARD = 2;
	private static String[] PERMISSIONS_SDCARD = {Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE};


	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
		// Non-Activity contexts leave mActivity unchanged; the onAttach(Activity) overload also
		// stores it.
		if (context instanceof Activity) {
			mActivity = (Activity) context;
		}
	}

	@Override
	public final void onAuthenticated() {
		// Called by FingerprintAuthHandler after a successful scan; reports true with
		// mCryptoObject and false for the last flag, while SettingsActivity only resets its
		// session.
		if (mActivity instanceof AuthActivity) {
			((AuthActivity) mActivity).onFingerprintResult(true, tipoRichiesta, mCryptoObject, false);
		} else if (mActivity instanceof SettingsActivity) {
			((SettingsActivity) mActivity).resetSession();
		}
		dismiss();
	}

	@Override
	public final void onError() {
		LogFacade.warn("FingerprintAuthenticationDialogFragment::onError goToBackup");
		// Only falls back while the helper's cancelled flag is clear; onResume clears it before
		// each authenticate call, so errors arriving after a cancel do not switch panels.
		if (mFingerprintUiHelper != null && !mFingerprintUiHelper.cancelled) {
			goToBackup();
		}
	}

	/**
	 * Validates the first-access form. Unlike verifyCredentials it keeps checking after a failure,
	 * so several fields can show errors at once, and focus goes to the last failing field checked.
	 */
	private void attemptLogin() {
		mEmail.setError(null);
		mPassword.setError(null);
		mConfirmPassword.setError(null);
		// Store values at the time of the login attempt.
		String email = mEmail.getText().toString();
		String password = mPassword1.getText().toString();
		String confirmedPassword = mConfirmPassword.getText().toString();
		boolean cancel = false;
		View focusView = null;
		// Check for a valid password.
		if (TextUtils.isEmpty(password) || !isPasswordValid(password)) {
			mPassword1.setError(getString(R.string.error_invalid_password));
			mPassword1.setText("");
			focusView = mPassword1;
			cancel = true;
		}
		// Email and confirmation are checked only on first access, and the else-if chain shows at
		// most one of these three errors.
		if (isFirstTime) {
			// Check for a valid email address.
			if (TextUtils.isEmpty(email)) {
				mEmail.setError(getString(R.string.error_field_required));
				focusView = mEmail;
				cancel = true;
			} else if (!isEmailValid(email)) {
				mEmail.setError(getString(R.string.error_invalid_email));
				focusView = mEmail;
				cancel = true;
			} else if (TextUtils.isEmpty(confirmedPassword) || TextUtils.isEmpty(password) || password.compareTo(confirmedPassword) != 0) {
				mConfirmPassword.setError(getString(R.string.msg_pwd_not_equal));
				mConfirmPassword.setText("");
				focusView = mConfirmPassword;
				cancel = true;
			}
		}
		// focusView is non-null here because every branch that sets cancel also sets it.
		if (cancel) {
			focusView.requestFocus();
		} else if (checkPassword(password)) {
			if (mActivity instanceof AuthActivity) {
				((AuthActivity) mActivity).onFingerprintResult(/* authenticated */false, tipoRichiesta, null, false);
			} else if (mActivity instanceof SettingsActivity) {
				((SettingsActivity) mActivity).resetSession();
			}
			dismiss();
		}
	}

	/**
	 * Returns false at once for an empty password without touching the session manager. Otherwise
	 * it stores the password, sets the key and, on first access, the passwordHint, then calls
	 * sm.checkPassword only if openDatabase returns an open database. The key is the
	 * HashUtils.md5Digits result of the email text on first access and "utente" otherwise. The
	 * password and key stay set on the session manager even when the check fails.
	 */
	private boolean checkPassword(String password) {
		boolean result = false;
		if (password.length() != 0) {
			FingerprintSessionManager sm = FingerprintSessionManager.getSessionManager();
			sm.setPassword(password);
			if (isFirstTime) {
				sm.setKey(HashUtils.md5Digits(mEmail.getText().toString()));
				sm.passwordHint = mEmail.getText().toString();
				sm.setPassword(password);

			} else {
				sm.setKey("utente");

			}
			/* Open the database */
			if (sm.openDatabase().isOpen()) {
				result = sm.checkPassword(password);

			}
		}
		return result;
	}

	private  boolean checkDB() {
		ContextWrapper cw = new ContextWrapper(mActivity);
		// For example, a database directory path ending in "/databases/" followed by " " is
		// trimmed, then "passwords.db" is appended, giving that directory plus "/passwords.db".
		String dbfile = cw.getDatabasePath(" ").getAbsolutePath().trim() + "passwords.db";
		// checkPassword later replaces this key before opening the database.
		FingerprintSessionManager.getSessionManager().setKey("mEmail");
		return FingerprintSessionManager.isValidDatabase(dbfile);
	}

	private boolean isEmailValid(String email) {
		return email.length() > 0;
	}

	private boolean isPasswordValid(String password) {
		// "abcde" (five characters) passes and "abcd" fails.
		return password.length() >= 5;
	}

	/**
	 * Go to the backup screen. This can be initiated by pressing the "USE PASSWORD" button or by
	 * a fingerprint error.
	 */
	private void goToBackup() {
		// Changing the stage before cancelling means a later onResume sees PASSWORD and does not
		// restart fingerprint listening.
		mStage = FingerprintStage.PASSWORD;
		updateStage();
		mPassword.requestFocus();

		// Show the keyboard.
		mPassword.postDelayed(mShowKeyboardRunnable, 500);

		// Fingerprint is not used anymore. Stop listening for it.
		if (mFingerprintUiHelper != null) {
			mFingerprintUiHelper.cancelAuthentication();
		}
	}

	/**
	 * Updates the dialog UI to show the correct texts, etc. depending on which stage the dialog is in.
	 */
	private void updateStage() {
		// Needs every view field from onCreateView to be assigned first. NEW_FINGERPRINT_ENROLLED
		// does not set the second button's text, so it keeps whatever it had before.
		switch (mStage) {
			case FINGERPRINT:
				mCancelButton.setText(R.string.cancel);
				mSecondDialogButton.setText(R.string.use_password);
				mFingerprintContent.setVisibility(View.VISIBLE);
				mBackupContent.setVisibility(View.GONE);
				mFirstAccessContent.setVisibility(View.GONE);
				break;
			case NEW_FINGERPRINT_ENROLLED:
				mCancelButton.setText(R.string.cancel);
				mFingerprintContent.setVisibility(View.VISIBLE);
				mBackupContent.setVisibility(View.GONE);
				mFirstAccessContent.setVisibility(View.GONE);
				mPasswordDescriptionTextView.setVisibility(View.GONE);
				mNewFingerprintEnrolledTextView.setVisibility(View.VISIBLE);
				mUseFingerprintFutureCheckBox.setVisibility(View.VISIBLE);
				break;
			// Uses the PASSWORD layout, then swaps the description for the enrolled notice and the
			// checkbox; verifyPassword reads that checkbox only in this stage.
			case NEW_FINGERPRINT_ENROLLED_2:
			case PASSWORD:
				mCancelButton.setText(R.string.cancel);
				mSecondDialogButton.setText(R.string.ok);
				mFingerprintContent.setVisibility(View.GONE);
				mBackupContent.setVisibility(View.VISIBLE);
				mFirstAccessContent.setVisibility(View.GONE);
				if (mStage == FingerprintStage.NEW_FINGERPRINT_ENROLLED_2) {
					mPasswordDescriptionTextView.setVisibility(View.GONE);
					mNewFingerprintEnrolledTextView.setVisibility(View.VISIBLE);
					mUseFingerprintFutureCheckBox.setVisibility(View.VISIBLE);
				}
				break;
			case FIRST_PASSWORD:
				mCancelButton.setText(R.string.cancel);
				mSecondDialogButton.setText(R.string.ok);
				mFingerprintContent.setVisibility(View.GONE);
				mBackupContent.setVisibility(View.GONE);
				mFirstAccessContent.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		// Older overload; it stores the activity with no type check.
		mActivity = activity;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Do not create a new Fragment when the Activity is re-created such as orientation changes.
		setRetainInstance(true);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.loginStyle);

		// Runs after onAttach has set mActivity, which PermissionUtils.hasPermissions receives.
		CheckPermission();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {

		if (saveInstanceState != null) {
			if (tipoRichiesta == null || tipoRichiesta == "") {
				tipoRichiesta = saveInstanceState.getString("tipoRichiesta");
			}
			mStage = (FingerprintStage) saveInstanceState.getSerializable("stage");
			// Only on API 23 or later, in the FINGERPRINT stage with no crypto object, does it
			// build a new one so onResume can authenticate. initCipherWithStoredKey must run
			// before getEncryptCipher.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || mCryptoObject != null || mStage != FingerprintStage.FINGERPRINT) {
				//nothing to do
			} else {
				FingerprintSessionManager.getSessionManager().initCipherWithStoredKey();
				Cipher cipher = FingerprintSessionManager.getSessionManager().getEncryptCipher();
				FingerprintManager.CryptoObject newObj = new FingerprintManager.CryptoObject(cipher);
				setCryptoObject(newObj);
			}
		}
		getDialog().setTitle(getString(R.string.sign_in));
		View view = inflater.inflate(R.layout.fingerprint_dialog_container, container, /*attachToParent*/ false);
		mCancelButton = view.findViewById(R.id.cancel_button);
		/** inserisco la versione corrente dell'applicazione */
		TextView versionTV = view.findViewById(R.id.version_app);
		String versionName = FingerprintSessionManager.getSessionManager().getVersionName();
		int versionCode = FingerprintSessionManager.getSessionManager().getVersionCode();
		versionTV.setText(getString(R.string.version_name) + " = " + versionName + "\n" + getString(R.string.version_code) + " = " + versionCode);
		// Back presses and outside taps cannot close the dialog; only the buttons and success
		// paths do.
		setCancelable(false);

		// Outside the three INIT kinds the cancel button is hidden; inside them it finishes the
		// activity and ends the process.
		if (REQUESTED_FROM_INIT.compareTo(tipoRichiesta) != 0 && REQUESTED_FROM_INIT_WITH_FINGER.compareTo(tipoRichiesta) != 0 && REQUESTED_FROM_INIT_AND_AFTER_SAVE.compareTo(tipoRichiesta) != 0) {
			mCancelButton.setVisibility(View.GONE);
		} else {
			mCancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					if (mActivity != null) {
						mActivity.finish();
					}
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(1);
				}
			});
		}
		mSecondDialogButton = view.findViewById(R.id.second_dialog_button);
		// Dispatches on the stage at click time: FINGERPRINT switches to the password panel,
		// FIRST_PASSWORD runs verifyCredentials, and every other stage runs verifyPassword.
		mSecondDialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (mStage == FingerprintStage.FINGERPRINT) {
					goToBackup();
				} else if (mStage == FingerprintStage.FIRST_PASSWORD) {
					verifyCredentials();
				} else {
					verifyPassword();
				}
			}
		});
		if(REQUESTED_FROM_INIT_AND_AFTER_SAVE.compareTo(tipoRichiesta)==0){
			getDialog().setTitle(getString(R.string.new_enroll));
		}else if (REQUESTED_FINGER_TO_STORE_PASSWORD.compareTo(tipoRichiesta)==0){
			getDialog().setTitle(getString(R.string.confirm_new_enroll));
			mSecondDialogButton.setVisibility(View.GONE);
			mCancelButton.setVisibility(View.VISIBLE);
			mCancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					if (mActivity instanceof AuthActivity) {
						((AuthActivity) mActivity).onFingerprintResult(/* authenticated */false, tipoRichiesta, mCryptoObject, false);
					} else if (mActivity instanceof SettingsActivity) {
						((SettingsActivity) mActivity).resetSession();
					}
					dismiss();
				}
			});
		}else {
			getDialog().setTitle(getString(R.string.sign_in));
		}
		mFingerprintContent = view.findViewById(R.id.fingerprint_container);
		mBackupContent = view.findViewById(R.id.backup_container);
		mFirstAccessContent = view.findViewById(R.id.first_access_container);

		mEmail = view.findViewById(R.id.email);
		// On NEXT, returning true keeps focus on an empty or invalid email; returning false lets
		// the default action move focus on.
		mEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public final boolean onEditorAction(TextView v, int id, KeyEvent event) {
				if (id == EditorInfo.IME_ACTION_NEXT) {
					mEmail.setError(null);
					// Store values at the time of the login attempt.
					String email = mEmail.getText().toString();
					// Check for a valid email address.
					if (TextUtils.isEmpty(email)) {
						mEmail.setError("\n" + getString(R.string.error_field_required));
						mEmail.requestFocus();

						return true;
					} else if (!isEmailValid(email)) {
						mEmail.setError("\n" + getString(R.string.error_invalid_email));
						mEmail.requestFocus();
						return true;
					}
				}
				return false;
			}
		});

		mPassword = view.findViewById(R.id.password);
		mPassword.setOnEditorActionListener(FingerprintAuthenticationDialogFragment.this);

		mConfirmPassword = view.findViewById(R.id.confirmpassword);
		// Checks that the confirmation is present and then that it equals mPassword1; a mismatch
		// clears the confirmation but, unlike the empty case, does not request focus.
		mConfirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public final boolean onEditorAction(TextView v, int id, KeyEvent event) {
				if (id == EditorInfo.IME_ACTION_NEXT) {
					mConfirmPassword.setError(null);
					// Store values at the time of the login attempt.
					String password = mPassword1.getText().toString();
					String confirmedPassword = mConfirmPassword.getText().toString();
					// Check for a valid password.
					if (TextUtils.isEmpty(confirmedPassword)) {
						mConfirmPassword.setError("\n" + getString(R.string.error_field_required));
						mConfirmPassword.requestFocus();
						return true;
					} else {
						if (TextUtils.isEmpty(password) || password.compareTo(confirmedPassword) != 0) {
							mConfirmPassword.setError("\n" + getString(R.string.msg_pwd_not_equal));
							mConfirmPassword.setText("");
							return true;
						}

					}
				}
				return false;
			}
		});

		mPassword1 = view.findViewById(R.id.password1);
		// On NEXT, "abc" fails the five-character rule, so the field is cleared and keeps focus.
		mPassword1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public final boolean onEditorAction(TextView v, int id, KeyEvent event) {
				if (id == EditorInfo.IME_ACTION_NEXT) {

					mPassword1.setError(null);

					// Store values at the time of the login attempt.
					String password = mPassword1.getText().toString();

					// Check for a valid password.
					if (TextUtils.isEmpty(password)) {
						mPassword1.setError("\n" + getString(R.string.error_field_required));
						mPassword1.requestFocus();
						return true;
					} else if (!isPasswordValid(password)) {
						mPassword1.setError("\n" + getString(R.string.error_invalid_password) + "\n");
						mPassword1.setText("");
						mPassword1.requestFocus();
						return true;
					}

				}
				return false;
			}
		});

		mPasswordDescriptionTextView = view.findViewById(R.id.password_description);
		mUseFingerprintFutureCheckBox = view.findViewById(R.id.use_fingerprint_in_future_check);
		mNewFingerprintEnrolledTextView = view.findViewById(R.id.new_fingerprint_enrolled_description);


		// A valid database file means a returning user; otherwise the FIRST_PASSWORD panel opens
		// with the email field focused.
		if (checkDB()) {
			isFirstTime = false;
			// FingerprintManager is only available from API 23, so older devices go straight to
			// the password panel.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				mStage = FingerprintStage.PASSWORD;
				updateStage();
				mPassword.requestFocus();
				mPassword.postDelayed(mShowKeyboardRunnable, 500);
			} else {
				FingerprintManager fingerprintManager = PasswordID.getAppContext().getSystemService(FingerprintManager.class);
				ImageView fingerPrintIV = view.findViewById(R.id.fingerprint_icon);
				TextView statusTV = view.findViewById(R.id.fingerprint_status);
				// Passing this as the listener routes the helper's onAuthenticated and onError
				// back to this fragment.
				mFingerprintUiHelper= new FingerprintAuthHandler(fingerprintManager, fingerPrintIV, statusTV, this);
				updateStage();
				// Set after updateStage, since updateStage resets the cancel text.
				if (REQUESTED_FINGER_TO_STORE_PASSWORD.compareTo(tipoRichiesta)==0) {
					mCancelButton.setText(R.string.ignore);
				}
				// Fall back to the password if fingerprint authentication is not available.
				if (!mFingerprintUiHelper.isFingerprintAvailable()) {
					goToBackup();
				}
				// REQUESTED_FROM_INIT always starts on the password panel, even when fingerprint
				// hardware is usable.
				if (REQUESTED_FROM_INIT.compareTo(tipoRichiesta)==0){
					goToBackup();
				}
			}
		} else {
			isFirstTime = true;
			mStage = FingerprintStage.FIRST_PASSWORD;
			updateStage();
			mEmail.requestFocus();
			mEmail.postDelayed(mShowKeyboardRunnable, 500);
		}
		return view;
	}
	// This happens when the user presses the Done button
	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// DONE on mPassword runs verifyPassword and consumes the event; other actions return false
		// for default handling.
		switch (actionId) {
			case  EditorInfo.IME_ACTION_DONE:
				verifyPassword();
				return true;
			default:
				return false;
		}
	}

	@Override
	public final void onPause() {
		super.onPause();
		// Stops the sensor whenever the dialog leaves the foreground; onResume restarts it if the
		// conditions still hold.
		if (mFingerprintUiHelper != null) {
			mFingerprintUiHelper.cancelAuthentication();
		}
	}



	/**
	 * Sets the crypto object to be passed in when authenticating with fingerprint.
	 */
	public final void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
		mCryptoObject = cryptoObject;
	}

	public final void setStage(FingerprintStage stage) {
		this.mStage = stage;
	}

	@Override
	public final void onResume() {
		super.onResume();

		// Listening starts only in the FINGERPRINT stage with both the helper and a crypto object
		// present; after goToBackup the stage is PASSWORD and nothing restarts.
		if (mStage == FingerprintStage.FINGERPRINT && mFingerprintUiHelper != null&& mCryptoObject != null) {
			// Start listening for fingerprints.
			if (mFingerprintUiHelper.isFingerprintAvailable()) {
				// A fresh CancellationSignal is needed because a cancelled signal stays cancelled.
				// Clearing the flag lets onError fall back again.
				mFingerprintUiHelper.cancellationSignal = new CancellationSignal();
				mFingerprintUiHelper.cancelled = false;
				// Without the USE_FINGERPRINT grant nothing starts and the fingerprint panel stays
				// shown.
				if (ContextCompat.checkSelfPermission(PasswordID.getAppContext(), Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
					mFingerprintUiHelper.fingerprintManager.authenticate(mCryptoObject, mFingerprintUiHelper.cancellationSignal, 0,
							mFingerprintUiHelper, null);
					mFingerprintUiHelper.iconView.setImageResource(R.drawable.ic_fp_40px);
				}
			}
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("tipoRichiesta", tipoRichiesta);
		outState.putSerializable("stage", mStage);
		//Ferma la scansione dell'impronta.
		if (mFingerprintUiHelper != null)
			mFingerprintUiHelper.cancelAuthentication();
	}

	/**
	 * Validates email, then password, then confirmation, returning at the first failure so only
	 * one error shows. It is reached only in the FIRST_PASSWORD stage, where isFirstTime is true,
	 * so checkPassword derives the key from the email. On success it sets the key, hint and
	 * password again and reports with the last flag true.
	 */
	private void verifyCredentials() {

		mEmail.setError(null);
		// Store values at the time of the login attempt.
		String email = mEmail.getText().toString();
		// Check for a valid email address.
		if (TextUtils.isEmpty(email)) {
			mEmail.setError("\n" + getString(R.string.error_field_required));
			mEmail.requestFocus();
			return;
		} else if (!isEmailValid(email)) {
			mEmail.setError("\n" + getString(R.string.error_invalid_email));
			mEmail.requestFocus();
			return;
		}

		mPassword1.setError(null);

		// Store values at the time of the login attempt.
		String password = mPassword1.getText().toString();

		// Check for a valid password.
		if (TextUtils.isEmpty(password)) {
			mPassword1.setError("\n" + getString(R.string.error_field_required));
			mPassword1.requestFocus();
			return;
		} else if (!isPasswordValid(password)) {
			mPassword1.setError("\n" + getString(R.string.error_invalid_password) + "\n");
			mPassword1.setText("");
			mPassword1.requestFocus();
			return;
		}

		mConfirmPassword.setError(null);

		// Store values at the time of the login attempt.
		String confirmedPassword = mConfirmPassword.getText().toString();

		// Check for a valid password.
		if (TextUtils.isEmpty(confirmedPassword)) {
			mConfirmPassword.setError("\n" + getString(R.string.error_field_required));
			mConfirmPassword.requestFocus();
			return;
		} else {
			// compareTo returns 0 only for equal strings; "secret1" against "secret2" gives
			// non-zero and clears the confirmation.
			int compareValue = password.compareTo(confirmedPassword);
			if (TextUtils.isEmpty(password) || compareValue != 0) {
				mConfirmPassword.setError("\n" + getString(R.string.msg_pwd_not_equal));
				mConfirmPassword.setText("");
				return;
			}
		}

		if (!checkPassword(mPassword1.getText().toString())) {
			mPassword1.setError(getString(R.string.error_incorrect_password));
			mPassword1.requestFocus();
		} else {
			FingerprintSessionManager sm = FingerprintSessionManager.getSessionManager();
			sm.setKey(HashUtils.md5Digits(mEmail.getText().toString()));
			sm.passwordHint = mEmail.getText().toString();
			sm.setPassword(password);
			if (mActivity instanceof AuthActivity) {
				((AuthActivity) mActivity).onFingerprintResult(/* authenticated */false, tipoRichiesta, mCryptoObject, true);
			} else if (mActivity instanceof SettingsActivity) {
				((SettingsActivity) mActivity).resetSession();
			}
			dismiss();
		}
	}

	/**
	 * Checks the text of mPassword1 but shows any error on mPassword; on success it reports with
	 * the last flag true.
	 */
	private void verifyPassword2() {
		if (!checkPassword(mPassword1.getText().toString())) {
			mPassword.setError(getString(R.string.error_incorrect_password));
			mPassword.requestFocus();
		} else {

			if (mActivity instanceof AuthActivity) {
				((AuthActivity) mActivity).onFingerprintResult(/* authenticated */false, tipoRichiesta, mCryptoObject, true);
			} else if (mActivity instanceof SettingsActivity) {
				((SettingsActivity) mActivity).resetSession();
			}
			dismiss();
		}
	}

	/**
	 * Handles the backup panel: an empty field gets a required error and a wrong password gets an
	 * incorrect error. A correct one may save the checkbox choice, clears the field and reports
	 * authenticated as true only when the stage is FINGERPRINT at that moment.
	 */
	private void verifyPassword() {
		if (TextUtils.isEmpty(mPassword.getText())) {
			mPassword.setError("\n" + getString(R.string.error_field_required) + "\n");
			mPassword.setText("");
			mPassword.requestFocus();
		} else if (!checkPassword(mPassword.getText().toString())) {
			mPassword.setError("\n" + getString(R.string.error_incorrect_password) + "\n");
			mPassword.requestFocus();
		} else {
			if (mStage == FingerprintStage.NEW_FINGERPRINT_ENROLLED_2) {
				FingerprintSessionManager sessionManager = FingerprintSessionManager.getSessionManager();
				// Update shared preference value with new value.
				boolean useFingerprintPreference = mUseFingerprintFutureCheckBox.isChecked();
				// apply writes asynchronously; fingerprintEnabled is set as well, so the running
				// session sees the new choice without reading the preferences again.
				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(FingerprintSessionManager.appContext).edit();
				editor.putBoolean(FingerprintSessionManager.appContext.getString(
						R.string.use_fingerprint_to_authenticate_key), useFingerprintPreference);
				sessionManager.fingerprintEnabled =useFingerprintPreference;
				editor.apply();
			}
			// Wipe the password
			mPassword.setText("");
			boolean wasStageFinger = mStage == FingerprintStage.FINGERPRINT;

			if (mActivity != null) {
				if (mActivity instanceof AuthActivity) {
					((AuthActivity) mActivity).onFingerprintResult(/* authenticated */wasStageFinger, tipoRichiesta, mCryptoObject, false);
				} else if (mActivity instanceof SettingsActivity) {
					((SettingsActivity) mActivity).resetSession();
				}
			}
			dismiss();
		}
	}
	/**
	 * @return the tipoRichiesta
	 */
	public final String getTipoRichiesta() {
		return tipoRichiesta;
	}
	/**
	 * @param mTipoRichiesta to set
	 */
	public final void setTipoRichiesta(String mTipoRichiesta) {
		// Must be set before the dialog's view is created, because onCreateView compares it
		// against the request constants.
		this.tipoRichiesta = mTipoRichiesta;
	}


	/**
	 * Enumeration to indicate which authentication method the user is trying to authenticate with.
	 */
	public enum FingerprintStage {
		FINGERPRINT,
		/**
		 * This stage keeps the fingerprint panel, while NEW_FINGERPRINT_ENROLLED_2 uses the
		 * password panel; both show the enrolled notice and the checkbox.
		 */
		NEW_FINGERPRINT_ENROLLED,
		PASSWORD,
		FIRST_PASSWORD,
		NEW_FINGERPRINT_ENROLLED_2
	}
	/**
	 * Requests storage read and write access through the fragment's requestPermissions when
	 * PermissionUtils reports they are not both granted, returning true only if they already are.
	 * The TargetApi annotation matches that call, which needs API 23.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean CheckPermission() {
		// Check if we have read or write permission
		boolean ret = false;
		if(!PermissionUtils.hasPermissions(mActivity, PERMISSIONS_SDCARD)){
			LogFacade.info("SDCARD permissions has NOT been granted. Requesting permission.");
			requestPermissions(PERMISSIONS_SDCARD, REQUEST_SDCARD);
		}else {
			ret=true;
		}
		return ret;
	}
}
