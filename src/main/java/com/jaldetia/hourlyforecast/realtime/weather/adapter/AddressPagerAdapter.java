/*
 * Drives a ViewPager of HomeFragment pages, one per address. With two or more addresses it adds a
 * copy of the last address before the first page and a copy of the first address after the last,
 * so paging can wrap. Fragments are created lazily in getItem and cached in a SparseArray keyed by
 * page position. refreshAll empties that cache and calls notifyDataSetChanged, which rebuilds
 * every page because getItemPosition always answers POSITION_NONE. The update methods reach only
 * pages already cached, and map page positions back to list indices the same way getAddressIndex
 * does.
 */
package com.jaldetia.hourlyforecast.realtime.weather.adapter;

import android.os.Parcelable;
import android.util.SparseArray;

import androidx.fragment.app.FragmentStatePagerAdapter;

import com.jaldetia.hourlyforecast.realtime.weather.fragments.HomeFragment;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Address;

import java.util.ArrayList;

public class AddressPagerAdapter extends FragmentStatePagerAdapter {
  private ArrayList<Address> addresses = new ArrayList<>();
  /**
   * Maps page position to fragment; a null value means that page has not been built yet.
   */
  SparseArray<androidx.fragment.app.Fragment> fragments = new SparseArray<>();

  public AddressPagerAdapter(androidx.fragment.app.FragmentManager fm, ArrayList<Address> addresses) {
    super(fm);
    this.addresses = addresses;
    if (this.addresses == null) this.addresses = new ArrayList<>();
    resetFragments();
  }

  // With more than one address, two extra pages wrap around at both ends
  private void resetFragments() {
    this.fragments.clear();
    int addressesCount = this.addresses.size();
    if (addressesCount > 1) {
      addressesCount += 2;
    }
    for (int i = 0; i < addressesCount; i++) {
      this.fragments.put(i, null);
    }
  }

  // Returns the page's fragment, creating it on first use
  @Override
  public androidx.fragment.app.Fragment getItem(int i) {
    int itemPosition = getAddressIndex(i);
    if (this.fragments.get(i) == null) {
      // The second argument is true for every page except position 1, which holds the first real
      // address.
      this.fragments.put(i, HomeFragment.newInstance(this.addresses.get(itemPosition),
              i != 1,
              itemPosition));
    }
    return this.fragments.get(i);
  }

  /**
   * Maps a page position to an address index: with 3 addresses, page 0 gives 2, page 4 gives 0 and
   * page 2 gives 1. With one address getCount is 1, and page 0 gives 0.
   */
  public int getAddressIndex(int i) {
    int count = this.addresses.size();
    if (i == 0) {
      i = count - 1;
    } else if (i == ++count) {
      i = 0;
    } else {
      i--;
    }
    return i;
  }

  // No state is saved
  @Override
  public Parcelable saveState() {
    return null;
  }

  // Page count
  @Override
  public int getCount() {
    int count = this.addresses.size();
    if (count > 1) {
      count += 2;
    }
    return count;
  }

  public void updateFragmentAt(int i) {
    boolean isNeedLocationUpdate = false;
    int addressIndex;
    int size = this.addresses.size();
    if (i == 0) {
      addressIndex = size - 1;
    } else if (i == size + 1) {
      addressIndex = 0;
    } else {
      addressIndex = i - 1;
      // Only real pages, 1 through size, get a new address and ads; the two wrap pages are left as
      // they are.
      isNeedLocationUpdate = true;
    }
    if (this.fragments.get(i) != null && isNeedLocationUpdate) {
      ((HomeFragment) this.fragments.get(i)).updateAddress(
              this.addresses.get(addressIndex), (addressIndex == 0 ? true : false));
      ((HomeFragment) this.fragments.get(i)).showAds();
    }
  }

  public void updateFragmentData(int i) {
    int size = this.addresses.size();
    int addressIndex;
    if (i == 0) {
      addressIndex = size - 1;
    } else if (i == size + 1) {
      addressIndex = 0;
    } else {
      addressIndex = i - 1;
    }
    // Unlike updateFragmentAt, this also updates cached wrap pages, and it shows no ads.
    if (this.fragments.get(i) != null) {
      ((HomeFragment) this.fragments.get(i)).updateAddress(this.addresses.get(addressIndex),
              addressIndex == 0 ? true : false);
    }
  }

  /**
   * After the address list changed: every page gets a new fragment for its address. The pager
   * drops the old pages because getItemPosition reports them as gone.
   */
  public void refreshAll() {
    resetFragments();
    notifyDataSetChanged();
  }

  @Override
  public int getItemPosition(Object object) {
    return POSITION_NONE;
  }

  // The page's fragment, or null when it was not created yet
  public androidx.fragment.app.Fragment getFragment(int i) {
    return this.fragments.get(i);
  }

  public int getAddressCount() {
    if (this.addresses == null) {
      return 0;
    }
    return this.addresses.size();
  }

  public void refreshFragment(int i) {
    boolean isNeedRefresh = true;
    int size = this.addresses.size();
    // The wrap pages at both ends never show ads.
    if (i == 0 || i == size + 1) {
      isNeedRefresh = false;
    }
    if (this.fragments.get(i) != null && isNeedRefresh) {
      ((HomeFragment) this.fragments.get(i)).showAds();
    }
  }
}
