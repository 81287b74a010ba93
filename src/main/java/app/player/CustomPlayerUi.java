/*
 * Builds its controls as plain views and learns the player state through listener callbacks. The
 * constructor registers the object on the player. onStateChange keeps playing up to date so a tap
 * can choose pause or play, and onVideoId stores the id that the YouTube button opens. The show
 * flags are read once inside build(), so setters called afterwards do not change a view already
 * returned.
 */
package app.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

/**
 * The controls laid over a YouTubePlayerView whose IFrame controls are off: a tap on the video
 * plays or pauses it; the menu (playback speed), full-screen and YouTube buttons are shown unless
 * turned off before build().
 */
public class CustomPlayerUi extends AbstractYouTubePlayerListener {

    private final YouTubePlayerView playerView;
    private final YouTubePlayer player;
    private boolean showMenu = true;
    private boolean showFullscreenButton = true;
    private boolean showYouTubeButton = true;
    /**
     * Stays false until the first state callback, so a tap before any callback calls play().
     */
    private boolean playing;
    private String videoId;

    public CustomPlayerUi(YouTubePlayerView playerView, YouTubePlayer player) {
        this.playerView = playerView;
        this.player = player;
        player.addListener(this);
    }

    public void setShowMenu(boolean showMenu) {
        this.showMenu = showMenu;
    }

    public void setShowFullscreenButton(boolean showFullscreenButton) {
        this.showFullscreenButton = showFullscreenButton;
    }

    public void setShowYouTubeButton(boolean showYouTubeButton) {
        this.showYouTubeButton = showYouTubeButton;
    }

    public View build() {
        final Context context = playerView.getContext();
        FrameLayout root = new FrameLayout(context);
        // Taps on the buttons go to their own listeners, so only taps on the rest of the frame
        // toggle playback.
        root.setOnClickListener(v -> {
            if (playing) player.pause(); else player.play();
        });
        LinearLayout buttons = new LinearLayout(context);
        if (showMenu) {
            addButton(buttons, android.R.drawable.ic_menu_more, v -> {
                PopupMenu menu = new PopupMenu(context, v);
                // Every rate except UNKNOWN becomes an item whose id is its ordinal. The label
                // drops the first five characters of the name and turns underscores into commas,
                // so a constant named RATE_1_5 would read 1,5x.
                for (PlayerConstants.PlaybackRate rate : PlayerConstants.PlaybackRate.values())
                    if (rate != PlayerConstants.PlaybackRate.UNKNOWN)
                        menu.getMenu().add(0, rate.ordinal(), 0, rate.name().substring(5).replace('_', ',') + "x");
                menu.setOnMenuItemClickListener(item -> {
                    // Turns the item id back into a rate by ordinal. This works only because the
                    // ids were set from ordinal() above.
                    player.setPlaybackRate(PlayerConstants.PlaybackRate.values()[item.getItemId()]);
                    return true;
                });
                menu.show();
            });
        }
        if (showFullscreenButton)
            addButton(buttons, android.R.drawable.ic_menu_crop, v -> player.toggleFullscreen());
        // FLAG_ACTIVITY_NEW_TASK lets the view start an activity even when its context is not an
        // Activity. The link uses the last id received from onVideoId.
        if (showYouTubeButton)
            addButton(buttons, android.R.drawable.ic_media_play, v -> context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.youtube.com/watch?v=" + videoId)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        // The button row sits at its natural size in the top end corner of the full-size frame.
        root.addView(buttons, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return root;
    }

    private void addButton(LinearLayout buttons, int icon, View.OnClickListener listener) {
        ImageButton button = new ImageButton(buttons.getContext());
        button.setImageResource(icon);
        button.setBackground(null);
        button.setOnClickListener(listener);
        buttons.addView(button);
    }

    @Override
    public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {
        // Any other state counts as not playing, so a tap in that state calls play().
        playing = state == PlayerConstants.PlayerState.PLAYING;
    }

    @Override
    public void onVideoId(YouTubePlayer youTubePlayer, String videoId) {
        this.videoId = videoId;
    }
}
