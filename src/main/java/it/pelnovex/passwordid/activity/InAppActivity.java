/*
 * Runs a four-tab purchase screen. A ViewPager fed by InAppPagerAdapter creates one
 * BuyPageFragment per tab, and each fragment loads a bundled HTML page into a WebView. Selecting a
 * tab moves the pager and sets the toolbar subtitle. A page's OK button finishes the activity with
 * a result code chosen by that page's section number, and Cancel finishes it with RESULT_CANCELED.
 * Tab positions run from 0 to 3 while section numbers run from 1 to 4, so the two always differ by
 * one.
 */
package it.pelnovex.passwordid.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import it.pelnovex.passwordid.AuthActivity;
import it.pelnovex.passwords.R;

import java.util.Locale;

public class InAppActivity extends AuthActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those calls return null.
        setContentView(R.layout.activity_in_app);
        // Create the adapter that will return a fragment for each of the four
        // purchase sections of the activity.
        pagerAdapter = new InAppPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        activity = this;
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // This links the tabs to the pager, so the tab count and tab titles come from the
        // adapter's getCount and getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        toolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("BUY");
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        // View.setElevation exists only from Lollipop (API 21), so the call needs this guard. The
        // value is in pixels, not dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(4);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setFitsSystemWindows(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow in the toolbar behaves exactly like the system back key.
                onBackPressed();
            }
        });

        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The super call sets the pager's current item to the tab's position, which keeps
                // swiping and tapping in step.
                super.onTabSelected(tab);
                new StringBuilder("HomeFragment::onTabSelected tab = ").append(tab.getPosition());
                // The positions match getPageTitle's cases. Position 2, for example, shows
                // title_buy_premium as the subtitle without the upper-casing the tab title gets.
                // Any other position leaves the previous subtitle in place.
                switch (tab.getPosition()) {
                    case 0:
                        toolbar.setSubtitle(R.string.title_buy_backup);
                        break;
                    case 1:
                        toolbar.setSubtitle(R.string.title_buy_syncronize);
                        break;
                    case 2:
                        toolbar.setSubtitle(R.string.title_buy_premium);
                        break;
                    case 3:
                        toolbar.setSubtitle(R.string.title_buy_abbonamento);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    Activity activity;
    /**
     * The {@link FragmentPagerAdapter} that will provide
     * fragments for each of the sections.
     */
    InAppPagerAdapter pagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager viewPager;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.in_app, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A fragment showing one purchase page in a web view.
     */
    public final static class BuyPageFragment extends Fragment implements View.OnClickListener {

        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * Set in onCreateView. onClick relies on it, which works because only the buttons created
         * there call onClick.
         */
        InAppActivity hostActivity;
        WebView webView;

        public BuyPageFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static BuyPageFragment newInstance(int sectionNumber) {
            // The section number goes in the arguments bundle because Android restores a
            // fragment's arguments when it rebuilds the fragment through the empty constructor, so
            // the number survives recreation.
            BuyPageFragment fragment = new BuyPageFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.buttonOk:
                    Bundle bundle = getArguments();
                    // The section numbers map to result codes as 1 to 156, 2 to 157, 3 to 155 and
                    // 4 to 158. Any other number sets no result.
                    int selectedFragment = bundle.getInt(ARG_SECTION_NUMBER);
                    Intent resultIntent = new Intent();
                    switch (selectedFragment) {
                        case 1:
                            hostActivity.setResult(156, resultIntent);
                            break;
                        case 2:
                            hostActivity.setResult(157, resultIntent);
                            break;
                        case 3:
                            hostActivity.setResult(155, resultIntent);
                            break;
                        case 4:
                            hostActivity.setResult(158, resultIntent);
                            break;
                        default:
                            break;
                    }
                    // finish runs for every section number, including ones with no matching case.
                    hostActivity.finish();
                    break;
                case R.id.buttonCancel:
                    Intent intent = new Intent();
                    hostActivity.setResult(Activity.RESULT_CANCELED, intent);
                    hostActivity.finish();
                    break;
            }
        }

        @Override
        @SuppressLint("JavascriptInterface")
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            final View rootView = inflater.inflate(R.layout.fragment_in_app, container, false);
            Button ok = (Button) rootView.findViewById(R.id.buttonOk);
            Button cancel = (Button) rootView.findViewById(R.id.buttonCancel);
            webView = (WebView) rootView.findViewById(R.id.inapp_web);
            webView.getSettings().setAllowFileAccess(true);
            // JavaScript must be on for the loaded pages to run scripts at all, including any
            // script that uses the object registered on the next line.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new JavascriptBridge(), "dmctrl");
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

            Bundle bundle = getArguments();
            int selectedFragment = bundle.getInt(ARG_SECTION_NUMBER);

            // The fragment assumes its host is an InAppActivity. Any other host makes this cast
            // throw ClassCastException.
            hostActivity = (InAppActivity) inflater.getContext();

            // The adapter only creates numbers 1 to 4. Any other value loads nothing and leaves
            // the WebView blank.
            switch (selectedFragment) {
                case 1:
                    // Each page is a file from the app's assets folder, and its relative path
                    // comes from a string resource.
                    webView.loadUrl("file:///android_asset/" + getString(R.string.path_buy_backup));
                    break;
                case 2:
                    webView.loadUrl("file:///android_asset/" + getString(R.string.path_buy_syncro));
                    break;
                case 3:
                    webView.loadUrl("file:///android_asset/" + getString(R.string.path_buy_premium));
                    break;
                case 4:
                    webView.loadUrl("file:///android_asset/" + getString(R.string.path_buy_subscription));
                    break;
                default:
                    break;
            }


            // Both buttons share this fragment as their listener, and onClick tells them apart by
            // view id.
            ok.setOnClickListener(this);
            cancel.setOnClickListener(this);


            return rootView;
        }

        // Object exposed to the page scripts as "dmctrl".
        final class JavascriptBridge {
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public final class InAppPagerAdapter extends FragmentPagerAdapter {

        public InAppPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given Page.
            return BuyPageFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Show 4 total pages.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The adapter is an inner class so it can call the activity's getString. Upper-casing
            // uses the device locale so the language's own case rules apply.
            Locale l = Locale.getDefault();
            String title = null;
            switch (position) {
                case 0:
                    title = getString(R.string.title_buy_backup).toUpperCase(l);
                    break;
                case 1:
                    title = getString(R.string.title_buy_syncronize).toUpperCase(l);
                    break;
                case 2:
                    title = getString(R.string.title_buy_premium).toUpperCase(l);
                    break;
                case 3:
                    title = getString(R.string.title_buy_abbonamento).toUpperCase(l);
                    break;
            }
            // Positions outside 0 to 3 return a null title.
            return title;
        }
    }

}
