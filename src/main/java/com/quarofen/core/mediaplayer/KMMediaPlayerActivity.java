/*
 * Hosts a KMMediaPlayerController and drives it from intent extras. Both the launching intent and
 * every later one pass through the overridden setIntent, which reads the action extra: stop
 * finishes the activity, and play starts one location, a preview range of it, or a queue described
 * as JSON. The controller is paused in onPause and destroyed in finish.
 */
package com.quarofen.core.mediaplayer;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.quarofen.core.QuarofenGsonNamingStrategy;
import com.quarofen.core.activity.KMActivity;

import java.lang.reflect.Type;
import java.util.List;

public class KMMediaPlayerActivity extends KMActivity {

  public final static int ACTION_UNKNOWN = 0;
  public final static int ACTION_PLAY    = 1;
  public final static int ACTION_STOP    = 2;
  /**
   * Pause shares stop's value and advance shares play's, so setIntent cannot tell them apart: an
   * intent with the pause action finishes the activity.
   */
  public final static int ACTION_PAUSE   = ACTION_STOP;
  public final static int ACTION_ADVANCE = ACTION_PLAY;


  public final static String EXTRA_LOCATION             = "LOCATION";
  public final static String EXTRA_PREVIEW_START        = "PREVIEW_START";
  public final static String EXTRA_PREVIEW_END          = "PREVIEW_END";
  public final static String EXTRA_MEDIA_PLAYER_OBJECTS = "MEDIA_PLAYER_OBJECTS";
  public final static String EXTRA_ACTION               = "ACTION";

  private KMMediaPlayerController _mediaPlayerController;

  //----------------------------------------- ACTIVITY LISTENERS ----------------------------------------------------------

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The controller must exist before the setIntent call below, which acts on the launching
    // intent the same way onNewIntent acts on later ones.
    _mediaPlayerController = new KMMediaPlayerController(this);

    setContentView(_mediaPlayerController.getView());

    //Handle the video intent:
    setIntent(getIntent());
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    _mediaPlayerController.autosize();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    setIntent(intent);
  }

  @Override
  protected void onPause() {
    super.onPause();

    if (_mediaPlayerController != null) {
      _mediaPlayerController.pause();
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();

    finish();
  }

  //------------------------------------------- PUBLIC METHODS ------------------------------------------------------------

  @Override
  public void finish() {
    // Destroys the controller on every path that finishes the activity, including a stop intent
    // handled in setIntent.
    _mediaPlayerController.destroy();

    super.finish();
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);

    if (newIntent.getIntExtra(EXTRA_ACTION, KMMediaPlayerActivity.ACTION_UNKNOWN) == KMMediaPlayerActivity.ACTION_STOP) {
      finish();
    } else if (newIntent.getIntExtra(EXTRA_ACTION, KMMediaPlayerActivity.ACTION_UNKNOWN) == KMMediaPlayerActivity.ACTION_PLAY) {
      if (newIntent.hasExtra(EXTRA_LOCATION) == true) {
        int previewStart = 0;
        int previewEnd = 0;

        // The range is used only when both extras are present; with just one, both stay 0 and the
        // whole location plays. For example, start 5000 and end 0 also plays in full, since the
        // branch below checks only previewEnd.
        if (newIntent.hasExtra(EXTRA_PREVIEW_START) == true && newIntent.hasExtra(EXTRA_PREVIEW_END) == true) {
          previewStart = newIntent.getIntExtra(EXTRA_PREVIEW_START, 0);
          previewEnd = newIntent.getIntExtra(EXTRA_PREVIEW_END, 0);
        }

        String location = newIntent.getStringExtra(EXTRA_LOCATION);

        if (previewEnd == 0) {
          _mediaPlayerController.play(location);
        } else {
          _mediaPlayerController.preview(location, previewStart, previewEnd);
        }
      } else if (newIntent.hasExtra(EXTRA_MEDIA_PLAYER_OBJECTS) == true) {
        Type listType = new TypeToken<List<KMMediaObject>>() {}.getType();
        // Uses the naming-strategy Gson so JSON keys map onto KMMediaObject fields, and the
        // TypeToken keeps the list's element type that erasure would otherwise lose.
        List<KMMediaObject> mediaPlayerObjects = QuarofenGsonNamingStrategy.getGson().fromJson(newIntent.getStringExtra(EXTRA_MEDIA_PLAYER_OBJECTS), listType);

        _mediaPlayerController.playQueue(mediaPlayerObjects);
      }
    }
  }

}
