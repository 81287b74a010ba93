/*
 * Shows a draggable YouTube player in an overlay window drawn above other apps, and reports its
 * life cycle through the shared CifraEventBroadcaster. onCreate inflates the overlay, adds it to
 * the WindowManager, and wires the close button and the drag handle. Each onStartCommand then
 * stores the video id, which arrives as the intent action, and the play flag, and calls
 * initPlayer. The first call initializes the player view and cues the video once the player is
 * ready; later calls reuse the ready player. The service stops itself on the close button, on a
 * video_fechar event or when setup fails, and onDestroy releases the player and removes the
 * overlay.
 */
package com.gardetix.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.gardetix.modelo.ActionEvent;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import app.player.CustomPlayerUi;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import app.res.LayoutIds;
import app.res.ViewIds;

import org.apache.log4j.Logger;

import enums.EventType;

public class FloatingViewYoutubeService extends Service implements View.OnClickListener, Observer {
    protected final Logger log = Logger.getLogger(FloatingViewYoutubeService.class);

    private WindowManager windowManager;
    private View floatingView;
    private YouTubePlayerView youTubePlayerView;
    /**
     * Video id read from the starting intent's action and passed to cueVideo; each onStartCommand
     * overwrites it.
     */
    private String action;
    /**
     * Set from the "play" extra before every initPlayer call, so the player callbacks never read
     * it before it has a value.
     */
    private Boolean play;
    private SeekBar seekBar;
    /**
     * Player captured only once a video duration is known; the seek bar listener seeks through it.
     */
    private YouTubePlayer youTubePlayer;

