/*
 * Robolectric tests that drive the app through its own views: clicks, menu items, touch events and
 * spinner choices. Before every test, login starts a fresh process and does the first-run login,
 * and main keeps the resulting activity for all the helpers. A child screen is reached in two
 * steps: started() takes the next intent the parent started and builds that activity, and back()
 * returns the finished child's result to the parent. The order of clicks, started() and back()
 * must follow the app's own order. Data is built through the screens (addCategory, addType,
 * addRecord, fixture). Checks read the adapters' lists, and the session's database when a saved
 * field must be seen.
 */
package it.pelnovex.passwordid.activity;

import static it.pelnovex.passwordid.AppStart.firstRun;
import static it.pelnovex.passwordid.AppStart.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsService;
import android.support.customtabs.ICustomTabsService;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.pelnovex.passwordid.AppStart;
import it.pelnovex.passwordid.FingerprintSessionManager;
import it.pelnovex.passwordid.adapter.CategoryAdapter;
import it.pelnovex.passwordid.adapter.RecordAdapter;
import it.pelnovex.passwordid.adapter.TypeAdapter;
import it.pelnovex.passwordid.backup.DataStore;
import it.pelnovex.passwordid.entry.FieldGroup;
import it.pelnovex.passwordid.entry.FullRecord;
import it.pelnovex.passwordid.entry.PasswordEntry;
import it.pelnovex.passwordid.entry.PasswordRecord;
import it.pelnovex.passwordid.fragment.CategoryListFragment;
import it.pelnovex.passwordid.fragment.RecordListFragment;
import it.pelnovex.passwordid.fragment.RecordsListFragment;
import it.pelnovex.passwordid.fragment.RecordsMostUsedFragment;
import it.pelnovex.passwordid.fragment.TypeListFragment;
import it.pelnovex.passwords.R;
import org.chromium.customtabsclient.CustomTabsHelper;
import org.chromium.customtabsclient.KeepAliveService;

/** Records, categories and types screens, from the launcher after the first-run login. */
@RunWith(RobolectricTestRunner.class)
public class RecordsScreensTest {

    /**
     * The MainActivity reached after the first-run login, rebuilt for each test by login().
     */
    private MainActivity main;

    /** A fresh process (empty statics), the launcher started and the first-run login done. */
    @Before
    public void login() throws Exception {
        AppStart.newProcess();
        // This static is cleared as well, so a browser chosen in an earlier test does not carry
        // over.
        CustomTabsHelper.sPackageNameToUse = null;
        main = (MainActivity) firstRun("segreto1").get();
    }

    @After
    public void tearDown() {
        // Cancels the session manager's disconnect timers, so that none is still pending when the
        // next test starts its fresh process.
        FingerprintSessionManager.cancelDisconnectTimers();
    }

    private static DataStore store() {
        // The session's database, used to check what was really saved beyond what the screen
        // shows.
        return FingerprintSessionManager.getSessionManager().openDatabase();
    }

    /** The activity the given one started last, created as the system would with that intent. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T started(Activity from) throws Exception {
        // getNextStartedActivity consumes the intent, so two calls in a row give the two
        // activities started last, in order. The class is taken from the intent's component, so
        // the intent must name one.
        Intent i = shadowOf(from).getNextStartedActivity();
        // setup takes the activity through resume, and idle then runs what its start posted.
        T a = (T) Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
        idle();
        return a;
    }

    /** Hands the finished child's result back to the activity that started it. */
    private static void back(Activity child, Activity parent) {
        // Fails unless the child called finish, which confirms that its OK or save really closed
        // it.
        assertTrue(child.isFinishing());
        // Robolectric finds the request code from the child's starting intent, then calls the
        // parent's onActivityResult with the child's result code and data.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    private void nav(int id) {
        // Selects the drawer item by calling the listener directly, without opening the drawer.
        // What the FAB does afterwards depends on the screen chosen here.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().findItem(id));
        idle();
    }

    private void fab() {
        // Does not idle. Callers follow with started(), which builds the activity the click
        // started.
        main.findViewById(R.id.fabButton).performClick();
    }

    /**
     * Picks the first entry whose toString starts with the prefix, so "Web Logins" or "Banca" need
     * not be the full label.
     */
    private static void select(Spinner s, String prefix) {
        for (int i = 0; i < s.getCount(); i++) {
            if (s.getItemAtPosition(i).toString().startsWith(prefix)) {
                s.setSelection(i);
                idle();
                return;
            }
        }
        // Reached only when no entry matches, so a missing category or type fails the test here.
        throw new AssertionError(prefix + " not in spinner");
    }

