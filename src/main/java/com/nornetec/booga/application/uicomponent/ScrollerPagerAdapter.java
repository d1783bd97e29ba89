/*
 * Keeps a ViewPager and the ActionBar's tabs in step. Each addTab call appends one fragment page
 * and one tab, so while tabs are added only here, tab index equals page index. Swiping calls
 * onPageSelected, which selects the matching tab and reports real page changes to the activity.
 * Tapping a tab calls onTabSelected, which asks the activity to change page unless a one-shot
 * static skip flag is armed. The constructor installs this object as the activity's pager adapter
 * and page listener, so the activity must already have its ViewPager.
 */
package com.nornetec.booga.application.uicomponent;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.nornetec.booga.application.activity.BaseWebViewFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
public class ScrollerPagerAdapter  extends FragmentStatePagerAdapter  implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

	private static final Logger logger = LoggerFactory.getLogger(ScrollerPagerAdapter.class);
	/**
	 * This flag is static, so every adapter shares it. It starts true, so the first onTabSelected
	 * after the class loads is skipped, and each skipped call clears it.
	 */
	private static boolean  ignoreFollowingTabChange = true;

	private final ViewPager viewPager;
	private BaseWebViewFragmentActivity activity;
	private final List<Fragment> fragments = new ArrayList<Fragment>();
	private ActionBar actionBar;
	/**
	 * This is the page last reported to the activity. It starts at 0, so a first selection of page
	 * 0 sends no notification.
	 */
	private int previousPage = 0;

	public ScrollerPagerAdapter(BaseWebViewFragmentActivity activity, FragmentManager fragmentManager, ActionBar actionBar) {
		super(fragmentManager);
		this.actionBar = actionBar;
		this.activity = activity;


		viewPager = activity.getViewPager();
		viewPager.setAdapter(this);

		viewPager.setOnPageChangeListener(this);
	}

	/**
	 * The fragment and its tab are appended together, and the tab's tag is the icon resource id.
	 */
	public void addTab(int nameId, int iconId, Fragment fragment) {
		fragments.add(fragment);

		ActionBar.Tab tab = actionBar.newTab()
				.setTag(iconId)
				.setText(nameId)
				.setIcon(iconId)
				.setTabListener(this);
		actionBar.addTab(tab);
	}

	public void setTabTitle(int position, int resourceId){
		actionBar.getTabAt(position).setText(resourceId);
	}
	
	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		logger.debug("tab reselected: " + tab.getPosition());
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Only a selection that is not flagged to be skipped moves the activity to the tab's
		// position.
		if(!ignoreFollowingTabChange){
			logger.debug("tab selected: " + tab.getPosition());
			activity.setCurrentPage(tab.getPosition());
		} else{
			logger.debug("ignoring tab change");
			ignoreFollowingTabChange = false;
		}
	}

	/**
	 * Arms a one-shot skip of the next onTabSelected, across all adapters.
	 */
	public static void setIgnoreTabChange(){
		ignoreFollowingTabChange = true;
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		logger.debug("tab unselected: " + tab.getPosition());

	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int page) {
		logger.debug("page selected:" + page);
		// The tab is synced before the change check, so it follows even when the page number is
		// unchanged.
		actionBar.setSelectedNavigationItem(page);

		// For example, a swipe from 0 to 2 reports (pager id, 2, 0) and stores 2, and a repeat
		// selection of 2 reports nothing.
		if(page != previousPage) {
			int id = viewPager.getId();
			activity.notifyPageChanged(id, page, previousPage);
			previousPage = page;
		}
	}
}
