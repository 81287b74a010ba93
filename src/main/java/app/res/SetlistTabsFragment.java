/*
 * Builds a four-page tabbed screen. Each page is a SetListFragment whose "setlist" argument says
 * which list it shows (recent, artist, music, repertoire), and a TabLayoutMediator ties the tab
 * strip to the ViewPager2. The first tab carries only an arrow icon and is narrowed to its content
 * width. The other three use custom bold text views that turn light when selected and dark when
 * unselected, while the arrow swaps between two drawables the same way. Positions 0 to 3 are
 * hard-coded throughout, so adding or reordering pages means updating the mediator switch, the
 * colour calls and the width tweak together.
 */
package app.res;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.gardetix.modelo.TabPagerAdapter;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.types.SetlistType;

public class SetlistTabsFragment extends Fragment {

    private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(SetlistTabsFragment.class);

    private ViewPager2 viewPager;
    private TabLayout tabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        try {
            View tabset = inflater.inflate(R.layout.tabset, container, false);
            tabLayout = (TabLayout) tabset.findViewById(R.id.tabLayout);
            viewPager = (ViewPager2) tabset.findViewById(R.id.viewPager);
            TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(this);

            Bundle bundleRecent = new Bundle();
            // The list type is passed as the enum ordinal, so reordering the SetlistType constants
            // changes the value each page receives.
            bundleRecent.putInt("setlist", SetlistType.recente.ordinal());
            SetListFragment recent = new SetListFragment();
            recent.setArguments(bundleRecent);
            // The recent page gets an empty title; its tab shows only an icon.
            tabPagerAdapter.addFragment(recent, "");

            Bundle bundleArtist = new Bundle();
            bundleArtist.putInt("setlist", SetlistType.artista.ordinal());
            SetListFragment artist = new SetListFragment();
            artist.setArguments(bundleArtist);
            tabPagerAdapter.addFragment(artist, getString(R.string.tab_artist));

            Bundle bundleMusic = new Bundle();
            bundleMusic.putInt("setlist", SetlistType.musica.ordinal());
            SetListFragment music = new SetListFragment();
            music.setArguments(bundleMusic);
            tabPagerAdapter.addFragment(music, getString(R.string.tab_music));

            Bundle bundleRepertoire = new Bundle();
            bundleRepertoire.putInt("setlist", SetlistType.repertorio.ordinal());
            SetListFragment repertorio = new SetListFragment();
            repertorio.setArguments(bundleRepertoire);
            tabPagerAdapter.addFragment(repertorio, getString(R.string.repertoire));

            viewPager.setAdapter(tabPagerAdapter);
            // A limit of 3 keeps up to three pages on each side alive, so with four pages every
            // page stays created from any position.
            viewPager.setOffscreenPageLimit(3);

            // The strategy sets text only for positions 1 to 3, so tab 0 stays untitled. The true
            // argument turns on auto-refresh, so any adapter change recreates the tabs and drops
            // the custom views, colours and icon set below.
            new TabLayoutMediator(tabLayout, viewPager, true, new TabLayoutMediator.TabConfigurationStrategy() {
                @Override
                public void onConfigureTab(TabLayout.Tab tab, int position) {
                    switch (position) {
                        case 1:
                            tab.setText(getString(R.string.tab_artist));
                            break;
                        case 2:
                            tab.setText(getString(R.string.tab_music));
                            break;
                        case 3:
                            tab.setText(getString(R.string.repertoire));
                            break;
                        default:
                            break;
                    }
                }
            }).attach();

            // Starts at 1 so the icon tab keeps its default view; each text tab gets a TextView
            // that copies the title the mediator assigned.
            for (int i = 1; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) {
                    final TextView view = new TextView(getContext());
                    tab.setCustomView(view);
                    // setCustomView has already attached the view to the tab, which gives it
                    // layout params, so this is not null here.
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    view.setText(tab.getText());
                    // Size is in sp, so it follows the user's font-size setting.
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    view.setTypeface(null, Typeface.BOLD);
                    if (i == 0) {
                        view.setTextColor(getResources().getColor(R.color.texto_claro));
                    }
                }
            }

            // Every text tab starts dark; the listener added below turns the selected one light.
            tabLayout.getTabAt(0).setIcon(R.drawable.arrow_right);
            ((TextView) tabLayout.getTabAt(1).getCustomView()).setTextColor(getResources().getColor(R.color.texto_escuro));
            ((TextView) tabLayout.getTabAt(2).getCustomView()).setTextColor(getResources().getColor(R.color.texto_escuro));
            ((TextView) tabLayout.getTabAt(3).getCustomView()).setTextColor(getResources().getColor(R.color.texto_escuro));

            // the first (icon only) tab wraps its content instead of sharing the width
            LinearLayout tabStrip = ((LinearLayout) tabLayout.getChildAt(0));
            // The code depends on TabLayout's internal hierarchy: child 0 is the tab strip and its
            // child 0 is the first tab's view. If that hierarchy changes, these casts throw and
            // the outer handler returns null.
            LinearLayout tabItem = ((LinearLayout) tabStrip.getChildAt(0));
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabItem.getLayoutParams();
            layoutParams.weight = 0;
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            tabItem.setLayoutParams(layoutParams);
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // A text tab moves the pager and lightens its label. Tab 0 only swaps to the
                    // pressed arrow, because the mediator's own listener already moves the pager
                    // for it.
                    if (tabLayout.getTabAt(0) != tab) {
                        viewPager.setCurrentItem(tab.getPosition());
                        TextView textView = (TextView) tab.getCustomView();
                        if (textView != null)
                            textView.setTextColor(getResources().getColor(R.color.texto_claro));
                    } else {
                        tabLayout.getTabAt(0).setIcon(R.drawable.arrow_right_click);
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    // Unselecting reverses the same split: a dark label for text tabs and the
                    // plain arrow for tab 0.
                    if (tabLayout.getTabAt(0) != tab) {
                        TextView textView = (TextView) tab.getCustomView();
                        if (textView != null)
                            textView.setTextColor(getResources().getColor(R.color.texto_escuro));
                    } else {
                        tabLayout.getTabAt(0).setIcon(R.drawable.arrow_right);
                    }
                }
            });
            // The mediator already selected tab 0 when it attached, so select() only fires
            // onTabReselected, which does nothing here.
            tabLayout.getTabAt(0).select();
            // For that reason the pressed arrow for the initial selection has to be set by hand.
            tabLayout.getTabAt(0).setIcon(R.drawable.arrow_right_click);
            return tabset;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Any failure in this setup leaves the fragment with no view.
            return null;
        }
    }

}