    private static void touch(RecyclerView rv, int position, int action, long down) {
        // Scrolling, then measuring and laying out again at the current size, gives the target row
        // a view. Without a layout pass, findViewByPosition can return null.
        rv.scrollToPosition(position);
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
        View child = rv.getLayoutManager().findViewByPosition(position);
        // The event is placed at the centre of the row, in the list's own coordinates. Down and up
        // share the down time, so they form one gesture.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                child.getLeft() + child.getWidth() / 2f, child.getTop() + child.getHeight() / 2f, 0);
        rv.dispatchTouchEvent(e);
    }

    /** Taps a second apart, so that no two make a double tap. */
    private static void tap(RecyclerView rv, int position) {
        // The clock moves forward before the down event, so the gap is also there between a tap
        // and whatever touched the list just before it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long down = SystemClock.uptimeMillis();
        touch(rv, position, MotionEvent.ACTION_DOWN, down);
        touch(rv, position, MotionEvent.ACTION_UP, down);
        idle();
    }

    private static void longPress(RecyclerView rv, int position) {
        long down = SystemClock.uptimeMillis();
        touch(rv, position, MotionEvent.ACTION_DOWN, down);
        // The clock moves one second while the finger is down, long enough for the list to take it
        // as a long press rather than a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(rv, position, MotionEvent.ACTION_UP, down);
        idle();
    }

    private static void confirm() {
        // Presses OK on the most recently shown AlertDialog, so it must follow the action that
        // opened the confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static RecyclerView homeList() {
        // The home list, reached through the fragment's static instance rather than through main.
        return RecordListFragment.getInstance().getView().findViewById(R.id.detlist_list);
    }

    private static List<String> titles(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        // Each title is the first field of an adapter item, in adapter order, so an index found
        // here is the row position used by tap and longPress.
        for (FieldGroup g : ((RecordAdapter) rv.getAdapter()).items) {
            out.add(g.first.value);
        }
        return out;
    }

    private static int position(RecyclerView rv, String title) {
        // Returns -1 when the title is absent.
        return titles(rv).indexOf(title);
    }

    /** Categories screen: FAB, name, OK. */
    private void addCategory(String name) throws Exception {
        // The categories screen is chosen first because the FAB opens the editor that matches the
        // current screen.
        nav(R.id.nav_Categorie);
        fab();
        EditCategoryActivity e = started(main);
        ((EditText) e.findViewById(R.id.textEditCategoryName)).setText(name);
        e.findViewById(R.id.buttonOk).performClick();
        back(e, main);
    }

