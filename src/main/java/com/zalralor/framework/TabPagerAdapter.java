/*
 * Keeps tab titles and fragments in two parallel lists, so one index finds both. Tabs are added in
 * order with addTab, before the adapter is set on a pager, and can then be found by position or by
 * title.
 */
package com.zalralor.framework;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Titled tabs, each a fragment.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

	private final List<String> titles = new ArrayList<>();
	private final List<Fragment> fragments = new ArrayList<>();

	public TabPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void addTab(String title, Fragment fragment) {
		titles.add(title);
		// Both lists grow together, which keeps a title and its fragment at the same index.
		fragments.add(fragment);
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
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}

	/**
	 * Null when no tab has that title.
	 */
	public Fragment getFragmentByTitle(String title) {
		int position = getPositionByTitle(title);
		return position == -1 ? null : fragments.get(position);
	}

	/**
	 * -1 when no tab has that title.
	 */
	public int getPositionByTitle(String title) {
		// indexOf compares with equals, so with duplicate titles the first tab wins.
		return titles.indexOf(title);
	}
}
