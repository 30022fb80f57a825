package it.pelnovex.passwordid.util;

import static it.pelnovex.passwordid.AppStart.idle;
import static it.pelnovex.passwordid.AppStart.loginDialog;
import static it.pelnovex.passwordid.AppStart.ok;
import static it.pelnovex.passwordid.AppStart.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import it.pelnovex.passwordid.AppSession;
import it.pelnovex.passwordid.AppStart;
import it.pelnovex.passwordid.FingerprintSessionManager;
import it.pelnovex.passwordid.activity.EditRecordActivity;
import it.pelnovex.passwordid.activity.InAppActivity;
import it.pelnovex.passwordid.activity.MainActivity;
import it.pelnovex.passwordid.backup.DataStore;
import it.pelnovex.passwordid.entry.BackupHeader;
import it.pelnovex.passwordid.entry.EncryptedField;
import it.pelnovex.passwordid.entry.FullRecord;
import it.pelnovex.passwordid.entry.PasswordRecord;
import it.pelnovex.passwordid.fragment.RecordListFragment;
import it.pelnovex.passwords.R;

/** The purchase gates: buy items and limits, billing that answers unpaid, state kept 24 h. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    private ActivityController<? extends Activity> controller;

    @Before
    public void newProcess() throws Exception {
        AppStart.newProcess();
    }

    @After
    public void tearDown() {
        BillingHelper.answerPaid(false);
        FingerprintSessionManager.cancelDisconnectTimers();
    }

    /** Starts the launcher and gets past the login dialog (first run, or unlock on a later start). */
    private MainActivity start() throws Exception {
        controller = AppStart.launch();
        View d = loginDialog(controller.get()).getView();
        if (d.findViewById(R.id.first_access_container).getVisibility() == View.VISIBLE) {
            type(d, R.id.email, "mario@example.com");
            type(d, R.id.password1, "segreto1");
            type(d, R.id.confirmpassword, "segreto1");
        } else {
            type(d, R.id.password, "segreto1");
        }
        ok(d);
        return (MainActivity) controller.get();
    }

    private MainActivity restart() throws Exception {
        controller.pause().stop().destroy();
        newProcess();
        return start();
    }

    private static AppSession session() {
        return FingerprintSessionManager.getSessionManager();
    }

    private static DataStore db() {
        return FingerprintSessionManager.getSessionManager().openDatabase();
    }

    private static void fillRecords() {
        FullRecord r = db().getAllFullRecords().get(0);
        for (int i = db().getTotRecords(); i < 100; i++) {
            r.setUid(String.format("%016X", i));
            r.setDuid(1000 + i);
            db().insertRecord(r);
        }
        RecordListFragment.getInstance().reloadAll();
    }

    private static void nav(MainActivity a, int item) {
        NavigationView nav = a.findViewById(R.id.navigation_view);
        a.onNavigationItemSelected(nav.getMenu().findItem(item));
        idle();
    }

    /** Clicks the FAB and returns the activity it started for result (request code 8 = InAppActivity). */
    private static ShadowActivity.IntentForResult fab(MainActivity a) {
        a.findViewById(R.id.fabButton).performClick();
        idle();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    @Test
    public void limitsOpenInAppActivityAndItsPurchaseEndsUnpaid() throws Exception {
        MainActivity a = start();
        fillRecords();
        ShadowActivity.IntentForResult started = fab(a);
        assertEquals(InAppActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(8, started.requestCode);

        // the first page (backup): "ok" answers 156, MainActivity launches the billing flow
        InAppActivity inApp = Robolectric.buildActivity(InAppActivity.class, started.intent).setup().get();
        idle();
        inApp.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.buttonOk).performClick();
        assertEquals(156, shadowOf(inApp).getResultCode());
        shadowOf(a).receiveResult(started.intent, shadowOf(inApp).getResultCode(), shadowOf(inApp).getResultIntent());
        assertEquals(a.getString(R.string.msg_error_connection), ShadowToast.getTextOfLatestToast());
        assertFalse(session().hasBackup);

        // 12 categories: the next one opens InAppActivity too
        for (int i = db().getAllActiveCategories().size(); i < 12; i++) {
            PasswordRecord c = new PasswordRecord();
            c.uid = String.format("%016X", i);
            c.name = new EncryptedField("Categoria" + i);
            db().insertCategory(c);
        }
        nav(a, R.id.nav_Categorie);
        assertEquals(InAppActivity.class.getName(), fab(a).intent.getComponent().getClassName());
    }

    @Test
    public void paidAnswerUnlocksGateAndIsKeptForADay() throws Exception {
        BillingHelper.answerPaid(true);
        MainActivity a = start();
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_buybackup));
        assertEquals(a.getString(R.string.msg_thank_backup), ShadowToast.getTextOfLatestToast());
        fillRecords();
        assertEquals(EditRecordActivity.class.getName(), fab(a).intent.getComponent().getClassName());

        // no billing service on the next starts: the state comes from the stamps, for 24 hours
        BillingHelper.answerPaid(false);
        restart();
        assertTrue(session().hasBackup);
        BackupHeader header = db().readInAppInfo();
        header.editedStamp = new EncryptedField(header.dateFormat.format(new Date(System.currentTimeMillis() - 25 * 3600000L)) + "1");
        db().updateInAppInfo(header);
        a = restart();
        assertFalse(session().hasBackup);
        nav(a, R.id.nav_Home);
        assertEquals(InAppActivity.class.getName(), fab(a).intent.getComponent().getClassName());
    }
}
