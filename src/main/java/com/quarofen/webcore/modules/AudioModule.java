/*
 * Plays short bundled sounds and the system key-click effect for the web page. playAudioFile maps
 * a file name to a raw resource, loads it into a SoundPool that is created lazily and kept in
 * _shortAudioPlayer, and plays it once loading completes. Every failure is only logged, and
 * nothing is reported back.
 */
package com.quarofen.webcore.modules;

import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.web.bridge.WebCoreModule;

public class AudioModule implements WebCoreModule {

	private SoundPool _shortAudioPlayer;
	
	public void playAudioFile(String location) {
		try {
			// One pool plays every sound, up to 4 at once
			if (_shortAudioPlayer == null) {
				_shortAudioPlayer = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
			}
			// Stripping .wav and .mp3 makes "beep.wav" look up the raw resource beep in the app's
			// package. getIdentifier gives 0 when no resource matches.
			int soundResourceId = ContextUtils.getInstance().getApplicationContext().getResources().getIdentifier(location.replace(".wav", "").replace(".mp3", ""), "raw", ContextUtils.getInstance().getApplicationContext().getPackageName());
			// load() returns before the sound is ready: it plays once the pool reports it loaded
			_shortAudioPlayer.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int soundId, int status) {
					soundPool.play(soundId, 0.99f, 0.99f, 0, 0, 1);
				}
			});
			_shortAudioPlayer.load(ContextUtils.getInstance().getApplicationContext(), soundResourceId, 1);
			
		} catch (Exception exception) {
			Log.e("AudioModule", "Unable to play audio file.", exception);
		}
	}
	
	public void playInputClick() {
		try {
			ContextUtils.getInstance().getAudioManager().playSoundEffect(AudioManager.FX_KEY_CLICK);
			
		} catch (Exception exception) {
			Log.e("AudioModule", "Unable to play input click sound.", exception);
		}
	}
	
	@Override
	public boolean allowMultipleInstances() {
		return false;
	}

}