    public FloatingViewYoutubeService() {
        // Registration happens at construction, before onCreate, and is undone in onDestroy; until
        // then update receives every broadcast event.
        CifraEventBroadcaster.getInstance().addObserver(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {

            floatingView = LayoutInflater.from(this).inflate(LayoutIds.floating_youtube_view, null);

            //Add the view to the window
            final WindowManager.LayoutParams params;

            int layoutParamsType;

            // From Android 8.0, windows drawn over other apps must use TYPE_APPLICATION_OVERLAY;
            // older releases use TYPE_PHONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutParamsType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutParamsType = WindowManager.LayoutParams.TYPE_PHONE;
            }

            // WRAP_CONTENT sizes the window to the inflated layout, and FLAG_NOT_FOCUSABLE leaves
            // key input with the app beneath while touches on the overlay still reach it.
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    layoutParamsType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            DisplayMetrics displaymetrics = this.getApplicationContext().getResources().getDisplayMetrics();

            floatingView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            floatingView.getWidth();
            floatingView.getHeight();

            // Offsets the window from the screen centre by fixed pixel amounts: on a 1080 x 1920
            // display, x = 540 - 200 = 340 and y = 960 - 300 = 660.
            params.x = displaymetrics.widthPixels / 2 - 200;
            params.y = displaymetrics.heightPixels / 2 - 300;

            //Initialize the WindowManager and add the floatingView
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.addView(floatingView, params);

            // Closing goes through onClick, which stops the service; the overlay itself is removed
            // in onDestroy.
            floatingView.findViewById(ViewIds.btn_close).setOnClickListener(this);

            seekBar = floatingView.findViewById(ViewIds.seek_bar);

            // Only the drag area moves the window, so touches on the player and seek bar keep
            // their own behaviour.
            floatingView.findViewById(ViewIds.drag_area).setOnTouchListener(new View.OnTouchListener() {
                // Window and finger positions captured at ACTION_DOWN serve as the reference for
                // every later move in the same gesture.
                private int initialX, initialY;
                private float initialTouchX, initialTouchY;

                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            initialX = params.x;
                            initialY = params.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            return true;
                        case MotionEvent.ACTION_UP:
                            // ao terminar de mover o card
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            // New position is the start position plus the finger's total travel in
                            // raw screen pixels: a window at x = 340 touched at rawX = 500 and
                            // dragged to rawX = 620 moves to x = 460.
                            params.x = initialX + (int) (event.getRawX() - initialTouchX);
                            params.y = initialY + (int) (event.getRawY() - initialTouchY);
                            // params is the same object passed to addView, so changing it and
                            // calling updateViewLayout moves that window.
                            windowManager.updateViewLayout(floatingView, params);
                            return true;
                    }
                    // Other actions, such as ACTION_CANCEL, are not consumed.
                    return false;
                }
            });
        } catch (Exception e) {
            // Any setup failure, for example when the overlay window cannot be added, is logged
            // and the service ends instead of running without a view.
            log.error(e.getMessage(), e);
            stopSelf();
        }
    }

    /**
     * Sets up the player inside the overlay, or cues the new video on a player already set up. It
     * runs on every onStartCommand, using the action and play values stored by that call.
     */
    public void initPlayer() {
        try {

            // A view exists only after an earlier start, so this path switches videos without
            // initializing again; the callback runs once the player is ready.
            if (youTubePlayerView != null) {
                youTubePlayerView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                    @Override
                    public void onYouTubePlayer(YouTubePlayer youTubePlayer) {
                        try {
                            // cueVideo loads the video from second 0 without starting it, so the
                            // play flag then decides between play and pause.
                            youTubePlayer.cueVideo(action, 0);
                            if (play) {
                                youTubePlayer.play();
                            } else {
                                youTubePlayer.pause();
                            }
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                        }
                    }
                });
                return;
            }

            youTubePlayerView = floatingView.findViewById(ViewIds.youtube_player_view);
            // Automatic initialization is turned off so that the explicit initialize call below,
            // which passes custom iframe options, is allowed.
            youTubePlayerView.setEnableAutomaticInitialization(false);
            final List objects = new ArrayList();
            objects.add(youTubePlayerView);
            // Tells observers the player view is being shown, passing the view as the only list
            // element.
            CifraEventBroadcaster.getInstance().broadcastList(EventType.video_exibindo, objects);

            AbstractYouTubePlayerListener youtubePlayerListener = new AbstractYouTubePlayerListener() {
                @Override
                public void onReady(YouTubePlayer youTubePlayer) {
                    try {
                        // Replaces the default controls with a custom UI for this view and player,
                        // with the menu, fullscreen and YouTube buttons hidden.
                        CustomPlayerUi playerUi = new CustomPlayerUi(youTubePlayerView, youTubePlayer);
                        playerUi.setShowMenu(false);
                        playerUi.setShowFullscreenButton(false);
                        playerUi.setShowYouTubeButton(false);
                        youTubePlayerView.setCustomPlayerUi(playerUi.build());

                        youTubePlayer.cueVideo(action, 0);
                        if (play) {
                            youTubePlayer.play();
                        } else {
                            youTubePlayer.pause();
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        // A failure while building the UI or cueing is broadcast as video_erro,
                        // and stopping the service also leads to video_fechando in onDestroy.
                        CifraEventBroadcaster.getInstance().broadcast(EventType.video_erro);
                        stopSelf();
                    }
                }

                @Override
                public void onVideoDuration(YouTubePlayer youTubePlayer, float duration) {
                    try {
                        super.onVideoDuration(youTubePlayer, duration);
                        FloatingViewYoutubeService.this.youTubePlayer = youTubePlayer;

                        // Seek bar units are whole seconds, so a duration of 212.7 s gives a
                        // maximum of 212.
                        seekBar.setMax((int) duration);  // duração do vídeo

                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                try {
                                    // Progress is in seconds, matching setMax, so a position of 90
                                    // seeks to 1:30; fromUser is not checked, so any progress
                                    // change seeks.
                                    FloatingViewYoutubeService.this.youTubePlayer.seekTo(progress); // deixa avançar ou retroceder o vídeo
                                } catch (Exception e) {
                                    log.error(e.getMessage(), e);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            };

            // controls(0) hides the iframe's own controls, leaving the custom UI and the seek bar
            // to control playback.
            IFramePlayerOptions iFramePlayerOptions = new IFramePlayerOptions.Builder().controls(0).build();
            // Starts loading the player; onReady above fires once it accepts commands.
            youTubePlayerView.initialize(youtubePlayerListener, iFramePlayerOptions);

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts the service after killing it; with no
        // video id there is nothing to show, so the service stops and asks not to be restarted.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        action = intent.getAction();

        // A missing extra means the video is cued without playing.
        play = intent.getBooleanExtra("play", false);
        initPlayer();
        // The default Service result asks the system to restart the service after it is killed,
        // and that restart arrives with the null intent handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        //Required override but not use
        return null;
    }

    @Override
    public void onClick(View view) {
        try {


            // Only the close button is registered with this listener.
            switch (view.getId()) {
                case ViewIds.btn_close:
                    //Close the service and remove the view from the window
                    stopSelf();
                    break;
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters before broadcasting, so this instance receives no further events, including
        // the video_fechando it announces next.
        CifraEventBroadcaster.getInstance().deleteObserver(this);
        CifraEventBroadcaster.getInstance().broadcast(EventType.video_fechando);

        try {

            //Release the player and remove the view from the window
            if (youTubePlayerView != null) {
                // Releasing the view frees the player's WebView.
                youTubePlayerView.release();
            }

            if (floatingView != null) {
                // Removes the overlay window, which would otherwise stay on screen after the
                // service ends.
                windowManager.removeView(floatingView);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public void update(Observable obj, Object arg) {
        try {
            // The cast runs before the source check, so an argument that is not an ActionEvent
            // lands in the catch block and is logged.
            ActionEvent actionEvent = (ActionEvent) arg;

            if (obj instanceof CifraEventBroadcaster) {
                // Lets other parts of the app close the player by broadcasting video_fechar.
                if (actionEvent.getType() == EventType.video_fechar) {

                    stopSelf();
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
}
