/*
 * Relays page selections to adapter.updateFragmentAt and, whenever the pager comes to rest, checks
 * whether it stopped on a wrap page. The pager, adapter and address list are held from
 * construction, and the list is read afresh at each stop, so later changes to its size are seen.
 * With 3 addresses the pages run 0..4. Resting on 0 jumps to 3, and resting on 4 jumps to 1.
 */
package com.jaldetia.hourlyforecast.realtime.weather.weather.customview;

import androidx.viewpager.widget.ViewPager;

import com.jaldetia.hourlyforecast.realtime.weather.adapter.AddressPagerAdapter;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Address;

import java.util.ArrayList;

/**
 * Page changes of the home pager. A selected address page loads its place (weather, title and
 * ads). With more than one address, page 0 repeats the last address and page size+1 the first;
 * once the pager comes to rest on one of them it jumps, without animation, to the real page of
 * that address, so swiping wraps around.
 */
public class PageChangeListener implements ViewPager.OnPageChangeListener {

    private ViewPager pager;
    private AddressPagerAdapter adapter;
    private ArrayList<Address> addresses;

    public PageChangeListener(ViewPager pager, AddressPagerAdapter adapter, ArrayList<Address> addresses) {
        this.pager = pager;
        this.adapter = adapter;
        this.addresses = addresses;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The wrap pages are skipped here; the jump to the real page selects that one.
        adapter.updateFragmentAt(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Moving the pager while it is still dragging or settling would fight the gesture. With
        // fewer than 2 addresses there are no wrap pages to leave.
        if (state != ViewPager.SCROLL_STATE_IDLE || addresses.size() < 2) {
            return;
        }
        int current = pager.getCurrentItem();
        if (current == 0) {
            // Passing false skips the animation, so the pager shows no scroll between duplicate
            // pages.
            pager.setCurrentItem(addresses.size(), false);
        } else if (current == addresses.size() + 1) {
            pager.setCurrentItem(1, false);
        }
    }
}
