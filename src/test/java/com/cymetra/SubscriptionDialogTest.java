/*
 * Starts to the main screen and, for each of three artists, taps the index letter, opens that
 * artist row's menu, saves the artist and goes back. After the third save, the latest dialog is
 * taken as the limit dialog. The test checks that its message fits its height and that the button
 * label stays on one line. It then checks that clicking the button starts ActionBarAssinatura.
 */
package com.cymetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gardetix.ActionBarAssinatura;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * On the free plan a third favourite artist opens the limit dialog, wide enough to read, and its
 * "Assinar" opens the plans screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubscriptionDialogTest extends MainScreenStart {

    @Test
    public void thirdFavouriteArtistOffersThePlans() throws Exception {
        Activity main = startToMainScreen();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // Each pair is the index letter tapped first and the artist name then looked for in the
        // opened list.
        String[][] artists = {{"C", "Cantigas de Roda"}, {"F", "Folclore Brasileiro"}, {"M", "Marchinhas Tradicionais"}};
        for (String[] artist : artists) {
            tapRow(list, artist[0]);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.infoText);
                if (title != null && title.getText().toString().equals(artist[1])) {
                    // There is no break, so every visible row with that title gets its menu
                    // clicked; the latest popup is the one used below.
                    list.getChildAt(i).findViewById(R.id.itemMenu).performClick();
                }
            }
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            // Robolectric does not click popup items, so the listener is called directly with the
            // save item.
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menuSave));
            idle(10);
            // Back returns the browser to the letter index for the next artist.
            main.onBackPressed();
            idle(10);
        }
        Dialog limit = ShadowDialog.getLatestDialog();
        // the whole message and the button's word, each shown in full
        TextView message = limit.findViewById(R.id.message);
        // The text layout's height must fit in the view's height less its top padding, so no line
        // is cut off at the bottom.
        assertTrue(message.getLayout().getHeight() <= message.getHeight() - message.getTotalPaddingTop());
        Button subscribe = limit.findViewById(R.id.assinar_button);
        assertEquals(1, subscribe.getLineCount());
        subscribe.performClick();
        idle(2);
        assertEquals(ActionBarAssinatura.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
