/*
 * Plays a video URL, a list of media objects, or a time window of a URL through one Android
 * MediaPlayer drawn on a VideoView surface, with semi-transparent control bars layered over it.
 * Entry points set the preview bounds and call prepareMediaPlayer, which sets the source, prepares
 * asynchronously and shows a loading dialog. When preparation finishes, onPrepared seeks to the
 * window start, starts playback, starts a 500 ms timer and dismisses the dialog. Each timer tick
 * runs on the UI thread and refreshes the title and advertisement flags, the bar visibility, the
 * play/pause icon, the labels and the slider. Completion pulls the next queued object, and destroy
 * tears everything down.
 */
package com.quarofen.core.mediaplayer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.quarofen.core.R;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.touch.utils.DisplayUtils;
import com.quarofen.core.touch.utils.ViewCompatibilityUtils;
import com.quarofen.core.touch.view.KMViewController;
import com.quarofen.core.touch.view.KMViewLayout;
import com.quarofen.core.utils.IdentifierGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

/**
 * The controller registers itself as the player's prepared, size, completion and error listener,
 * and as the surface holder's callback, so all playback events come back into this one object.
 */
public class KMMediaPlayerController extends KMViewController implements MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Serves as the drawing surface for _mediaPlayer through its holder callbacks; the VideoView's
     * own playback is touched only by stopPlayback in destroy.
     */
    private VideoView _surfaceView;

    /**
     * One player instance is reused for every queued item, being reset between them in
     * onCompletion; it becomes null after destroy, which the tick and surface callbacks check.
     */
    private MediaPlayer _mediaPlayer;
    /**
     * Set by playQueue and onCompletion; play and preview leave it unchanged, so a direct play
     * call keeps whatever object was current before.
     */
    private KMMediaObject _currentMediaObject;
    /**
     * Recomputed on every tick; it is true only when the dialog title, message, confirm text,
     * cancel text and link are all non-blank, and onTouch reads it to decide whether a title-bar
     * tap opens the dialog.
     */
    private boolean _isAdvertisement;
    private boolean _hasTitle;
    /**
     * Holds the objects after the current one, consumed from the front by onCompletion.
     */
    private ArrayList<KMMediaObject> _playQueue;

    /**
     * Preview window in seconds; an end above 0 switches the tick, the slider labels and the seek
     * offset into window mode, and play resets both bounds to 0.
     */
    private float _previewStart;
    private float _previewEnd;

    private RelativeLayout _topNavigationBar;
    private RelativeLayout _bottomNavigationBar;
    private RelativeLayout _titleBar;

    private ImageButton _playPauseButton;
    private SeekBar _currentTimeSlider;
    private SeekBar _volumeSlider;
    private Button _doneButton;
    private TextView _titleLabel;
    private TextView _currentTimeLabel;
    private TextView _durationLabel;
    /**
     * Created lazily in initializePlaySequence and cancelled and nulled by stop and destroy.
     */
    private Timer _currentTimeTimer;

    /**
     * True while the user drags the time slider, so ticks leave the labels and thumb alone instead
     * of pulling the thumb from under the finger.
     */
    private boolean _slidingTime;
    /**
     * Records whether playback was running when the drag began, so endSlider restarts only in that
     * case.
     */
    private boolean _slidingTimeDuringPlay;

    /**
     * Flipped by taps in the video area between the bars; while true, the bars stay visible during
     * playback instead of being hidden by the tick.
     */
    private boolean _overrideHiddenNavigation = false;

    /**
     * Non-null while the loading dialog is on screen; setLoading uses this to avoid opening a
     * second one.
     */
    private ProgressDialog _loadingProgressDialog;

    /**
     * Copied when the banner is tapped and read later by the dialog's confirm handler.
     */
    private String _link;

    /**
     * Guards the bar-visibility block of the tick.
     */
    private Object CURRENT_TIME_LOCK = new Object();

    /**
     * Fires every 500 ms on the Timer's own thread and posts its work to the UI thread, because it
     * changes views and reads the player.
     */
    private TimerTask currentTimeUpdate = new TimerTask() {
        @Override
        public void run() {
            ContextUtils.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A tick posted before destroy runs after the player is released.
                    if (_mediaPlayer == null) {
                        return;
                    }

                    // Recomputing both flags on each tick means a queue advance changes the banner
                    // state within half a second.
                    if (_currentMediaObject != null) {
                        if (StringUtils.isNotBlank(_currentMediaObject.getDialogMessage()) &&
                                StringUtils.isNotBlank(_currentMediaObject.getDialogCancel()) &&
                                StringUtils.isNotBlank(_currentMediaObject.getDialogConfirm()) &&
                                StringUtils.isNotBlank(_currentMediaObject.getDialogTitle()) &&
                                StringUtils.isNotBlank(_currentMediaObject.getLink())) {
                            _isAdvertisement = true;
                        } else {
                            _isAdvertisement = false;
                        }

                        if (StringUtils.isNotBlank(_currentMediaObject.getTitle())) {
                            _hasTitle = true;
                        } else {
                            _hasTitle = false;
                        }
                    } else {
                        _isAdvertisement = false;
                        _hasTitle = false;
                    }

                    if (_hasTitle) {
                        // The title bar is revealed here only while the top bar is showing, and
                        // its text is set only on that GONE-to-VISIBLE switch.
                        if (_titleBar.getVisibility() == View.GONE) {
                            if (_topNavigationBar.getVisibility() == View.VISIBLE) {
                                _titleBar.setVisibility(View.VISIBLE);
                                _titleLabel.setText(_currentMediaObject.getTitle());
                            }
                        }
                    } else {
                        if (_titleBar.getVisibility() == View.VISIBLE) {
                            _titleBar.setVisibility(View.GONE);
                            _titleLabel.setText("");
                        }
                    }

                    synchronized (CURRENT_TIME_LOCK) {
                        // During playback without the override, all three bars are hidden; when
                        // paused, stopped or overridden, they come back, with the title bar only
                        // when there is a title.
                        if (_mediaPlayer.isPlaying() && !_overrideHiddenNavigation) {
                            _titleBar.setVisibility(View.GONE);
                            _topNavigationBar.setVisibility(View.GONE);
                            _bottomNavigationBar.setVisibility(View.GONE);
                        } else {
                            if (_hasTitle) {
                                _titleBar.setVisibility(View.VISIBLE);
                            }
                            _topNavigationBar.setVisibility(View.VISIBLE);
                            _bottomNavigationBar.setVisibility(View.VISIBLE);
                        }
                    }

                    checkPlayPauseButtonImage();

                    // Whole seconds, truncated: a position of 75400 ms gives 75.
                    int currentTime = _mediaPlayer.getCurrentPosition() / 1000;
                    int durationTime = _mediaPlayer.getDuration() / 1000;

                    // Ticks whose position is more than one second past the duration leave the
                    // display untouched; for example, current 62 and duration 60 gives 61 > 60, so
                    // the tick skips.
                    if ((currentTime - 1) <= durationTime) {
                        if (_previewEnd > 0.0f) {
                            // With an end of 30, the tick at current 29 gives 30 > 30, which is
                            // false, and the tick at 30 gives 31 > 30, which stops. Playback
                            // therefore ends at the first tick whose truncated position reaches
                            // the end, and stop finishes the activity while the rest of this tick
                            // still runs.
                            if ((currentTime + 1) > _previewEnd) {
                                stop();
                            }

                            // The slider spans the window in milliseconds; start 10 and end 40
                            // give a maximum of 30000.
                            _currentTimeSlider.setMax((int) ((_previewEnd - _previewStart) * 1000.0f));
                            if (!_slidingTime) {
                                int durationTimeSeconds = (int) (_previewEnd - _previewStart);
                                // Until the seek to the window start has taken effect, the display
                                // shows 00:00 and the full window length.
                                if (currentTime < _previewStart) {
                                    _currentTimeLabel.setText("00:00");
                                    _currentTimeSlider.setProgress(0);

                                    int durationSeconds = durationTimeSeconds % 60;
                                    int durationMinutes = Math.abs(durationTimeSeconds / 60);

                                    _durationLabel.setText(String.format("%02d", durationMinutes) + ":" + String.format("%02d", durationSeconds));
                                } else {
                                    // The remaining time is the window length minus the elapsed
                                    // part of the window. With start 10, end 40 and current 25,
                                    // the remaining time is 30 − 15 = 15, shown as "00:15". The
                                    // current label gets the absolute position "00:25", and the
                                    // slider gets 15000.
                                    durationTimeSeconds = (int) (durationTimeSeconds - (currentTime - _previewStart));

                                    int seconds = currentTime % 60;
                                    int minutes = Math.abs(currentTime / 60);
                                    int durationSeconds = durationTimeSeconds % 60;
                                    int durationMinutes = Math.abs(durationTimeSeconds / 60);

                                    _currentTimeLabel.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                                    _durationLabel.setText(String.format("%02d", durationMinutes) + ":" + String.format("%02d", durationSeconds));
                                    _currentTimeSlider.setProgress((int) ((currentTime - _previewStart) * 1000.0f));
                                }
                            }
                        } else {
                            // In full mode the maximum is the duration in milliseconds, but
                            // progress moves in whole-second steps. At 75400 ms of a 200 s clip,
                            // the progress is 75000, the label reads "01:15" and the remaining
                            // time is 125 s, shown as "02:05".
                            _currentTimeSlider.setMax(_mediaPlayer.getDuration());
                            if (!_slidingTime) {
                                int durationTimeSeconds = durationTime - currentTime;

                                int seconds = currentTime % 60;
                                int minutes = Math.abs(currentTime / 60);
                                _currentTimeLabel.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                                _currentTimeSlider.setProgress(currentTime * 1000);



                                int durationSeconds = durationTimeSeconds % 60;
                                int durationMinutes = Math.abs(durationTimeSeconds / 60);
                                _durationLabel.setText(String.format("%02d", durationMinutes) + ":" + String.format("%02d", durationSeconds));
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Watches system settings so that volume changes made outside the slider, such as hardware
     * keys, move the slider. It is registered in observeAudio and unregistered in destroy, and its
     * Handler binds to the looper of the thread that constructs the controller.
     */
    private ContentObserver _audioObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            AudioManager audioManager = ContextUtils.getInstance().getAudioManager();
            if (_volumeSlider != null && audioManager != null) {
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                _volumeSlider.setProgress(volume);
            }
        }
    };

    /**
     * The bars are built before the surface view is added, so the video sits above them in child
     * order; that is why autosize and onLayout bring the bars back to the front.
     */
    public KMMediaPlayerController(Context context) {
        super(context);

        getView().setBackgroundColor(Color.BLACK);
        getView().setLayoutParams(new KMViewLayout.LayoutParams(KMViewLayout.LayoutParams.MATCH_PARENT, KMViewLayout.LayoutParams.MATCH_PARENT));

        createUi();

        initSurfaceView(context);
        initMediaPlayer();
    }

    /**
     * Keeping the screen on is tied to the surface holder, so it lasts while this surface is
     * shown.
     */
    private void initSurfaceView(Context context) {
        _surfaceView = new VideoView(context);
        _surfaceView.getHolder().addCallback(this);
        _surfaceView.getHolder().setKeepScreenOn(true);

        getView().addView(_surfaceView);
    }

    /**
     * All player callbacks are wired before any source is set; the queue is created here,
     * alongside the player.
     */
    private void initMediaPlayer() {
        _mediaPlayer = new MediaPlayer();

        _mediaPlayer.setOnPreparedListener(this);
        _mediaPlayer.setOnVideoSizeChangedListener(this);
        _mediaPlayer.setOnCompletionListener(this);
        _mediaPlayer.setOnErrorListener(this);

        _playQueue = new ArrayList<>();
    }

    /**
     * Clearing both bounds makes a plain play after a preview run full length from 0.
     */
    public void play(String location) {
        _previewStart = 0.0f;
        _previewEnd = 0.0f;
        prepareMediaPlayer(location);
    }

    /**
     * A null or empty list does nothing. One object plays directly. For [A, B, C], A becomes
     * current and B and C are appended to the existing queue rather than replacing it.
     */
    public void playQueue(List<KMMediaObject> mediaPlayerObjects) {
        if (mediaPlayerObjects != null) {
            if (mediaPlayerObjects.size() == 1) {
                _currentMediaObject = mediaPlayerObjects.get(0);

                play(_currentMediaObject.getLocation());
            } else if (mediaPlayerObjects.size() > 1) {
                String firstVideoUrl = null;
                for (int i = 0; i < mediaPlayerObjects.size(); ++i) {
                    if (i == 0) {
                        _currentMediaObject = mediaPlayerObjects.get(0);
                        firstVideoUrl = _currentMediaObject.getLocation();
                    } else {
                        _playQueue.add(mediaPlayerObjects.get(i));
                    }
                }

                play(firstVideoUrl);
            }
        }
    }

    /**
     * The bounds are stored now, but the seek to previewStart happens only after preparation, in
     * initializePlaySequence.
     */
    public void preview(String videoUrl, int previewStart, int previewEnd) {
        _previewStart = previewStart;
        _previewEnd = previewEnd;
        prepareMediaPlayer(videoUrl);
    }

    /**
     * MediaPlayer accepts a data source only in its idle state, meaning a fresh player or one
     * after reset, which onCompletion arranges. Any exception from the source or prepare call is
     * only printed, and setLoading is skipped because it follows the calls inside the try.
     */
    private void prepareMediaPlayer(String videoUrl) {
        try {
            _mediaPlayer.setDataSource(ContextUtils.getInstance().getCurrentActivityContext(), Uri.parse(videoUrl));
            _mediaPlayer.prepareAsync();

            setLoading();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shown on the current activity; the null check keeps repeated calls from stacking dialogs.
     */
    private void setLoading() {
        if (_loadingProgressDialog == null)
            _loadingProgressDialog = ProgressDialog.show(ContextUtils.getInstance().getCurrentActivityContext(), "", "Laden...");
    }

    /**
     * Requires a dialog to be showing; onError checks first, and initializePlaySequence relies on
     * setLoading having run before preparation finished.
     */
    private void removeLoading() {
        _loadingProgressDialog.dismiss();
        _loadingProgressDialog = null;
    }

    public void resume() {
        _mediaPlayer.start();
    }

    /**
     * The icon does not change here; the next tick updates it through checkPlayPauseButtonImage.
     */
    public void toggle() {
        if (_mediaPlayer.isPlaying())
            pause();
        else
            resume();
    }

    public void pause() {
        if (_mediaPlayer != null)
            _mediaPlayer.pause();
    }

    /**
     * Used by the Done button and by the preview-end check in the tick; it finishes the current
     * activity but leaves releasing the player to destroy.
     */
    public void stop() {
        if (_currentTimeTimer != null) {
            _currentTimeTimer.cancel();
            _currentTimeTimer = null;
        }
        _mediaPlayer.stop();

        ContextUtils.getInstance().getCurrentActivity().finish();
    }

    /**
     * The seek offset is the window start in milliseconds, so previewStart 12 gives seekTo(12000),
     * and 0 outside a preview. The timer is created only when none exists, so queue advances keep
     * the running one. The one shared task object can be scheduled by java.util.Timer only once.
     */
    private void initializePlaySequence() {
        _mediaPlayer.seekTo(Math.round(_previewStart *1000.0f));

        _mediaPlayer.start();
        if (_currentTimeTimer == null) {
            _currentTimeTimer = new Timer();
            _currentTimeTimer.scheduleAtFixedRate(currentTimeUpdate, 500, 500);
        }

        removeLoading();
    }

    /**
     * Called from every tick, so the icon follows the real player state within 500 ms of any
     * change.
     */
    private void checkPlayPauseButtonImage() {
        if (_mediaPlayer.isPlaying()) {
            _playPauseButton.setImageResource(R.drawable.mediaplayer_pause);
        } else {
            _playPauseButton.setImageResource(R.drawable.mediaplayer_play);
        }
    }

    /**
     * Builds every overlay view with the current activity's context. The top bar holds Done on the
     * left, the current time next to it, the duration on the right and the time slider between
     * them. The bottom bar holds a centred play/pause button with the volume slider to its left.
     * An alpha of 178 out of 255 makes the bars about 70% opaque.
     */
    public void createUi() {
        KMViewLayout.LayoutParams topNavigationBarLayoutParams = new KMViewLayout.LayoutParams(KMViewLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dipToPixels(45));
        topNavigationBarLayoutParams.setAlignTopWithParent(true);

        _topNavigationBar = new RelativeLayout(ContextUtils.getInstance().getCurrentActivityContext());
        _topNavigationBar.setLayoutParams(topNavigationBarLayoutParams);
        _topNavigationBar.setBackgroundColor(Color.parseColor("#555555"));
        _topNavigationBar.getBackground().setAlpha(178);

        getView().addView(_topNavigationBar);

        KMViewLayout.LayoutParams bottomNavigationBarLayoutParams = new KMViewLayout.LayoutParams(KMViewLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dipToPixels(45));
        bottomNavigationBarLayoutParams.setAlignBottomWithParent(true);

        _bottomNavigationBar = new RelativeLayout(ContextUtils.getInstance().getCurrentActivityContext());
        _bottomNavigationBar.setLayoutParams(bottomNavigationBarLayoutParams);
        _bottomNavigationBar.setBackgroundColor(Color.parseColor("#555555"));
        _bottomNavigationBar.getBackground().setAlpha(178);

        getView().addView(_bottomNavigationBar);

        RelativeLayout.LayoutParams doneButtonLayoutParams = new RelativeLayout.LayoutParams(KMViewLayout.LayoutParams.WRAP_CONTENT, KMViewLayout.LayoutParams.MATCH_PARENT);
        doneButtonLayoutParams.setMargins(DisplayUtils.dipToPixels(3), DisplayUtils.dipToPixels(0), 0, 0);

        _doneButton = new Button(ContextUtils.getInstance().getCurrentActivityContext());
        _doneButton.setLayoutParams(doneButtonLayoutParams);
        // Generated IDs are what the RIGHT_OF and LEFT_OF rules below refer to, so each view must
        // have its ID before a later sibling's rules use it.
        _doneButton.setId(IdentifierGenerator.generateViewId());
        _doneButton.setBackgroundColor(Color.TRANSPARENT);
        _doneButton.setTextColor(Color.WHITE);
        _doneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        _doneButton.setTypeface(null, Typeface.BOLD);
        _doneButton.setText("Done");

        _doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop();
            }
        });

        _topNavigationBar.addView(_doneButton);

        RelativeLayout.LayoutParams currentTimeLayoutParams = new RelativeLayout.LayoutParams(KMViewLayout.LayoutParams.WRAP_CONTENT, KMViewLayout.LayoutParams.MATCH_PARENT);
        currentTimeLayoutParams.addRule(RelativeLayout.RIGHT_OF, _doneButton.getId());
        currentTimeLayoutParams.setMargins(0, 0, DisplayUtils.dipToPixels(10), 0);

        _currentTimeLabel = new TextView(ContextUtils.getInstance().getCurrentActivityContext());
        _currentTimeLabel.setId(IdentifierGenerator.generateViewId());
        _currentTimeLabel.setLayoutParams(currentTimeLayoutParams);
        _currentTimeLabel.setText("00:00");
        _currentTimeLabel.setTextColor(Color.WHITE);
        _currentTimeLabel.setGravity(Gravity.CENTER_VERTICAL);

        _topNavigationBar.addView(_currentTimeLabel);

        RelativeLayout.LayoutParams durationLayoutParams = new RelativeLayout.LayoutParams(KMViewLayout.LayoutParams.WRAP_CONTENT, KMViewLayout.LayoutParams.MATCH_PARENT);
        durationLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        durationLayoutParams.setMargins(DisplayUtils.dipToPixels(10), 0, DisplayUtils.dipToPixels(10), 0);

        _durationLabel = new TextView(ContextUtils.getInstance().getCurrentActivityContext());
        _durationLabel.setId(IdentifierGenerator.generateViewId());
        _durationLabel.setLayoutParams(durationLayoutParams);
        _durationLabel.setText("00:00");
        _durationLabel.setTextColor(Color.WHITE);
        _durationLabel.setGravity(Gravity.CENTER_VERTICAL);

        _topNavigationBar.addView(_durationLabel);

        RelativeLayout.LayoutParams currentTimeSliderLayoutParams = new RelativeLayout.LayoutParams(KMViewLayout.LayoutParams.MATCH_PARENT, KMViewLayout.LayoutParams.WRAP_CONTENT);
        currentTimeSliderLayoutParams.addRule(RelativeLayout.RIGHT_OF, _currentTimeLabel.getId());
        currentTimeSliderLayoutParams.addRule(RelativeLayout.LEFT_OF, _durationLabel.getId());
        currentTimeSliderLayoutParams.setMargins(0, DisplayUtils.dipToPixels(7), 0, 0);

        _currentTimeSlider = new SeekBar(ContextUtils.getInstance().getCurrentActivityContext());
        _currentTimeSlider.setId(IdentifierGenerator.generateViewId());
        _currentTimeSlider.setLayoutParams(currentTimeSliderLayoutParams);
        // onProgressChanged also fires for the tick's own setProgress calls whenever the value
        // actually changes, so changeSlider then rewrites the labels after the tick has set them.
        _currentTimeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                startSlider(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                endSlider(seekBar);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                changeSlider(seekBar, progress);
            }
        });

        _topNavigationBar.addView(_currentTimeSlider);

        RelativeLayout.LayoutParams playPauseLayoutParams = new RelativeLayout.LayoutParams(DisplayUtils.dipToPixels(40), DisplayUtils.dipToPixels(45));
        playPauseLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        _playPauseButton = new ImageButton(ContextUtils.getInstance().getCurrentActivityContext());
        _playPauseButton.setPadding(0, 0, 0, 0);
        _playPauseButton.setId(IdentifierGenerator.generateViewId());
        _playPauseButton.setBackgroundColor(Color.TRANSPARENT);
        _playPauseButton.setAdjustViewBounds(true);
        _playPauseButton.setImageResource(R.drawable.mediaplayer_play);
        _playPauseButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        _playPauseButton.setLayoutParams(playPauseLayoutParams);

        _playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });

        // Swaps the colour filter on press and on release or cancel; returning false leaves the
        // event unconsumed, so the click listener still runs toggle.
        _playPauseButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ViewCompatibilityUtils.setColorFilter(_playPauseButton, Color.argb(0, 0, 0, 255));
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        ViewCompatibilityUtils.setColorFilter(_playPauseButton, Color.argb(255, 255, 255, 255));
                    }
                }
                return false;
            }
        });

        // Starts in the same filter state as a released button.
        ViewCompatibilityUtils.setColorFilter(_playPauseButton, Color.argb(255, 255, 255, 255));

        _bottomNavigationBar.addView(_playPauseButton);

        RelativeLayout.LayoutParams volumeSliderLayoutParams = new RelativeLayout.LayoutParams(KMViewLayout.LayoutParams.MATCH_PARENT, KMViewLayout.LayoutParams.WRAP_CONTENT);
        volumeSliderLayoutParams.addRule(RelativeLayout.LEFT_OF, _playPauseButton.getId());
        volumeSliderLayoutParams.setMargins(0, DisplayUtils.dipToPixels(7), 0, 0);

        _volumeSlider = new SeekBar(ContextUtils.getInstance().getCurrentActivityContext());
        _volumeSlider.setId(IdentifierGenerator.generateViewId());
        _volumeSlider.setLayoutParams(volumeSliderLayoutParams);

        // Must run after the volume slider exists, because observeAudio sets its range and
        // listener.
        observeAudio();

        _bottomNavigationBar.addView(_volumeSlider);

        KMViewLayout.LayoutParams titleBarLayoutParams = new KMViewLayout.LayoutParams(KMViewLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dipToPixels(40));
        // A top margin equal to the 45 dp height of the top bar places the title bar directly
        // beneath it; it starts hidden, and the tick decides when to show it.
        titleBarLayoutParams.topMargin = DisplayUtils.dipToPixels(45);

        _titleBar = new RelativeLayout(ContextUtils.getInstance().getCurrentActivityContext());
        _titleBar.setLayoutParams(titleBarLayoutParams);
        _titleBar.setBackgroundColor(Color.parseColor("#000000"));
        _titleBar.getBackground().setAlpha(178);
        _titleBar.setVisibility(View.GONE);

        getView().addView(_titleBar);

        RelativeLayout.LayoutParams titleLabelLayoutParams = new RelativeLayout.LayoutParams(KMViewLayout.LayoutParams.WRAP_CONTENT, KMViewLayout.LayoutParams.MATCH_PARENT);
        titleLabelLayoutParams.setMargins(DisplayUtils.dipToPixels(10), 0, DisplayUtils.dipToPixels(10), 0);

        _titleLabel = new TextView(ContextUtils.getInstance().getCurrentActivityContext());
        _titleLabel.setId(IdentifierGenerator.generateViewId());
        _titleLabel.setLayoutParams(titleLabelLayoutParams);
        _titleLabel.setText("");
        _titleLabel.setTextColor(Color.WHITE);
        _titleLabel.setGravity(Gravity.CENTER_VERTICAL);

        _titleBar.addView(_titleLabel);

        // A 1 dp grey line along the bottom edge of the title bar.
        RelativeLayout.LayoutParams titleBarGrayBorderLayoutParams = new RelativeLayout.LayoutParams(KMViewLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dipToPixels(1));
        titleBarGrayBorderLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        RelativeLayout titleBarGrayBorder = new RelativeLayout(ContextUtils.getInstance().getCurrentActivityContext());
        titleBarGrayBorder.setLayoutParams(titleBarGrayBorderLayoutParams);
        titleBarGrayBorder.setBackgroundColor(Color.parseColor("#555555"));
        titleBarGrayBorder.getBackground().setAlpha(178);

        _titleBar.addView(titleBarGrayBorder);
    }

    /**
     * The slider range is the STREAM_MUSIC maximum and its progress the current level. Drags set
     * the volume with flags 0, so no system volume panel is requested. The observer is registered
     * on all of Settings.System with descendants, so any setting change makes it re-read the
     * volume.
     */
    private void observeAudio() {
        AudioManager audioManager = ContextUtils.getInstance().getAudioManager();
        if (audioManager != null) {
            _volumeSlider.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            _volumeSlider.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }

        _volumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                AudioManager audioManager = ContextUtils.getInstance().getAudioManager();
                if (audioManager != null) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            }
        });

        ContextUtils.getInstance().getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, _audioObserver);
    }

    /**
     * Uses the dimensions the player currently reports for the loaded video.
     */
    public void autosize() {
        autosize(_mediaPlayer.getVideoWidth(), _mediaPlayer.getVideoHeight());
    }

    /**
     * Fits the video to the screen width, then shrinks it if it is too tall, keeping the aspect
     * ratio and centring it. On a 1920×1080 screen with a 1080×1920 video, the height becomes 3413
     * and is then clamped to 1080. The width is 1080 × 0.5626, about 607, the left margin is (1920
     * − 607) / 2 = 656 and the top margin is 0.
     */
    public void autosize(float videoWidth, float videoHeight) {
        if (_surfaceView != null) {
            int screenWidth = DisplayUtils.getDisplayWidth();

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) _surfaceView.getLayoutParams();
            lp.width  = screenWidth;
            lp.height = (int) (videoHeight / videoWidth * screenWidth);
            double scale = (double) lp.width / (double) lp.height;

            // This checks if the height of the video if larger than the screen size of the device.
            // If it's larger, it scales the video down so it still fits and the controls of the MediaPlayer keep visible.
            if (lp.height > DisplayUtils.getDisplayHeight()) {
                int diff = lp.height - DisplayUtils.getDisplayHeight();
                lp.height = lp.height - diff;
                lp.width  = (int) (lp.height * scale);
                lp.leftMargin = (DisplayUtils.getDisplayWidth() - lp.width) / 2;
            } else {
                lp.leftMargin = 0;
            }

            // Centres vertically: a 607 px video on a 1920 px screen gets 960 − 303 = 657.
            lp.topMargin  = (DisplayUtils.getDisplayHeight()/2)-(lp.height/2);

            _surfaceView.setLayoutParams(lp);

            // Reordering top bar, then title bar, then bottom bar leaves the bottom bar frontmost,
            // with all three above the surface added after them.
            if (_topNavigationBar != null)
                getView().bringChildToFront(_topNavigationBar);
            if (_titleBar != null)
                getView().bringChildToFront(_titleBar);
            if (_bottomNavigationBar != null) {
                getView().bringChildToFront(_bottomNavigationBar);
            }
        }
    }

    /**
     * Repeats the reordering on every layout pass so that the surface never covers the controls.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (_topNavigationBar != null)
            getView().bringChildToFront(_topNavigationBar);
        if (_titleBar != null)
            getView().bringChildToFront(_titleBar);
        if (_bottomNavigationBar != null) {
            getView().bringChildToFront(_bottomNavigationBar);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // This full-duration maximum holds until the first tick, which replaces it with the window
        // length in preview mode.
        _currentTimeSlider.setMax(mediaPlayer.getDuration());

        initializePlaySequence();
    }

    /**
     * A failed preparation never reaches onPrepared, so the loading dialog is removed here.
     * Returning false lets onCompletion run next, as it did without this listener.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (_loadingProgressDialog != null)
            removeLoading();

        return false;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int videoWidth, int videoHeight) {
        // Fires for each newly prepared item as well, so every queued video is resized to its own
        // dimensions.
        autosize(videoWidth, videoHeight);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Attaching the holder on both creation and change keeps the player drawing to the live
        // surface; the null check covers callbacks arriving after destroy.
        if (_mediaPlayer != null)
            _mediaPlayer.setDisplay(surfaceHolder);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (_mediaPlayer != null)
            _mediaPlayer.setDisplay(surfaceHolder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Detaches the player so it stops drawing into a surface that no longer exists.
        if (_mediaPlayer != null)
            _mediaPlayer.setDisplay(null);
    }

    /**
     * Pauses for the duration of the drag and records whether the player was running, so endSlider
     * can restore that state.
     */
    private void startSlider(SeekBar seekBar) {
        _slidingTime = true;
        _slidingTimeDuringPlay = false;
        if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
            _slidingTimeDuringPlay = true;
            pause();
        }
    }

    /**
     * Shows the time under the thumb while dragging, converting progress from milliseconds to
     * seconds. In full mode with a 200 s clip, progress 75000 shows "01:15" and "02:05". With a
     * window from 10 to 40, progress 12000 shows "00:12" and a remaining 18 s as "00:18", both
     * relative to the window.
     */
    private void changeSlider(SeekBar seekBar, int progress) {
        if (_previewEnd > 0.0f) {
            int durationTime = (int) (_previewEnd - _previewStart);

            int sliderSeconds = progress / 1000;
            int sliderDurationSeconds = durationTime - sliderSeconds;

            int seconds = sliderSeconds % 60;
            int minutes = Math.abs(sliderSeconds / 60);

            int durationSeconds = sliderDurationSeconds % 60;
            int durationMinutes = Math.abs(sliderDurationSeconds / 60);

            _currentTimeLabel.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
            _durationLabel.setText(String.format("%02d", durationMinutes) + ":" + String.format("%02d", durationSeconds));
        } else {
            int durationTime = _mediaPlayer.getDuration() / 1000;

            int sliderSeconds = progress / 1000;
            int sliderDurationSeconds = durationTime - sliderSeconds;

            int seconds = sliderSeconds % 60;
            int minutes = Math.abs(sliderSeconds / 60);

            int durationSeconds = sliderDurationSeconds % 60;
            int durationMinutes = Math.abs(sliderDurationSeconds / 60);

            _currentTimeLabel.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
            _durationLabel.setText(String.format("%02d", durationMinutes) + ":" + String.format("%02d", durationSeconds));
        }
    }

    /**
     * The slider value is treated as milliseconds from the preview start (0 outside a preview).
     * Seeking is applied only when there is no media object or it allows seeking. Otherwise the
     * drag is dropped and the next tick moves the thumb back. Either way, playback restarts only
     * if it was running when the drag began.
     */
    private void endSlider(SeekBar seekBar) {
        if (_currentMediaObject == null || _currentMediaObject.isAllowSeeking()) {
            // The slider is window-relative, so the window start is added back: progress 15000
            // with previewStart 10 seeks to 25000 ms.
            float changeToMiliSeconds = _currentTimeSlider.getProgress() + _previewStart * 1000.0f;
            _mediaPlayer.seekTo(Math.round(changeToMiliSeconds));

            if (_slidingTimeDuringPlay) {
                _mediaPlayer.start();
            }
            _slidingTime = false;
        } else {
            if (_slidingTimeDuringPlay) {
                _mediaPlayer.start();
            }
            _slidingTime = false;
        }
    }

    /**
     * Handles touches before passing them to the base controller. A touch between the title bar's
     * top and 15 px below its bottom opens the advertisement dialog and pauses. Confirm opens the
     * link through ACTION_VIEW on the main activity without resuming, and Cancel resumes. If both
     * bars are 135 px tall and the view is 1920 px, touches with y between 150 and 1770 flip the
     * navigation override.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (_titleBar.getVisibility() == View.VISIBLE) {
            if (_isAdvertisement) {
                if (motionEvent.getY() > _titleBar.getTop() && motionEvent.getY() < _titleBar.getTop() + _titleBar.getHeight() + 15) {
                    // Tap on advertisement banner.

                    _link = _currentMediaObject.getLink();

                    AlertDialog dialogBuilder = new AlertDialog.Builder(ContextUtils.getInstance().getCurrentActivityContext()).create();

                    dialogBuilder.setTitle(_currentMediaObject.getDialogTitle());
                    dialogBuilder.setMessage(_currentMediaObject.getDialogMessage());
                    dialogBuilder.setButton(AlertDialog.BUTTON_NEUTRAL, _currentMediaObject.getDialogConfirm(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(_link));
                            ContextUtils.getInstance().getMainActivityContext().startActivity(i);
                        }
                    });
                    dialogBuilder.setButton(AlertDialog.BUTTON_NEGATIVE, _currentMediaObject.getDialogCancel(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            resume();
                        }
                    });

                    dialogBuilder.show();

                    pause();
                }
            }
        }

        if (motionEvent.getY() > _topNavigationBar.getHeight() + 15 && motionEvent.getY() < getView().getHeight() - _bottomNavigationBar.getHeight() - 15) {
            _overrideHiddenNavigation = !_overrideHiddenNavigation;
        }

        return super.onTouch(view, motionEvent);
    }

    /**
     * Cancelling and purging the timer first stops new ticks from being scheduled, and nulling the
     * player makes any already-posted tick return early. Stop, reset and release then free the
     * player, the VideoView is stopped, and the volume observer is unregistered. Nothing recreates
     * the player, so this is the last call this controller can serve.
     */
    @Override
    public void destroy() {
        if (_currentTimeTimer != null) {
            _currentTimeTimer.cancel();
            _currentTimeTimer.purge();
            _currentTimeTimer = null;
        }

        if (currentTimeUpdate != null) {
            currentTimeUpdate.cancel();
            currentTimeUpdate = null;
        }

        if (_mediaPlayer != null) {
            _mediaPlayer.stop();
            _mediaPlayer.reset();
            _mediaPlayer.release();
            _mediaPlayer = null;
        }

        if (_surfaceView != null) {
            _surfaceView.stopPlayback();
            _surfaceView = null;
        }

        ContextUtils.getInstance().getApplicationContext().getContentResolver().unregisterContentObserver(_audioObserver);
    }

    /**
     * With queue [B, C], reset returns the player to idle so setDataSource accepts B, play clears
     * the preview bounds, and B is removed, leaving [C]. On an empty queue nothing happens: the
     * player stays completed, and the still-running tick shows the bars because nothing is
     * playing.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (_playQueue.size() > 0) {
            _mediaPlayer.reset();

            _currentMediaObject = _playQueue.get(0);
            play(_currentMediaObject.getLocation());

            _playQueue.remove(0);
        }
    }
}
