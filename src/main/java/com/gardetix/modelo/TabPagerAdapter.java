/*
 * ViewPager2 adapter backed by a list of fragments built in advance, with titles kept alongside.
 * createFragment returns the stored instance for a position instead of building a new one, and
 * getItemCount is the list size, so fragments must be added before the pager asks for pages.
 */
package com.gardetix.modelo;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.List;

import androidx.viewpager2.adapter.FragmentStateAdapter;

public class TabPagerAdapter extends FragmentStateAdapter
{
    private final List fragments = new ArrayList<>();
    private final List titles = new ArrayList<>();

    public TabPagerAdapter(Fragment fragment)
    {
        super(fragment);
    }

    @Override
    public Fragment createFragment(final int position)
    {
        return(Fragment) fragments.get(position);
    }

    @Override
    public int getItemCount()
    {
        return fragments.size();
    }

    /**
     * Appends the fragment and its title together, so index i in each list refers to the same tab.
     */
    public void addFragment(Fragment fragment, String title)
    {
        fragments.add(fragment);
        titles.add(title);
    }

    public TabPagerAdapter(FragmentManager manager, Lifecycle lifecycle)
    {
        super(manager, lifecycle);
    }
}
