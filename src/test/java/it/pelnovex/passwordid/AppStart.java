/*
 * Test helpers that put the app in a known state before each Robolectric test. newProcess clears
 * the app's static singletons through reflection. launch builds whichever activity the manifest
 * names as launcher, and firstRun fills in the login dialog shown on that first start. Each step
 * that can post work ends with idle, which drains the main looper, so callers see the outcome at
 * once. newProcess must run before launch, so that nothing a previous test in the same JVM stored
 * in those statics is seen.
 */
package it.pelnovex.passwordid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import it.pelnovex.passwords.R;

/** What the tests share: a fresh process, the manifest's launcher started, the login dialog. */
public final class AppStart {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private AppStart() {
    }

    /** A fresh process: the app's statics start empty, as after a real launch. */
    public static void newProcess() throws Exception {
        // These fields are set through setStatic because they cannot be assigned directly, unlike
        // the two fields after them.
        setStatic(FingerprintSessionManager.class, "sessionManager", null);
        setStatic(AppSession.class, "instance", null);
        setStatic(AuthActivity.class, "current", null);
        FingerprintSessionManager.appContext = null;
        FingerprintSessionManager.currentActivity = null;
    }

    /** Starts the app as the manifest's launcher starts it. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class comes from the launcher intent's component name, so whichever activity the
        // manifest names is the one started.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        // setup drives the activity through create, start and resume, as a real launch would.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launcher).setup();
        idle();
        return controller;
    }

    /** First run: the launcher started, then e-mail and password twice in the login dialog. */
    public static ActivityController<? extends Activity> firstRun(String password) throws Exception {
        ActivityController<? extends Activity> controller = launch();
        // getView gives the dialog fragment's own view, which holds the fields. With no fragment
        // tagged "myFragment", loginDialog returns null and this line throws.
        View d = loginDialog(controller.get()).getView();
        type(d, R.id.email, "mario@example.com");
        type(d, R.id.password1, password);
        // The same password goes in both fields so the confirmation matches.
        type(d, R.id.confirmpassword, password);
        ok(d);
        return controller;
    }

    public static void idle() {
        // Runs every task already due on the main looper. Without it, posted dialogs, clicks and
        // results would not have taken effect when the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static DialogFragment loginDialog(Activity a) {
        return (DialogFragment) a.getFragmentManager().findFragmentByTag("myFragment");
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** The login dialog's OK. */
    public static void ok(View dialog) {
        dialog.findViewById(R.id.second_dialog_button).performClick();
        idle();
    }

    public static void setStatic(Class<?> c, String name, Object value) throws Exception {
        // getDeclaredField finds fields declared on c itself, not inherited ones, and throws if
        // the name is absent. set gets a null target because the field is static.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
