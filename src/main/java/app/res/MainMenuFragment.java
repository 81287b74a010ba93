/*
 * Shows a grid of six icon-and-label menu entries and routes each tap. The first five taps start
 * activities whose classes come from the shared settings holder, and the sixth broadcasts a backup
 * event. The grid, its adapter and the key listener are built in onStart rather than onCreateView,
 * so they are rebuilt each time the fragment starts. Releasing the back key on the root view
 * starts a logout task, and every key event is reported as consumed.
 */
package app.res;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.gardetix.modelo.BitmapLabel;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.gardetix.modelo.IconTextAdapter;
import com.gardetix.modelo.SessionHolder;

import java.util.ArrayList;

import app.core.LogoutTask;
import app.core.SettingsHolder;

import enums.EventType;
import model.Instrument;

public class MainMenuFragment extends Fragment {

    protected final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(MainMenuFragment.class);

    private IconTextAdapter menuAdapter;
    /**
     * Raw list of BitmapLabel entries; its order fixes the positions the click listener switches
     * on.
     */
    private ArrayList menuItems;
    private GridView menuGrid;
    /**
     * Host activity, captured in onStart and used as the context for every menu intent.
     */
    private Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If inflation fails, null is returned and the fragment has no view; the getView calls in
        // onStart then throw, and that handler catches it.
        View view = null;
        try {
            // With a null parent, the layout root's own layout params are not applied.
            view = inflater.inflate(R.layout.menu, null);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return view;
    }

    @Override
    public void onStart() {
        try {
            // Icons are decoded again on every start, so returning to the fragment builds new
            // bitmaps and a new adapter.
            Bitmap bmConfig = BitmapFactory.decodeResource(getResources(), R.drawable.config);
            Bitmap bmFilter = BitmapFactory.decodeResource(getResources(), R.drawable.filter);
            Bitmap bmEarthPlanet = BitmapFactory.decodeResource(getResources(), R.drawable.earth_planet);
            Bitmap bmMusicNote = BitmapFactory.decodeResource(getResources(), R.drawable.music_note);
            Bitmap bmMessages = BitmapFactory.decodeResource(getResources(), R.drawable.messages);
            Bitmap bmReceive = BitmapFactory.decodeResource(getResources(), R.drawable.receive);

            activity = getActivity();

            // The order here must match the click switch: settings 0, filter 1, instrument 2,
            // repertoire 3, messages 4, backup 5.
            menuItems = new ArrayList();
            menuItems.add(new BitmapLabel(bmConfig, getString(R.string.menu_settings)));
            menuItems.add(new BitmapLabel(bmFilter, getString(R.string.menu_filter)));
            menuItems.add(new BitmapLabel(bmEarthPlanet, getString(R.string.menu_instrument)));
            menuItems.add(new BitmapLabel(bmMusicNote, getString(R.string.repertoire)));
            menuItems.add(new BitmapLabel(bmMessages, getString(R.string.menu_messages)));
            menuItems.add(new BitmapLabel(bmReceive, getString(R.string.menu_backup)));

            menuGrid = (GridView) getView().findViewById(R.id.grade_menu);
            menuAdapter = new IconTextAdapter(getActivity(), R.layout.linha_menu, menuItems);
            menuGrid.setAdapter(menuAdapter);

            menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    Intent intent;
                    switch (position) {
                        case 0:
                            intent = new Intent(activity,
                                    SettingsHolder.getInstance().get().getSettingsActivity());
                            // CLEAR_TOP reuses an existing instance of the target activity in the
                            // task and finishes the activities above it, instead of stacking a
                            // duplicate.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            break;
                        case 1:
                            intent = new Intent(activity,
                                    SettingsHolder.getInstance().get().getFilterActivity());
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            break;
                        case 2:
                            // The session value chooses the screen: with teclado, a tap at
                            // position 2 opens the keyboard activity; any other value opens the
                            // general instrument activity.
                            if (SessionHolder.getSession() == Instrument.teclado)
                                intent = new Intent(activity, SettingsHolder
                                        .getInstance().get().getKeyboardActivity());
                            else
                                intent = new Intent(activity, SettingsHolder
                                        .getInstance().get().getInstrumentActivity());

                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            break;
                        case 3:
                            intent = new Intent(activity,
                                    SettingsHolder.getInstance().get().getRepertorioActivity());
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            break;
                        case 4:
                            intent = new Intent(activity,
                                    SettingsHolder.getInstance().get().getMessagesActivity());
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            break;
                        case 5:
                            runBackup();
                            break;
                    }
                }
            });
            getView().setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only ACTION_UP reaches handleKeyEvent, so back triggers logout once per
                    // press; ACTION_DOWN and the other actions return true and are swallowed.
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        return handleKeyEvent(keyCode, event);
                    else
                        return true;
                }
            });
        } catch (Exception e) {
            // Any failure here, for example a null view left by onCreateView, is only logged.
            log.error(e.getMessage(), e);
        }
        // super.onStart runs last, after the setup, and it runs even when the setup threw.
        super.onStart();
    }

    /**
     * Sends the backup event to the broadcaster's listeners; a dispatch error is logged and not
     * shown to the user.
     */
    protected void runBackup() {
        try {
            CifraEventBroadcaster.getInstance().broadcast(EventType.realizar_backup);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Returns true for every key code, so no key falls through to default handling; back also
     * starts a logout task with three null arguments.
     */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LogoutTask logout = new LogoutTask(getActivity());
            logout.execute(null, null, null);
        }
        return true;
    }

}
