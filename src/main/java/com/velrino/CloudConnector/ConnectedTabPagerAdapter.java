/*
 * Backs a ViewPager with one fragment per ActionBar tab and keeps the two in step. addTab stores a
 * TabInfo in the tabs list, tags the tab with it and makes this adapter the tab's listener, so a
 * list index is both the page position and the tab's place. Selecting a tab finds its TabInfo by
 * identity and moves the pager, and a page change selects the matching tab. getItem instantiates
 * each page's fragment by class name, and clearTabs detaches the adapter and empties both sides.
 */
package com.velrino.CloudConnector;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.ViewGroup;

import java.util.ArrayList;

public final class ConnectedTabPagerAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener
{
  private final Context context;
  private final ActionBar actionBar;
  private final ViewPager viewPager;
  private final ArrayList tabs = new ArrayList();
  private final FragmentManager fragmentManager;

  public ConnectedTabPagerAdapter(FragmentManager fm, Activity activity, ViewPager pager)
  {
    super(fm);
    fragmentManager = fm;
    context = activity;
    actionBar = activity.getActionBar();
    viewPager = pager;
    // Registering itself here means the pager asks this adapter for pages and reports page changes
    // back to onPageSelected.
    viewPager.setAdapter(this);
    viewPager.setOnPageChangeListener(this);
  }

  // Creates the fragment for the page at the given position.
  @Override
  public final Fragment getItem(int position)
  {
    Logger.debug("ConnectedTabPagerFragment: getItem" + ": create new " + (position == 1 ? "details" : "status"));
    // The position indexes the tabs list in the order addTab added them.
    TabInfo info = (TabInfo)tabs.get(position);
    return Fragment.instantiate(context, info.clazz.getName(), info.args);
  }

  public final void addTab(ActionBar.Tab tab, Class clss, Bundle args)
  {
    TabInfo info = new TabInfo(clss, null);
    tab.setTag(info);
    tab.setTabListener(this);
    tabs.add(info);
    actionBar.addTab(tab);
    // Lets the pager pick up the larger count from getCount.
    notifyDataSetChanged();
  }
  
  // Destroys the page at the given position.
  @Override
  public final void destroyItem(ViewGroup container, int position, Object object)
  {
    Logger.debug("ConnectedTabPagerFragment" + ": destroyItem");
    super.destroyItem(container, position, object);
  }
  
  // Number of pages.
  @Override
  public final int getCount()
  {
    return tabs.size();
  }

  // Keeps the selected tab in step with the shown page.
  @Override
  public final void onPageSelected(int position)
  {
    actionBar.setSelectedNavigationItem(position);
  }

  @Override
  public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
  {
  }

  @Override
  public final void onPageScrollStateChanged(int state)
  {
  }

  // The fragment shown at the given position, found by the tag FragmentPagerAdapter gives it.
  public final Fragment getTabFragment(ViewPager pager, int position)
  {
    // Example: pager id 5 and position 1 give the tag android:switcher:5:1; the result is null
    // while no fragment with that tag has been added.
    return fragmentManager.findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
  }

  public final void clearTabs()
  {
    // Detaches the adapter before the list is emptied, so the pager no longer reads pages from it.
    viewPager.setAdapter(null);
    tabs.clear();
    actionBar.removeAllTabs();
  }

  @Override
  public final void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
  {
  }

  @Override
  public final void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
  {
    Logger.debug("onTabSelected:: " + tab.getText());
    Object tag = tab.getTag();

    for (int i = 0; i < tabs.size(); i++)
    {
      // Compares references, matching the TabInfo that addTab set as this tab's tag.
      if (tabs.get(i) == tag)
      {
        viewPager.setCurrentItem(i);
      }
    }
  }

  @Override
  public final void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
  {
  }
}
