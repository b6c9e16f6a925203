/*
 * Hosts a ViewPager whose pages are tied to action bar tabs. onCreateView switches the activity's
 * action bar to tab navigation and adds a status tab and a details tab through the adapter.
 * onDestroyView removes the tabs and restores standard navigation. The selected tab index is saved
 * under "tab" and reselected on recreation. pager and tabsAdapter exist only between those two
 * callbacks: refreshTabs checks for the adapter, while refreshCurrentTab expects a created view.
 */
package com.velrino.CloudConnector;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ConnectedTabPagerFragment extends Fragment {

	private ViewPager pager;
	private ConnectedTabPagerAdapter tabsAdapter;
	
	/**
	 * Refreshes the page at position 0, and only when it is the status fragment.
	 */
	public final void refreshCurrentTab()
	{
		Object fragment = tabsAdapter.getTabFragment(pager, 0);
		if( fragment instanceof ConnectedStatusFragment ) {
			ConnectedStatusFragment statusTab = (ConnectedStatusFragment)fragment;
			statusTab.updateStatus();
		}
	}
	
	/**
	 * Clears the adapter's tabs unless the fragment is being removed; does nothing while no
	 * adapter exists.
	 */
	public final void refreshTabs()
	{
		if (tabsAdapter != null) {
			if (!isRemoving()) {
				tabsAdapter.clearTabs();
			}
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	ActionBar bar = getActivity().getActionBar();
        View v = inflater.inflate(R.layout.cc_tabs_fragments, container, false);

        pager = (ViewPager)v.findViewById(R.id.pager);
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // With mask DISPLAY_SHOW_TITLE and value 0 this hides the title and leaves the tabs.
        bar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);

        tabsAdapter = new ConnectedTabPagerAdapter(getActivity().getFragmentManager(), getActivity(), pager);
        tabsAdapter.addTab(bar.newTab().setText(R.string.cc_header_registration_status),
        		ConnectedStatusFragment.class, null);

        tabsAdapter.addTab(bar.newTab().setText(R.string.cc_header_netowrk_status),
        		DetailsFragment.class, null);

        // getInt defaults to 0, so a bundle without the key selects the first tab.
        if (savedInstanceState != null) {
            int tab = savedInstanceState.getInt("tab", 0);
            // Skips -1, which getSelectedNavigationIndex reports when no tab is selected.
            if (tab >= 0) {
                bar.setSelectedNavigationItem(tab);
            }
        }
    	
        return v;
    }
    @Override
	public void onDestroy() {
    	Logger.debug("ConnectedTabPagerFragment: onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		Logger.debug("ConnectedTabPagerFragment: onDestroyView");
		super.onDestroyView();

		// Remove all tabs from the action bar
		ActionBar bar = getActivity().getActionBar();
		bar.removeAllTabs();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        
        // After this, refresh calls find no pager or adapter.
        pager = null;
        tabsAdapter = null;
	}

	@Override
	public void onDetach() {
		Logger.debug("ConnectedTabPagerFragment: onDetach");
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
        // Saves the action bar's selected index for onCreateView to restore.
        outState.putInt("tab", getActivity().getActionBar().getSelectedNavigationIndex());
        super.onSaveInstanceState(outState);
    }

	@Override
	public void onStop() {
		super.onStop();
	}
}
