package com.velrino.CloudConnector;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.a.a.e;
import android.support.v4.view.L;
import android.support.v4.view.ViewPager;
import android.support.v4.view.q;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Keeps the action bar tabs and the pager in step. Tabs are stored in the order added, and page
 * positions use the same index.
 */
public final class ConnectedTabPagerAdapter extends e implements ActionBar.TabListener, L
{
  private final Context context;
  private final ActionBar actionBar;
  private final ViewPager viewPager;
  private final ArrayList tabs = new ArrayList();

  public ConnectedTabPagerAdapter(FragmentManager fma, Activity act, ViewPager pager)
  {
    super(fma);
    context = act;
    actionBar = act.getActionBar();
    viewPager = pager;
    viewPager.a((q)this);
    viewPager.a((L)this);
  }

  // Creates the fragment for the page at the given position.
  @Override
  public final Fragment a(int position)
  {
    Logger.c("ConnectedTabPagerFragment: getItem" + ": create new " + (position == 1 ? "details" : "status"));
    // Each call builds a new fragment from the tab's class. args is always null, because addTab
    // stores none. Position 1 is logged as "details" and any other position as "status".
    TabInfo info = (TabInfo)tabs.get(position);
    return Fragment.instantiate(context, info.clazz.getName(), info.args);
  }

  public final void addTab(ActionBar.Tab tab, Class clss, Bundle args)
  {
    // The tab tag is this TabInfo object, which onTabSelected matches by reference.
    TabInfo o = new TabInfo(clss, null);
    tab.setTag(o);
    tab.setTabListener(this);
    tabs.add(o);
    actionBar.addTab(tab);
    c();
  }
  
  // Destroys the page at the given position.
  @Override
  public final void a(ViewGroup container, int position, Object object)
  {
    Logger.c("ConnectedTabPagerFragment" + ": destroyItem");
    super.a(container, position, object);
  }
  
  // Number of pages.
  @Override
  public final int b()
  {
    return tabs.size();
  }

  // Keeps the selected tab in step with the shown page.
  @Override
  public final void b(int position)
  {
    // Selecting the tab calls onTabSelected, which sets the pager to the same index again.
    actionBar.setSelectedNavigationItem(position);
  }

  public final void clearTabs()
  {
    viewPager.a((q)null);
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
    Logger.c("onTabSelected:: " + tab.getText());
    Object tag = tab.getTag();

    // Matching is by reference, so every tab needs its own TabInfo.
    for (int i = 0; i < tabs.size(); i++)
    {
      if (tabs.get(i) == tag)
      {
        viewPager.a(i);
      }
    }
  }

  @Override
  public final void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
  {
  }
}
