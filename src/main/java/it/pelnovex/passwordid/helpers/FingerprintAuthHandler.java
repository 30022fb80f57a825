/*
 * Authentication callback that drives a fingerprint icon and hint text and reports the outcome to
 * an AuthListener. Help messages and unrecognised fingers show a warning state, and
 * resetHintRunnable restores the hint 1600 ms later. A hard error does the same and also calls
 * onError after 1600 ms, unless cancelAuthentication has set cancelled. Success shows the success
 * state and calls onAuthenticated after 1300 ms. Authentication is not started here.
 * cancelAuthentication cancels whichever signal has been stored in cancellationSignal.
 */
package it.pelnovex.passwordid.helpers;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.TextView;

import it.pelnovex.passwordid.PasswordID;
import it.pelnovex.passwords.R;

@TargetApi(Build.VERSION_CODES.M)
public final class FingerprintAuthHandler extends FingerprintManager.AuthenticationCallback
{
    private final TextView        hintView;
    private final AuthListener    listener;
    public final ImageView       iconView;
    public boolean             cancelled;
    /**
     * Restores the neutral hint colour, text and icon after an error display.
     */
    Runnable resetHintRunnable = new Runnable() {
        public void run() {
            hintView.setTextColor(hintView.getResources().getColor(R.color.hint_color, null));
            hintView.setText(hintView.getResources().getString(R.string.fingerprint_hint));
            iconView.setImageResource(R.drawable.ic_fp_40px);
        }
    };
    public final FingerprintManager  fingerprintManager;
    public CancellationSignal  cancellationSignal;

    public FingerprintAuthHandler(FingerprintManager fingerprintManager, ImageView iconView, TextView hintView, AuthListener listener)
    {
        this.fingerprintManager = fingerprintManager;
        this.iconView = iconView;
        this.hintView = hintView;
        this.listener = listener;
    }

    private void showError(CharSequence error)
    {
        iconView.setImageResource(R.drawable.ic_fingerprint_error);
        hintView.setText(error);
        hintView.setTextColor(hintView.getResources().getColor(R.color.warning_color, null));
        // Removing the pending reset before posting restarts the 1600 ms timer. For example, two
        // errors 1 s apart reset the hint 1.6 s after the second, not 0.6 s after it.
        hintView.removeCallbacks(resetHintRunnable);
        hintView.postDelayed(resetHintRunnable, 1600);
    }

    /**
     * All three must hold: the USE_FINGERPRINT permission is granted, hardware is present, and at
     * least one fingerprint is enrolled.
     */
    public boolean isFingerprintAvailable()
    {
        if (ContextCompat.checkSelfPermission(PasswordID.getAppContext(), Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED)
        {
            if (fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints())
            {
                return true;
            }
        }
        return false;
    }

    public void cancelAuthentication()
    {
        // The signal is dropped after cancelling so a repeated call does not cancel it twice.
        // cancelled is set even when there was no signal.
        if (cancellationSignal != null)
        {
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
        cancelled = true;
    }

    // error receiver
    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString)
    {
        // Cancelling a CancellationSignal makes FingerprintManager report a cancel error. The
        // cancelled flag keeps that error from showing the warning state or calling onError.
        if (!cancelled)
        {
            showError(errString);
            iconView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onError();
                }
            }, 1600);
        }
    }

    // help receiver
    @Override
    public void onAuthenticationHelp(int errMsgId, final CharSequence errString)
    {
        showError(errString);
    }

    // user not recognized receiver
    @Override
    public void onAuthenticationFailed()
    {
        showError(iconView.getResources().getString(R.string.fingerprint_not_recognized));
    }

    // user recognized receiver
    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
    {
        // Drops any pending hint reset so it cannot overwrite the success state during the 1300 ms
        // before the listener runs.
        hintView.removeCallbacks(resetHintRunnable);
        iconView.setImageResource(R.drawable.ic_fingerprint_success);
        hintView.setTextColor(hintView.getResources().getColor(R.color.success_color, null));
        hintView.setText(hintView.getResources().getString(R.string.fingerprint_success));
        iconView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onAuthenticated();
            }
        }, 1300);
    }

    public interface AuthListener
    {
        void onAuthenticated();

        void onError();
    }
}