    /** Types screen: FAB, name, the first three field labels (the second masked), the rest cleared. */
    private void addType(String name, String user, String password, String url) throws Exception {
        nav(R.id.nav_Tipi);
        fab();
        EditFieldsTypeActivity e = started(main);
        ((EditText) e.findViewById(R.id.textViewNameType)).setText(name);
        // These are field slots 2 to 9. Example: addType("Sito", "Utente", "", "Indirizzo") titles
        // slots 2 and 4, leaves slot 3 blank, and clears slots 5 to 9.
        int[] ids = {R.id.textViewNameField2, R.id.textViewNameField3, R.id.textViewNameField4, R.id.textViewNameField5,
                R.id.textViewNameField6, R.id.textViewNameField7, R.id.textViewNameField8, R.id.textViewNameField9};
        String[] labels = {user, password, url};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) e.findViewById(ids[i])).setText(i < labels.length ? labels[i] : "");
        }
        ((Switch) e.findViewById(R.id.switchmask3)).setChecked(true);
        // Save is an options menu item, so it is clicked through the shadow rather than through a
        // view.
        shadowOf(e).clickMenuItem(R.id.action_save);
        back(e, main);
    }

    /** Home FAB, then the record editor: description, category, type and the row values. */
    private void addRecord(String description, String category, String type, String... values) throws Exception {
        nav(R.id.nav_Home);
        fab();
        EditRecordActivity e = started(main);
        // Category and type are chosen before the rows are filled, because the editor's rows
        // follow the chosen type's titled slots (see editorRowsFollowTheTypeSlots).
        select((Spinner) e.findViewById(R.id.categorie), category);
        select((Spinner) e.findViewById(R.id.tipi), type);
        ((EditText) e.findViewById(R.id.description)).setText(description);
        setRows(e, values);
        shadowOf(e).clickMenuItem(R.id.action_save);
        back(e, main);
    }

    private static void setRows(Activity e, String... values) {
        RecyclerView rows = e.findViewById(R.id.list_row_record_edit);
        // Values fill rows 0, 1 and so on in order. Rows past the last value are left as they are,
        // and each row must already be laid out.
        for (int i = 0; i < values.length; i++) {
            ((TextView) rows.getLayoutManager().findViewByPosition(i).findViewById(R.id.itemEditValueTextView)).setText(values[i]);
        }
    }

    /** Two categories of ours and three records filed under them and two of the default types. */
    private void fixture() throws Exception {
        // Filing is chosen for the filters. Banca holds Conto and Prestito and Svago holds Cinema.
        // Web Logins covers Conto and Cinema, and Bank Accts covers Prestito.
        addCategory("Banca");
        addCategory("Svago");
        addRecord("Conto", "Banca", "Web Logins", "mario", "pw1", "http://banca.example.com");
        addRecord("Cinema", "Svago", "Web Logins", "rossi", "pw2", "www.cinema.example");
        addRecord("Prestito", "Banca", "Bank Accts", "123");
        // Ends on the home screen, so homeList() and fab() apply to the records list.
        nav(R.id.nav_Home);
    }

    private ViewRecordActivity view(String title) throws Exception {
        // The tap opens the record's view screen, which started() then builds. A title that is not
        // listed gives position -1 and fails inside touch.
        tap(homeList(), position(homeList(), title));
        return started(main);
    }

    /** A finger dragged over the list from one height to another and lifted after a pause, so no fling. */
    private static void drag(RecyclerView rv, float fromY, float toY) {
        long down = SystemClock.uptimeMillis();
        float x = rv.getWidth() / 2f;
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
        // Ten moves, 16 ms apart, each covering a tenth of the distance. For 300 to 50 that is 25
        // px per step.
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
        }
        // The one-second pause before lifting brings the finger's speed to zero, so the list does
        // not fling after the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, toY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // The home list, longer than the screen, scrolled: the bottom bar leaves on the way down
    // (once a change of direction is seen) and comes back on the way up; the FAB follows the app bar.
    @Test
    public void scrollingHomeListMovesBottomBarAndFab() {
        RecyclerView rv = homeList();
        View bar = main.findViewById(R.id.bottom_navigation);
        View fab = main.findViewById(R.id.fabButton);
        // The distance that moves the FAB fully below its resting place: its bottom margin plus
        // its own height.
        int fabDrop = ((ViewGroup.MarginLayoutParams) fab.getLayoutParams()).bottomMargin + fab.getHeight();
        drag(rv, 300, 50);
        // Dragging upwards scrolls the list down. The FAB drops by fabDrop here, within 1 px.
        assertEquals(fabDrop, fab.getTranslationY(), 1);
        drag(rv, 100, 200);
        assertEquals(0, fab.getTranslationY(), 1);
        // After the first scroll down and back up, the bar has still not left.
        assertEquals(0, bar.getTranslationY(), 0);
        drag(rv, 300, 100);
        // The second scroll down moves the bar by exactly its height, which takes it off screen.
        assertEquals(bar.getHeight(), bar.getTranslationY(), 0);
        drag(rv, 100, 300);
        assertEquals(0, bar.getTranslationY(), 0);
        assertEquals(0, fab.getTranslationY(), 1);
    }

    // The home list filtered by category and by type.
    @Test
    public void browseFiltersByCategoryAndType() throws Exception {
        fixture();
        // The list also holds records present since first run, so only inclusion is checked here.
        assertTrue(titles(homeList()).containsAll(Arrays.asList("Cinema", "Conto", "Prestito")));
        View page = RecordListFragment.getInstance().getView();
        select((Spinner) page.findViewById(R.id.categorie), "Banca");
        // Only Banca's two records remain, in this order, so the filter replaces the full list.
        assertEquals(Arrays.asList("Conto", "Prestito"), titles(homeList()));
        select((Spinner) page.findViewById(R.id.tipi), "Web Logins");
        // The type filter applies on top of the category filter: Prestito is Bank Accts, so only
        // Conto is left.
        assertEquals(Arrays.asList("Conto"), titles(homeList()));
    }

    // The toolbar search narrows the list by description.
    @Test
    public void searchNarrowsTheList() throws Exception {
        fixture();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // The query is not submitted, so filtering follows the text as it changes. "CIN" in
        // capitals still finds "Cinema", so case is ignored.
        search.setQuery("CIN", false);
        idle();
        assertEquals(Arrays.asList("Cinema"), titles(homeList()));
    }

    private static List<String> page(android.support.v4.app.Fragment f) {
        return titles((RecyclerView) f.getView().findViewById(R.id.detlist_list));
    }

    // Viewing a record puts it on the last accessed and most used pages.
    @Test
    public void viewingFeedsLastAccessedAndMostUsed() throws Exception {
        fixture();
        // Before any view, Cinema is not on the last-accessed page.
        assertFalse(page(RecordsListFragment.getInstance()).contains("Cinema"));
        view("Cinema").onBackPressed();
        idle();
        // The record viewed last comes first on that page.
        assertEquals("Cinema", page(RecordsListFragment.getInstance()).get(0));
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(2);
        idle();
        // Cinema is the only record viewed so far, so it is the whole most-used page.
        assertEquals(Arrays.asList("Cinema"), page(RecordsMostUsedFragment.getInstance()));
    }

    // The fields shown decrypted, the masked one revealed, one copied to the clipboard.
    @Test
    public void viewRevealsAndCopiesFields() throws Exception {
        fixture();
        ViewRecordActivity v = view("Conto");
        RecyclerView.LayoutManager rows = ((RecyclerView) v.findViewById(R.id.list_record_view)).getLayoutManager();
        // Row 1 of a Web Logins record is its password, "pw1" for Conto.
        TextView password = rows.findViewByPosition(1).findViewById(R.id.itemValueTextView);
        assertEquals("pw1", password.getText().toString());
        // The password is shown decrypted but masked through its input type.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        rows.findViewByPosition(1).findViewById(R.id.buttonmask).performClick();
        // The mask button switches the input type to plain text.
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
        // Clicking row 0, the user name, opens a popup menu. Its listener is called directly with
        // the copy item.
        rows.findViewByPosition(0).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_copy));
        ClipboardManager clipboard = (ClipboardManager) v.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("mario", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // The URL field opens the browser, or a custom tab where a browser serves them.
    @Test
    public void urlOpensBrowserOrCustomTab() throws Exception {
        fixture();
        ViewRecordActivity v = view("Conto");
        RecyclerView.LayoutManager rows = ((RecyclerView) v.findViewById(R.id.list_record_view)).getLayoutManager();
        // Row 2 is the URL field, and its button opens the address.
        rows.findViewByPosition(2).findViewById(R.id.buttonlogin).performClick();
        Intent browser = shadowOf(v).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://banca.example.com", browser.getDataString());
        // No browser that serves custom tabs is known yet, so a plain ACTION_VIEW intent is sent
        // without a session.
        assertFalse(browser.hasExtra(CustomTabsIntent.EXTRA_SESSION));

        // A browser that serves custom tabs: the record screen binds it and the URL opens in a tab
        // whose menu copies the user name and the password.
        PackageManager pm = v.getPackageManager();
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.browser";
        info.activityInfo.name = "Browser";
        // A fake browser activity for http addresses. The service registered next makes the same
        // package answer the custom tabs connection.
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), info);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "org.example.browser";
        service.serviceInfo.name = "TabsService";
        shadowOf(pm).addResolveInfoForIntent(new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("org.example.browser"), service);
        final List<Object> sessions = new ArrayList<>();
        ICustomTabsService tabs = (ICustomTabsService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ICustomTabsService.class}, (proxy, method, args) -> {
                    // Records the first argument of each newSession call. Boolean methods answer
                    // true and all others null.
                    if (method.getName().equals("newSession")) sessions.add(args[0]);
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        Binder binder = new Binder();
        // The binder carries the proxy, so binding to that component returns it as the custom tabs
        // service.
        binder.attachInterface(tabs, ICustomTabsService.class.getName());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("org.example.browser", "TabsService"), binder);
        // The view is closed and opened again, because the record screen binds the browser when it
        // opens.
        v.finish();
        v = view("Conto");
        rows = ((RecyclerView) v.findViewById(R.id.list_record_view)).getLayoutManager();
        // opened again and again, "Copia utente" copies the user name and "Copia password" the password
        for (int opening = 0; opening < 2; opening++) {
            rows.findViewByPosition(2).findViewById(R.id.buttonlogin).performClick();
            Intent tab = shadowOf(v).getNextStartedActivity();
            assertEquals("http://banca.example.com", tab.getDataString());
            // A session is attached, and sessions.size() staying at 1 on the second opening shows
            // that both openings share one session.
            assertTrue(tab.getExtras().getBinder(CustomTabsIntent.EXTRA_SESSION) != null && sessions.size() == 1);
            assertEquals(KeepAliveService.class.getName(),
                    ((Intent) tab.getParcelableExtra("android.support.customtabs.extra.KEEP_ALIVE")).getComponent().getClassName());
            ArrayList<Bundle> menu = tab.getParcelableArrayListExtra(CustomTabsIntent.EXTRA_MENU_ITEMS);
            String[] copied = {"mario", "pw1"};
            for (int item = 0; item < 2; item++) {
                // Each tab menu item holds a PendingIntent. Starting ViewRecordActivity with its
                // saved intent performs the copy: item 0 copies the user name and item 1 the
                // password.
                Intent copy = shadowOf((PendingIntent) menu.get(item).getParcelable(CustomTabsIntent.KEY_PENDING_INTENT)).getSavedIntent();
                Robolectric.buildActivity(ViewRecordActivity.class, copy).setup();
                ClipboardManager clipboard = (ClipboardManager) v.getSystemService(Context.CLIPBOARD_SERVICE);
                assertEquals(copied[item], clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            }
        }
    }

    // A record added from the home FAB; an empty description is refused.
    @Test
    public void addRecordRefusesEmptyDescription() throws Exception {
        // No fixture here: the home FAB opens the editor for a new record.
        fab();
        EditRecordActivity e = started(main);
        select((Spinner) e.findViewById(R.id.tipi), "Web Logins");
        setRows(e, "anna", "pw3");
        shadowOf(e).clickMenuItem(R.id.action_save);
        // The first save leaves the description empty, so the editor stays open and marks that
        // field with an error.
        assertFalse(e.isFinishing());
        assertNotNull(((EditText) e.findViewById(R.id.description)).getError());
        ((EditText) e.findViewById(R.id.description)).setText("Posta");
        shadowOf(e).clickMenuItem(R.id.action_save);
        // With a description filled in, the save closes the editor and the record appears on the
        // home list.
        back(e, main);
        assertTrue(titles(homeList()).contains("Posta"));
    }

    // A record edited from its view; new values keep the record on its own type.
    @Test
    public void editRecordFromItsView() throws Exception {
        fixture();
        ViewRecordActivity v = view("Conto");
        v.findViewById(R.id.fabButton).performClick();
        // The view screen's FAB opens the editor for this same record.
        EditRecordActivity e = started(v);
        ((EditText) e.findViewById(R.id.description)).setText("Conto corrente");
        // Only row 0, the user name, gets a new value.
        setRows(e, "mario.rossi");
        shadowOf(e).clickMenuItem(R.id.action_save);
        back(e, v);
        assertEquals("Conto corrente", ((TextView) v.findViewById(R.id.description2)).getText().toString());
        assertTrue(titles(homeList()).contains("Conto corrente"));
        assertFalse(titles(homeList()).contains("Conto"));
        // The view's "detail" extra is the key findRecord uses to find the saved record.
        FullRecord saved = store().findRecord(v.getIntent().getStringExtra("detail"));
        // Row 0 is saved in value2, so row numbers count from slot 2, as the type editor's field
        // ids do.
        assertEquals("mario.rossi", saved.value2.value);
        assertFalse(saved.hasCustomField);
    }

    // Adding and editing with a type of our own whose titled slots have a gap (1 and 3): each row of
    // the editor shows and saves its own slot, and a record moved to Unfiled is saved unfiled.
    @Test
    public void editorRowsFollowTheTypeSlots() throws Exception {
        // Turning on hasBackup lets the test add a type past the free limit (see
        // typesAddEditDelete).
        FingerprintSessionManager.getSessionManager().hasBackup = true;
        // Slot 3 gets an empty label, leaving a gap between the titled slots 2 and 4.
        addType("Sito", "Utente", "", "Indirizzo");
        nav(R.id.nav_Home);
        fab();
        EditRecordActivity e = started(main);
        select((Spinner) e.findViewById(R.id.tipi), "Sito");
        ((EditText) e.findViewById(R.id.description)).setText("Posta");
        // Two values for the two titled slots: "anna" goes to slot 2 and the address to slot 4.
        setRows(e, "anna", "http://posta.example");
        shadowOf(e).clickMenuItem(R.id.action_save);
        back(e, main);
        ViewRecordActivity v = view("Posta");
        v.findViewById(R.id.fabButton).performClick();
        e = started(v);
        // The editor opened again shows one row for each titled slot, which is 2 rows, not 3.
        assertEquals(2, ((RecyclerView) e.findViewById(R.id.list_row_record_edit)).getAdapter().getItemCount());
        select((Spinner) e.findViewById(R.id.tipi), "Unfiled");
        shadowOf(e).clickMenuItem(R.id.action_save);
        back(e, v);
        FullRecord saved = store().findRecord(v.getIntent().getStringExtra("detail"));
        // The address is read from value4, its own slot, and not from value3, even after the move
        // to Unfiled.
        assertEquals("http://posta.example", saved.value4.value);
        // Unfiled is stored as PasswordEntry.EMPTY_UID.
        assertEquals(PasswordEntry.EMPTY_UID, saved.typeUid);
    }

    // A record removed elsewhere (all records wiped, as a restore does) while
    // its screen shows it: the editor and the copy opened from there close, and so does the
    // screen when it is recreated.
    @Test
    public void screensOfRemovedRecordClose() throws Exception {
        // No fixture: row 0 is a record present since first run.
        tap(homeList(), 0);
        ActivityController<ViewRecordActivity> view = Robolectric.buildActivity(ViewRecordActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // Every record is removed while its view screen is still open.
        store().deleteAllRecords();
        view.get().findViewById(R.id.fabButton).performClick();
        // Two editors are started: one for editing from the FAB and one for cloning from the menu.
        // The loop takes them in that order.
        shadowOf(view.get()).clickMenuItem(R.id.action_clona);
        for (int editor = 0; editor < 2; editor++) {
            Intent i = shadowOf(view.get()).getNextStartedActivity();
            // Each editor finishes during its own setup, because its record no longer exists.
            assertTrue(Robolectric.buildActivity(EditRecordActivity.class, i).setup().get().isFinishing());
        }
        // Recreating the view screen makes it find the record missing and finish.
        view.recreate();
        assertTrue(view.get().isFinishing());
    }

    // A record cloned from its view's menu.
    @Test
    public void cloneRecord() throws Exception {
        fixture();
        ViewRecordActivity v = view("Conto");
        shadowOf(v).clickMenuItem(R.id.action_clona);
        EditRecordActivity e = started(v);
        // The clone's description is the original's with "copy" added and no space between.
        assertEquals("Contocopy", ((EditText) e.findViewById(R.id.description)).getText().toString());
        shadowOf(e).clickMenuItem(R.id.action_save);
        back(e, v);
        assertTrue(titles(homeList()).containsAll(Arrays.asList("Conto", "Contocopy")));
    }

    // One record deleted from its view, two more through the list's multi-select.
    @Test
    public void deleteOneAndSeveralRecords() throws Exception {
        fixture();
        ViewRecordActivity v = view("Cinema");
        shadowOf(v).clickMenuItem(R.id.action_delete_record);
        confirm();
        // The view reports the deletion through its result code.
        assertEquals(ViewRecordActivity.RESULT_DELETED, shadowOf(v).getResultCode());
        assertFalse(titles(homeList()).contains("Cinema"));
        // The long press starts multi-select on Conto, and the tap adds Prestito. Each position is
        // looked up just before use, because the rows have shifted since Cinema was removed.
        longPress(homeList(), position(homeList(), "Conto"));
        tap(homeList(), position(homeList(), "Prestito"));
        shadowOf(main).clickMenuItem(R.id.action_delete_record);
        confirm();
        assertFalse(titles(homeList()).contains("Conto"));
        assertFalse(titles(homeList()).contains("Prestito"));
        // The fixture's three records are all gone and 6 remain, so the list held 6 records of its
        // own before the fixture was added.
        assertEquals(6, titles(homeList()).size());
    }

    private static List<String> categories() {
        List<String> out = new ArrayList<>();
        // Category names are read from the adapter's list, in display order.
        RecyclerView rv = CategoryListFragment.getInstance().getView().findViewById(R.id.lista_category);
        for (PasswordRecord c : ((CategoryAdapter) rv.getAdapter()).categories) {
            out.add(c.name.value);
        }
        return out;
    }

    // A category added, renamed and deleted.
    @Test
    public void categoriesAddRenameDelete() throws Exception {
        addCategory("Banca");
        assertTrue(categories().contains("Banca"));
        RecyclerView rv = CategoryListFragment.getInstance().getView().findViewById(R.id.lista_category);
        // Tapping a category opens its editor, filled in for renaming.
        tap(rv, categories().indexOf("Banca"));
        EditCategoryActivity e = started(main);
        ((EditText) e.findViewById(R.id.textEditCategoryName)).setText("Banche");
        e.findViewById(R.id.buttonOk).performClick();
        back(e, main);
        assertTrue(categories().contains("Banche"));
        assertFalse(categories().contains("Banca"));
        // The long press selects the category, and the main menu's delete then acts on it after
        // confirmation.
        longPress(rv, categories().indexOf("Banche"));
        shadowOf(main).clickMenuItem(R.id.action_delete_category);
        confirm();
        assertFalse(categories().contains("Banche"));
    }

    private static List<String> types() {
        List<String> out = new ArrayList<>();
        // Type names are read from the adapter's list, in display order.
        RecyclerView rv = TypeListFragment.getInstance().getView().findViewById(R.id.recycler_lista_type);
        for (PasswordEntry t : ((TypeAdapter) rv.getAdapter()).types) {
            out.add(t.name.value);
        }
        return out;
    }

    // Past the free limit of 12 types the FAB offers the purchase; with the session's
    // purchase flag hasBackup set by the test, a type is added, edited and deleted.
    @Test
    public void typesAddEditDelete() throws Exception {
        nav(R.id.nav_Tipi);
        fab();
        // Before hasBackup is set, the FAB on the types screen starts InAppActivity instead of the
        // type editor.
        assertEquals(InAppActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        FingerprintSessionManager.getSessionManager().hasBackup = true;
        addType("Sito", "Utente", "Password", "Indirizzo");
        assertTrue(types().contains("Sito"));
        RecyclerView rv = TypeListFragment.getInstance().getView().findViewById(R.id.recycler_lista_type);
        tap(rv, types().indexOf("Sito"));
        EditFieldsTypeActivity e = started(main);
        // Slot 4 holds the third label, and the mask on slot 3 was saved.
        assertEquals("Indirizzo", ((EditText) e.findViewById(R.id.textViewNameField4)).getText().toString());
        assertTrue(((Switch) e.findViewById(R.id.switchmask3)).isChecked());
        ((EditText) e.findViewById(R.id.textViewNameType)).setText("Siti");
        shadowOf(e).clickMenuItem(R.id.action_save);
        back(e, main);
        assertTrue(types().contains("Siti"));
        assertFalse(types().contains("Sito"));
        // The long press selects the renamed type so the main menu's delete can act on it.
        longPress(rv, types().indexOf("Siti"));
        shadowOf(main).clickMenuItem(R.id.action_delete_type);
        confirm();
        assertFalse(types().contains("Siti"));
    }

    // An icon picked in SelectIconActivity lands on the new record.
    @Test
    public void iconPickedLandsOnRecord() throws Exception {
        fab();
        EditRecordActivity e = started(main);
        select((Spinner) e.findViewById(R.id.tipi), "Web Logins");
        ((EditText) e.findViewById(R.id.description)).setText("Forum");
        setRows(e, "anna");
        // The icon on the first row opens SelectIconActivity from the editor, so its result goes
        // back to the editor.
        e.findViewById(R.id.detlist_first_item_icon_id).performClick();
        SelectIconActivity icons = started(e);
        GridView grid = icons.findViewById(R.id.gridView);
        // Grid position 7 is picked, with id 7.
        grid.performItemClick(grid.getChildAt(7), 7, 7);
        back(icons, e);
        shadowOf(e).clickMenuItem(R.id.action_save);
        back(e, main);
        RecordAdapter list = (RecordAdapter) homeList().getAdapter();
        // The saved record's iconId equals the grid position picked, 7.
        assertEquals(7, list.items.get(position(homeList(), "Forum")).iconId);
    }
}
