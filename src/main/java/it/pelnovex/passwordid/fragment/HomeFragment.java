/*
 * Shows a three-page home screen: a ViewPager of record list pages, kept in step with a bottom
 * navigation bar and with a tab layout and add button that live outside this fragment's own view.
 * onCreateView inflates the layout. initToolbar then finds the bottom bar above the container's
 * parent, and initViewPagerAndTabs wires the pager, adapter and tabs, so the bar is set before any
 * page change can reach onPageSelected. Choosing a bar item moves the pager, and a page change
 * selects the bar item at the same index. The most recently constructed fragment is kept in a
 * static field until onDestroy or onDetach clears it.
 */
package it.pelnovex.passwordid.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.passwordid.BaseFragment;
import it.pelnovex.passwordid.FingerprintSessionManager;
import it.pelnovex.passwords.R;

import java.util.ArrayList;
import java.util.List;

// Classe gestione fragment "home" con tre tab + button aggiungi nuovo
public class HomeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set by every constructor call and cleared in onDestroy and onDetach, so getInstance gives
     * the most recently built fragment, or null once it has gone.
     */
    private static HomeFragment instance = null;

    public HomeFragment() {
        // Required empty public constructor
        instance = this;
    }

    public static HomeFragment getInstance() {
        return instance;
    }

    public static final String ITEMS_COUNT_KEY = "HomeFragment$ItemsCount";

    private View rootView;
    private ViewPager viewPager;
    private HomePagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private TabLayout.OnTabSelectedListener tabListener;
    private FloatingActionButton nuovo;
    BottomNavigationView bottomNavigationView;

    /**
     * Set when a bottom bar item moves the pager, and cleared again when onPageSelected sees it.
     */
    boolean clicked=false;


    // Si occupa di inizializzare toolbar
    private void initToolbar(ViewGroup toolbar) {
        // The toolbar passed in is the container's parent, and the bottom bar is looked up from
        // that toolbar's grandparent, so this depends on that nesting of views in the host layout.
        ViewGroup contenitore=(ViewGroup)toolbar.getParent();
        contenitore=(ViewGroup)contenitore.getParent();
        bottomNavigationView = (BottomNavigationView) contenitore.findViewById(R.id.bottom_navigation);

        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {

                        // Bar items map to pages as favorites 0, schedules 1 and music 2. Any
                        // other id changes nothing, but the event is still reported as handled by
                        // returning true.
                        switch (item.getItemId()) {
                            case R.id.action_favorites:
                            {
                                clicked=true;
                                viewPager.setCurrentItem(0);
                                LogFacade.info("HomeFragment::onNavigationItemSelected item = 0");
                            }
                            break;
                            case R.id.action_music:
                            {
                                clicked=true;
                                viewPager.setCurrentItem(2);
                                LogFacade.info("HomeFragment::onNavigationItemSelected item = 2");
                            }
                            break;
                            case R.id.action_schedules:
                            {
                                clicked=true;
                                viewPager.setCurrentItem(1);
                                LogFacade.info("HomeFragment::onNavigationItemSelected item = 1");
                            }
                            break;
                        }
                        return true;
                    }
                });
    }

    // Inizializza viewPager e tab
    private void initViewPagerAndTabs(ViewGroup toolbar) {
        // Init view pager
        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        // The add button, like the tab layout, is found in the toolbar rather than in rootView,
        // and is handed to the adapter.
        nuovo= (FloatingActionButton) toolbar.findViewById(R.id.fabButton);
        pagerAdapter = new HomePagerAdapter(getChildFragmentManager(),nuovo);
        // We need to tell fragment pager adapter what we are going to display
        pagerAdapter.addTitle(getString(R.string.title_section1a));
        pagerAdapter.addTitle(getString(R.string.title_section1c));
        pagerAdapter.addTitle(getString(R.string.title_section1b));
        // Set pager adapter
        viewPager.setAdapter(pagerAdapter);
        // Init tab layout
        tabLayout = (TabLayout) toolbar.findViewById(R.id.tabLayout);
        // Set tab layout up with view pager
        tabLayout.setupWithViewPager(viewPager);

        // A height of zero keeps the tab layout out of sight while it still moves the pager
        // through its listener; the bottom bar is the visible navigation.
        tabLayout.getLayoutParams().height = 0;
        tabLayout.getLayoutParams().width=ViewGroup.LayoutParams.MATCH_PARENT;

        // Viewpager listener
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The page index is used directly as a bottom bar menu index, so the menu needs at
                // least three items, in the same order as the pages.
                LogFacade.info("HomeFragment::setOnPageChangeListener tab = " + position + " name = " + bottomNavigationView.getMenu().getItem(position).getTitle());
                if(clicked)
                {
                   clicked=false;
                }
                // Selecting the bar item can call the navigation listener above, which then asks
                // the pager for the page it is already on.
                bottomNavigationView.setSelectedItemId(bottomNavigationView.getMenu().getItem(position).getItemId());
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Tab layout listener: the tab layout is shared, so the one this fragment added before is
        // taken off first, and this one again in onDestroy.
        tabLayout.removeOnTabSelectedListener(tabListener);
        // The super call keeps ViewPagerOnTabSelectedListener's own step of moving the pager to
        // the chosen tab.
        tabLayout.addOnTabSelectedListener(tabListener = new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                super.onTabSelected(tab);
                if (nuovo != null) {
                    switch (tab.getPosition()) {
                        case 0:
                            break;
                        case 1:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Builds a fragment with no arguments; its constructor also makes it the static instance.
     */
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A non-Activity context is only logged; attachment goes on either way.
        if (!(context instanceof Activity)) {
            LogFacade.warn("HomeFragment::onAttach context non Activity");
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restore any saved state
        onRestoreCreateView(savedInstanceState);

        if (savedInstanceState != null) {
            // On a restore, the session password is taken from the saved "password" entry when the
            // session holds the empty string.
            if (FingerprintSessionManager.getSessionManager().password == "") {
                FingerprintSessionManager.getSessionManager().password = savedInstanceState.getString("password");
            }
        }

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // The container's parent is treated as the toolbar that holds the tab layout and add
        // button, so container must not be null here.
        ViewGroup toolbar = (ViewGroup)container.getParent();
        initToolbar(toolbar);
        initViewPagerAndTabs(toolbar);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The tab layout and add button live in the shared parent, not in rootView, so they are
        // hidden here to keep them off the next screen. A fragment restored without its view never
        // ran onCreateView and has neither.
        if (tabLayout != null) {
            tabLayout.removeOnTabSelectedListener(tabListener);
            tabLayout.setVisibility(View.GONE);
            nuovo.setVisibility(View.GONE);
        }
        // Both onDestroy and onDetach clear the static reference, so getInstance returns null
        // after whichever runs first.
        instance = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        instance = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter is built by onCreateView, which a fragment restored without its view never ran.
        if (pagerAdapter != null)
            outState.putBoolean("isFirstTime", pagerAdapter.firstTime);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    //
    // HomePagerAdapter class
    //
    public static final class HomePagerAdapter extends FragmentPagerAdapter {
        /**
         * Page titles by position. getPageTitle indexes this list directly, so a position without
         * an added title throws IndexOutOfBoundsException.
         */
        private final List<String> titles = new ArrayList<>();

        private FloatingActionButton fab;

        public HomePagerAdapter(FragmentManager fm,FloatingActionButton fab) {
            super(fm);
            this.fab = fab;
        }

        public final void addTitle(String title) {
            titles.add(title);
        }

        /**
         * Starts true and is cleared the first time page 0 is requested; the fragment saves it as
         * "isFirstTime".
         */
        public boolean firstTime=true;

        //
        // Pager adapter methods
        //
        @Override
        public final Fragment getItem(final int position) {
            Fragment result = null;

            // FragmentPagerAdapter calls getItem only for a position that has no fragment in the
            // manager yet. Page 0 reuses an existing RecordListFragment instance. Pages 1 and 2
            // call newInstance each time and return what getInstance then reports. Any other
            // position gives null.
            switch (position) {
                case 0: {
                    if(RecordListFragment.getInstance()==null)
                        RecordListFragment.newInstance();
                    RecordListFragment.getInstance().setHasOptionsMenu(true );
                    if(firstTime){
                        firstTime=false;
                    }

                    result = RecordListFragment.getInstance();
                    break;
                }

                case 1: {
                    RecordsListFragment.newInstance();
                    RecordsListFragment.getInstance().setHasOptionsMenu(true );
                    result = RecordsListFragment.getInstance();
                    break;
                }

                case 2: {

                    RecordsMostUsedFragment.newInstance();
                    RecordsMostUsedFragment.getInstance().setHasOptionsMenu(true );
                    result = RecordsMostUsedFragment.getInstance();
                    break;
               }
            }

            return result;
        }


        @Override
        public final int getCount() {
            // Fixed at three, matching the three added titles and the three getItem cases.
            return 3;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            String title = titles.get(position);
            return title;
        }
    }
}
