/*
 * Drives KMMediaPlayerActivity from the web layer with intents that carry an ACTION code plus an
 * optional location, preview bounds or a queue of media objects. A single Intent is created lazily
 * and reused for every call, so initializeMediaPlayer runs first each time to clear the per-call
 * extras. resume, advance, pause and stop do nothing until play, playQueue or preview has created
 * the intent.
 */
package com.quarofen.webcore.modules;

import android.content.Intent;

import com.quarofen.core.QuarofenGsonNamingStrategy;
import com.quarofen.core.mediaplayer.KMMediaObject;
import com.quarofen.core.mediaplayer.KMMediaPlayerActivity;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.web.bridge.WebCoreModule;
import com.quarofen.web.webview.WCWebView;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * WebCore Multimedia Popup module
 */
public class MediaPlayerModule implements WebCoreModule {

	/**
	 * Shared across calls; LOCATION and MEDIA_PLAYER_OBJECTS are not cleared by
	 * initializeMediaPlayer, so they carry over to later actions.
	 */
	private Intent _mediaPlayerIntent;

	@Override
	public boolean allowMultipleInstances() {
		return false;
	}

	public void play(final String callback, String location, final WCWebView webView) {
		initializeMediaPlayer();
		startMediaPlayerActivity(KMMediaPlayerActivity.ACTION_PLAY, location);
	}

	public void playQueue(final String callback, List<KMMediaObject> mediaPlayerObjects, final WCWebView webView) {
		initializeMediaPlayer();
		// The intent is reused, so without this a location left by an earlier play would be sent
		// along with the queue.
		_mediaPlayerIntent.removeExtra("LOCATION");
		startMediaPlayerActivity(KMMediaPlayerActivity.ACTION_PLAY, null, mediaPlayerObjects);
	}

	public void preview(final String callback, String location, int previewStart, int previewEnd, final WCWebView webView) {
		initializeMediaPlayer();
		// Set after initializeMediaPlayer, which wipes the bounds of any earlier preview.
		setPreviewStart(previewStart);
		setPreviewEnd(previewEnd);
		startMediaPlayerActivity(KMMediaPlayerActivity.ACTION_PLAY, location);
	}

	public void resume() {
		if(_mediaPlayerIntent != null) {
			initializeMediaPlayer();
			startMediaPlayerActivity(KMMediaPlayerActivity.ACTION_PLAY);
		}
	}

	public void advance() {
		if(_mediaPlayerIntent != null) {
			initializeMediaPlayer();
			startMediaPlayerActivity(KMMediaPlayerActivity.ACTION_ADVANCE);
		}
	}

	public void pause() {
		if(_mediaPlayerIntent != null) {
			initializeMediaPlayer();
			startMediaPlayerActivity(KMMediaPlayerActivity.ACTION_PAUSE);
		}
	}

	public void stop() {
		if(_mediaPlayerIntent != null) {
			initializeMediaPlayer();
			startMediaPlayerActivity(KMMediaPlayerActivity.ACTION_STOP);
		}
	}

	/**
	 * Creates the intent once from the main activity, then strips the preview bounds and action so
	 * each call starts from a known set of extras.
	 */
	private void initializeMediaPlayer() {
		if(_mediaPlayerIntent == null) {
			_mediaPlayerIntent = new Intent(ContextUtils.getInstance().getMainActivity(), KMMediaPlayerActivity.class);
		}
		_mediaPlayerIntent.removeExtra("PREVIEW_START");
		_mediaPlayerIntent.removeExtra("PREVIEW_END");
		_mediaPlayerIntent.removeExtra("ACTION");
	}

	private void setPreviewStart(int previewStart) {
		_mediaPlayerIntent.putExtra("PREVIEW_START", previewStart);
	}

	private void setPreviewEnd(int previewEnd) {
		_mediaPlayerIntent.putExtra("PREVIEW_END", previewEnd);
	}

	// Mediaplayer actions
	// 1 - Play
	// 2 - Stop
	private void startMediaPlayerActivity(int action) {
		startMediaPlayerActivity(action, null, null);
	}

	private void startMediaPlayerActivity(int action, String location, List<KMMediaObject> mediaPlayerObjects) {
		// With CLEAR_TOP, if the player activity is already in the task, the activities above it
		// are closed instead of a second copy being stacked on top.
		_mediaPlayerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		_mediaPlayerIntent.putExtra("ACTION", action);
		// A null or blank location leaves any earlier LOCATION extra in place.
		if(StringUtils.isNotBlank(location)) {
			_mediaPlayerIntent.putExtra("LOCATION", location);
		}
		if(mediaPlayerObjects != null) {
			// The queue travels as one JSON string made by the shared Gson.
			_mediaPlayerIntent.putExtra("MEDIA_PLAYER_OBJECTS", QuarofenGsonNamingStrategy.getGson().toJson(mediaPlayerObjects));
		}
		// Started from the current activity with request code 4.
		ContextUtils.getInstance().getCurrentActivity().startActivityForResult(_mediaPlayerIntent, 4);
	}

	private void startMediaPlayerActivity(int action, String location) {
		startMediaPlayerActivity(action, location, null);
	}

}
