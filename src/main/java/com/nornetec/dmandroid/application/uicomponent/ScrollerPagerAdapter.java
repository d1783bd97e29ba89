/*
 * Keeps a ViewPager and the action bar's tabs in step, with tab i showing fragment i because
 * addTab appends to both in the same order. Choosing a tab passes its position to the activity's
 * setCurrentPage. Swiping to a page selects the matching tab, refreshes the activity's JavaScript
 * data once all web views are ready, and reports only real page changes.
 */
package com.nornetec.dmandroid.application.uicomponent;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.nornetec.dmandroid.application.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class ScrollerPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener, ActionBar.TabListener
{
	private static final String TAG = "PagerAdapter";

	private final List<Fragment> fragments = new ArrayList<Fragment>();
	private final ViewPager viewPager;
	private MainActivity activity;
	private ActionBar actionBar;
	/**
	 * Last page reported to notifyPageChanged; starts at 0, the first page.
	 */
	private int previousPage = 0;

	public ScrollerPagerAdapter(MainActivity activity,
			FragmentManager fragmentManager, ActionBar actionBar,
			ViewPager viewPager)
	{
		super(fragmentManager);
		this.actionBar = actionBar;
		this.activity = activity;
		this.viewPager = viewPager;
		this.viewPager.setAdapter(this);
		this.viewPager.setOnPageChangeListener(this);

	}

	public void addTab(final String tabName, final int iconId, final Fragment fragment)
	{
		// The fragment is added before the tab, since adding a tab can select it at once and the
		// page for its position must then exist.
		fragments.add(fragment);

		final ActionBar.Tab tab = actionBar.newTab();
		tab.setText(tabName);
		tab.setIcon(iconId);
		tab.setTabListener(this);
		actionBar.addTab(tab);

	}

	@Override
	public Fragment getItem(int position)
	{
		return fragments.get(position);
	}

	@Override
	public int getCount()
	{
		return fragments.size();
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction)
	{
		Log.d(TAG, "tab reselected: " + tab.getPosition());
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction)
	{
		Log.d(TAG, "tab selected: " + tab.getPosition());
		activity.setCurrentPage(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction)
	{
		Log.d(TAG, "tab unselected: " + tab.getPosition());
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
		Log.d(TAG, "page selected:" + position);
		FlurryAgent.onPageView();
		actionBar.setSelectedNavigationItem(position);
		if(activity.areAllWebViewsReady())
		{
			activity.updateJsData();
		}

		// Only a change is reported, e.g. going from page 0 to page 2 calls notifyPageChanged(2,
		// 0) and stores 2; selecting page 2 again reports nothing.
		if (position != previousPage)
		{
			activity.notifyPageChanged(position, previousPage);
			previousPage = position;
		}
	}
}
