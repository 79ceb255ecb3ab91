/*
 * Supplies the pages of a tabbed pager. The pager asks getCount how many pages there are, then
 * calls getItem for each position it needs, and getItem builds a new fragment for that position.
 */
package com.dornenor.otis.otismobilemockup2.infrastructure;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dornenor.otis.otismobilemockup2.IndividualShopSalesHotelFragment;
import com.dornenor.otis.otismobilemockup2.ShopStep2Fragment;
import com.dornenor.otis.otismobilemockup2.ShopStep3Fragment;

/**
 * The three pages of the shop appointment screen: hotel and paxes, steps, date and send.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    private final int numOfTabs;

    public TabPagerAdapter(FragmentManager fm, int numOfTabs) {
        super(fm);
        this.numOfTabs = numOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new IndividualShopSalesHotelFragment();
            case 1:
                return new ShopStep2Fragment();
            // Every position from 2 up gets a ShopStep3Fragment, so a tab count above three
            // repeats that page.
            default:
                return new ShopStep3Fragment();
        }
    }

    @Override
    public int getCount() {
        return numOfTabs;
    }
}
