/*
 * Runs the main screen: a stack-pile view controller drawn over a replaceable app background, with
 * a splash shown during the controller's setup and a one-time push-notification opt-in. onCreate
 * enables the gateway and metrics services, inflates the layout, installs the background and
 * starts its hourly refresh. It then builds the controller with the config and event delegates and
 * this activity as setup delegate, and either asks for notification consent or acts on the stored
 * answer. A refresh fetches background metadata, skips unchanged data through a JSON file cache,
 * then downloads the full image and its blurred version into PennyUtility. A
 * PENNYAPP_BACKGROUND_SWITCH notification redraws the root drawable, and finish and onDestroy stop
 * the timer.
 */
package com.quarofen.holco.penny.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quarofen.core.CompletionHandler;
import com.quarofen.core.QuarofenGsonNamingStrategy;
import com.quarofen.core.activity.KMActivity;
import com.quarofen.core.application.KMApplication;
import com.quarofen.core.notification.SimpleNotificationCenter;
import com.quarofen.core.request.WCURLRequest;
import com.quarofen.core.request.WCURLResponse;
import com.quarofen.core.touch.utils.BitmapUtils;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.touch.utils.DisplayUtils;
import com.quarofen.core.touch.utils.SharedPreferencesUtility;
import com.quarofen.core.touch.utils.ViewCompatibilityUtils;
import com.quarofen.core.touch.view.KMViewLayout;
import com.quarofen.core.utils.DateUtils;
import com.quarofen.core.utils.FileCacheUtils;
import com.quarofen.holco.penny.PennyBuilderSettings;
import com.quarofen.holco.penny.build.PennyBuildManager;
import com.quarofen.holco.penny.gcm.GcmRegistrationHandler;
import com.quarofen.holco.penny.service.model.Background;
import com.quarofen.holco.penny.stackpile.PennyConfigDelegate;
import com.quarofen.holco.penny.stackpile.PennyEventDelegate;
import com.quarofen.holco.penny.utils.PennyBackground;
import com.quarofen.holco.penny.utils.PennyUtility;
import com.quarofen.holco.pennycore.R;
import com.quarofen.pushnotifications.PushNotificationManager;
import com.quarofen.services.application.KMServiceApplication;
import com.quarofen.stackpile.controller.StackPileViewController;
import com.quarofen.stackpile.controller.StackPileViewControllerDelegate;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

/**
 * As the controller's setup delegate, the start of setup attaches the splash container, and either
 * finish or error detaches it again.
 */
public class PennyBaseActivity extends KMActivity implements StackPileViewControllerDelegate {
	/**
	 * Same key as PennyBuilderSettings: whether it is present decides if the opt-in dialog is
	 * shown, and its boolean value is the user's answer.
	 */
	public static final String RECEIVE_NOTIFICATION_SETTINGS_FLAG = PennyBuilderSettings.RECEIVE_NOTIFICATION_SETTINGS;
	private StackPileViewController _stackPileViewController;
	private KMViewLayout _rootLayout;
	private KMViewLayout _stackPileLayout;
	/**
	 * Built lazily on first use and kept, so later setups reattach the same splash view instead of
	 * rebuilding its bitmaps.
	 */
	private KMViewLayout _defaultContainer;
	private PennyConfigDelegate _stackPileConfigDelegate;
	private PennyEventDelegate _stackPileEventDelegate;
	private GcmRegistrationHandler _gcmRegistrationHandler;
	/**
	 * The root layout's drawable; switch notifications call update on this one instance rather
	 * than replacing it.
	 */
	private PennyBackground _applicationBackground;
	/**
	 * At most one timer is pending: getLatestBackground cancels the previous one before scheduling
	 * the next.
	 */
	private Timer _checkForBackgroundTimer;
	private TimerTask _checkForBackgroundTimerTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((KMServiceApplication) KMApplication.getCurrent()).enableGateway();
		((KMServiceApplication) KMApplication.getCurrent()).enableMetrics();

		this.setHardwareAccelerated(true);
		this.setContentView(R.layout.activity_penny);

		_rootLayout = (KMViewLayout) findViewById(R.id.rootLayout);
		_stackPileLayout = (KMViewLayout) findViewById(R.id.stackPileLayout);

		// Must follow the findViewById calls, because initializeBackground sets its drawable on
		// _rootLayout.
		this.initializeBackground();

		_stackPileConfigDelegate = new PennyConfigDelegate();
		_stackPileEventDelegate = new PennyEventDelegate();
		// Passing this as the third argument routes the controller's setup start, error and finish
		// callbacks back to this activity.
		_stackPileViewController = new StackPileViewController(_stackPileConfigDelegate, _stackPileEventDelegate, this);

		_stackPileLayout.addView(_stackPileViewController.getView());

		// Until a dialog button stores an answer, every onCreate asks again; once stored, only a
		// true value leads to push registration.
		if (this.hasLikeToReceiveNotificationsFlag() == false) {
			this.showPushNotificationDialog();
		} else {
			this.verifyNotificationRegistration();
		}
	}

	private void createDefaultContainer() {
		if (_defaultContainer == null) {
			_defaultContainer = new KMViewLayout(ContextUtils.getInstance().getApplicationContext());
			// The splash covers the full display size in pixels.
			_defaultContainer.setLayoutParams(new ViewGroup.LayoutParams(DisplayUtils.getDisplayWidth(), DisplayUtils.getDisplayHeight()));

			// API 16 and later take the compatibility setter, and older versions take the
			// deprecated setBackgroundDrawable; the splash gets its own PennyBackground separate
			// from the root's.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				ViewCompatibilityUtils.setBackground(_defaultContainer,new PennyBackground());
			} else {
				_defaultContainer.setBackgroundDrawable(new PennyBackground());
			}

			ImageView logoImageView = new ImageView(ContextUtils.getInstance().getApplicationContext());
			logoImageView.setImageBitmap(BitmapUtils.getScreenWideBitmapFromResources(this.getResources(), R.drawable.loading_logo));
			logoImageView.setScaleType(ImageView.ScaleType.FIT_START);
			_defaultContainer.addView(logoImageView);

			// The logo is 60dp narrower than the display and centred, leaving 30dp each side; if
			// dipToPixels(60) gives 180 on a 1080 px wide screen, the logo is 900 px wide.
			KMViewLayout.LayoutParams logoImageViewParams = new KMViewLayout.LayoutParams(DisplayUtils.getDisplayWidth() - DisplayUtils.dipToPixels(60), KMViewLayout.LayoutParams.MATCH_PARENT);
			logoImageViewParams.setAlignTopWithParent(true);
			logoImageViewParams.setCenterInParentHorizontally(true);
			logoImageViewParams.topMargin = DisplayUtils.dipToPixels(20);
			logoImageView.setLayoutParams(logoImageViewParams);

			ImageView bottomImageView = new ImageView(ContextUtils.getInstance().getApplicationContext());
			bottomImageView.setImageBitmap(BitmapUtils.getScreenWideBitmapFromResources(this.getResources(), R.drawable.loading_bottom));
			bottomImageView.setScaleType(ImageView.ScaleType.FIT_END);
			_defaultContainer.addView(bottomImageView);

			KMViewLayout.LayoutParams bottomImageViewParams = new KMViewLayout.LayoutParams(KMViewLayout.LayoutParams.MATCH_PARENT, KMViewLayout.LayoutParams.MATCH_PARENT);
			bottomImageViewParams.setAlignBottomWithParent(true);
			bottomImageView.setLayoutParams(bottomImageViewParams);

			// The tiles image is added after the bottom image and lifted 75dp off the bottom edge,
			// so the bottom strip stays visible beneath it.
			ImageView tilesImageView = new ImageView(ContextUtils.getInstance().getApplicationContext());
			tilesImageView.setImageBitmap(BitmapUtils.getScreenWideBitmapFromResources(this.getResources(),R.drawable.loading_tiles));
			tilesImageView.setScaleType(ImageView.ScaleType.FIT_END);
			_defaultContainer.addView(tilesImageView);

			KMViewLayout.LayoutParams tilesImageViewParams = new KMViewLayout.LayoutParams(KMViewLayout.LayoutParams.MATCH_PARENT, KMViewLayout.LayoutParams.MATCH_PARENT);
			tilesImageViewParams.setAlignBottomWithParent(true);
			tilesImageViewParams.bottomMargin = DisplayUtils.dipToPixels(75);
			tilesImageView.setLayoutParams(tilesImageViewParams);
		}

		// Construction happens once, but the splash is added into the layout's defaultContainer
		// slot on every call.
		KMViewLayout viewContainer = (KMViewLayout) this.findViewById(R.id.defaultContainer);
		viewContainer.addView(_defaultContainer);
	}

	/**
	 * Waits 200 ms on a worker thread, then removes the splash on the UI thread, since Android
	 * allows view changes only there; an interrupted sleep is logged and removal still goes ahead.
	 */
	private void removeDefaultContainer() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				ContextUtils.getInstance().runOnUiThread(new Runnable() {
					public void run() {
						KMViewLayout viewContainer = (KMViewLayout) findViewById(R.id.defaultContainer);
						viewContainer.removeView(_defaultContainer);
					}
				});
			}
		});

		thread.start();

	}

	@Override
	public void stackPileStartSetup() {
		this.createDefaultContainer();
	}

	/**
	 * Error and finish both remove the splash, so it does not outlive setup on either path.
	 */
	@Override
	public void stackPileErrorSetup() {
		this.removeDefaultContainer();
	}

	@Override
	public void stackPileFinishSetup() {
		this.removeDefaultContainer();
	}

	/**
	 * Reschedules itself: each call replaces the timer with a one-shot task that calls this method
	 * again an hour later, then decides whether a fetch is due.
	 */
	private void getLatestBackground() {
		// The task reads the activity through a weak reference; finish and onDestroy cancel the
		// timer, which ends the chain.
		final WeakReference<PennyBaseActivity> weakSelf = this.getWeakReference();

		if (_checkForBackgroundTimer != null) {
			_checkForBackgroundTimer.cancel();
			_checkForBackgroundTimer = null;
		}

		_checkForBackgroundTimer = new Timer();
		_checkForBackgroundTimerTask = new TimerTask() {
			@Override
			public void run() {
				if (weakSelf.get() != null) {
					weakSelf.get().getLatestBackground();
				}
			}
		};
		// 3,600,000 ms is 60 × 60 × 1000, one hour.
		_checkForBackgroundTimer.schedule(_checkForBackgroundTimerTask, 3600000);

		boolean checkForBackground = true;
		long latestBackgroundCheckInMillis = SharedPreferencesUtility.getLong("LATEST_BACKGROUND_CHECK");

		// A stored value of 0 or less counts as never checked, so checkForBackground stays true
		// and the fetch runs.
		if (latestBackgroundCheckInMillis > 0L) {
			Calendar latestBackgroundCheck = Calendar.getInstance();
			latestBackgroundCheck.setTimeInMillis(latestBackgroundCheckInMillis);

			if (latestBackgroundCheck != null) {
				// A check stored within the 60 * 60 * 1 interval leaves checkForBackground false,
				// so relaunching soon after a fetch does not refetch.
				checkForBackground = DateUtils.differenceWithCurrentDateMoreThanTimeInterval(latestBackgroundCheck, 60 * 60 * 1);
			}
		}

		if (checkForBackground == true) {
			PennyUtility.getLatestBackground(new CompletionHandler<Background>() {
				@Override
				public void onCompletion(Background background, Exception e) {
					// The timestamp is saved on every completion, failures included, so a failed
					// fetch also waits out the full interval before the next try.
					SharedPreferencesUtility.saveLong("LATEST_BACKGROUND_CHECK", Calendar.getInstance().getTimeInMillis());

					if (e != null) {
						e.printStackTrace();
					} else {
						// A null background without an error falls back to the default background
						// and touches neither the cache nor the network.
						if (background == null) {
							PennyUtility.getDefaultUtility().switchToDefaultBackground();
						} else {
							// The serialized metadata is compared with the cached copy; an
							// identical string returns early and skips both image downloads.
							String backgroundJson = QuarofenGsonNamingStrategy.getGson().toJson(background);

							try {
								if (FileCacheUtils.cacheFileExists("PENNY_BACKGROUND_CACHE") == true) {
									String cacheString = FileCacheUtils.getCache("PENNY_BACKGROUND_CACHE");

									if (StringUtils.equals(backgroundJson, cacheString) == true) {
										return;
									}
								}

								// The stale cache file is replaced before downloading; an
								// IOException here is only logged, and the download still
								// proceeds.
								FileCacheUtils.deleteCacheFile("PENNY_BACKGROUND_CACHE");
								FileCacheUtils.writeToCacheFile("PENNY_BACKGROUND_CACHE", backgroundJson);
							} catch (IOException ioException) {
								ioException.printStackTrace();
							}

							// false selects the non-blurred image URL, and the uid is stored on
							// the request so the callback can build the blurred URL for the same
							// background.
							WCURLRequest backgroundRequest = new WCURLRequest(KMApplication.getCurrent().getHttpClientManager(), PennyUtility.getBackgroundImageUrl(background.getUid(), false));
							backgroundRequest.setReadResponseBytes(false);
							backgroundRequest.setObject("uid", background.getUid());
							backgroundRequest.performAsyncRequest(receiveBackground);
						}
					}
				}
			});
		}
	}

	/**
	 * Handles the full-size image download; the response exception is not checked, and a failed
	 * decode is caught and logged.
	 */
	private WCURLRequest.WCURLRequestCallback receiveBackground = new WCURLRequest.WCURLRequestCallback() {
		@Override
		public void response(WCURLRequest wcurlRequest, WCURLResponse wcurlResponse, byte[] bytes, Exception e) {
			try {
				// RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4, so a 1080 × 1920 image
				// takes 4,147,200 bytes rather than 8,294,400.
				Bitmap background = BitmapUtils.convertToBitmap(bytes, Bitmap.Config.RGB_565);

				if (background != null) {
					PennyUtility.getDefaultUtility().updateBackground(background);

					// The staged background is committed once its blurred version arrives.
					WCURLRequest blurRequest = new WCURLRequest(KMApplication.getCurrent().getHttpClientManager(), PennyUtility.getBackgroundImageUrl(wcurlRequest.getObject("uid", String.class), true));
					blurRequest.performAsyncRequest(receiveBlurBackground);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	private WCURLRequest.WCURLRequestCallback receiveBlurBackground = new WCURLRequest.WCURLRequestCallback() {
		@Override
		public void response(WCURLRequest wcurlRequest, WCURLResponse wcurlResponse, byte[] bytes, Exception e) {
			try {
				Bitmap blur = BitmapUtils.convertToBitmap(bytes, Bitmap.Config.RGB_565);

				// Only a successfully decoded blur is passed on.
				if (blur != null) {
					PennyUtility.getDefaultUtility().updateBlurBackground(blur);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Posted to the UI thread because the drawable belongs to the live view hierarchy.
	 */
	private void switchBackground() {
		ContextUtils.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_applicationBackground.update();
			}
		});
	}

	private void initializeBackground() {
		_applicationBackground = new PennyBackground();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			ViewCompatibilityUtils.setBackground(_rootLayout, _applicationBackground);
		} else {
			_rootLayout.setBackgroundDrawable(_applicationBackground);
		}

		final WeakReference<PennyBaseActivity> weakSelf = this.getWeakReference();
		// The handler holds the activity only weakly, so the notification center does not keep it
		// alive; finish clears the center.
		SimpleNotificationCenter.getInstance().register(new CompletionHandler<String>() {
			@Override
			public void onCompletion(String s, Exception e) {
				if (weakSelf.get() != null) {
					weakSelf.get().switchBackground();
				}
			}
		}, "PENNYAPP_BACKGROUND_SWITCH");

		// Starts both the first fetch and the hourly chain.
		this.getLatestBackground();
	}

	/**
	 * The dialog is built on the current activity context from ContextUtils; yes is the neutral
	 * button and no the negative one.
	 */
	private void showPushNotificationDialog() {
		AlertDialog notificationDialog = new AlertDialog.Builder(ContextUtils.getInstance().getCurrentActivityContext()).create();
		notificationDialog.setTitle(PennyBuildManager.getDefaultManager().getLocalizedString("notifications"));
		notificationDialog.setMessage(PennyBuildManager.getDefaultManager().getLocalizedString("do_you_want_to_receive_notifications"));
		notificationDialog.setButton(DialogInterface.BUTTON_NEUTRAL, PennyBuildManager.getDefaultManager().getLocalizedString("yes"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				PennyBaseActivity.this.setLikeToReceiveNotificationsFlag(true);
				PennyBaseActivity.this.verifyNotificationRegistration();
			}
		});
		// Storing false marks the question as answered, so the dialog is not shown again and no
		// registration happens.
		notificationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, PennyBuildManager.getDefaultManager().getLocalizedString("no"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				PennyBaseActivity.this.setLikeToReceiveNotificationsFlag(false);
			}
		});
		notificationDialog.show();
	}

	/**
	 * Checks only whether the key exists, whatever its value.
	 */
	private boolean hasLikeToReceiveNotificationsFlag() {
		return SharedPreferencesUtility.hasPreference(RECEIVE_NOTIFICATION_SETTINGS_FLAG);
	}

	private boolean getLikeToReceiveNotificationsFlag() {
		return SharedPreferencesUtility.getBoolean(RECEIVE_NOTIFICATION_SETTINGS_FLAG);
	}

	private void setLikeToReceiveNotificationsFlag(boolean likeToReceiveNotifications) {
		SharedPreferencesUtility.saveBoolean(RECEIVE_NOTIFICATION_SETTINGS_FLAG, likeToReceiveNotifications);
	}

	/**
	 * Registers only when the user opted in and Play Services is confirmed; otherwise nothing
	 * happens, and the next onCreate checks again.
	 */
	private void verifyNotificationRegistration() {
		if (this.getLikeToReceiveNotificationsFlag() == true) {
			if (PushNotificationManager.confirmPlayServices() == true) {
				_gcmRegistrationHandler = new GcmRegistrationHandler();
				PushNotificationManager.getDefaultManager().setRegistrationHandler(_gcmRegistrationHandler);
				PushNotificationManager.getDefaultManager().register();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (ContextUtils.getInstance().checkOnActivityResultInterceptor(requestCode, resultCode, data)) {
			return;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// An interceptor returning true consumes the resume, and autosize is skipped.
		if (ContextUtils.getInstance().checkOnResumeInterceptor()) {
			return;
		}

		if (_stackPileViewController != null) {
			// After onDestroy the controller is null, so this resize is skipped.
			_stackPileViewController.autosize();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (ContextUtils.getInstance().checkOnPauseInterceptor()) {
			return;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (ContextUtils.getInstance().checkOnStopInterceptor()) {
			return;
		}
	}

	@Override
	public void onBackPressed() {
		// An interceptor returning true consumes the back press; otherwise the default back
		// behaviour runs.
		if (ContextUtils.getInstance().checkOnBackButtonInterceptor()) {
			return;
		}

		super.onBackPressed();
	}

	@Override
	public void finish() {
		// Cancelling both the task and the timer stops the pending hourly call and ends the
		// timer's thread.
		if (_checkForBackgroundTimerTask != null) {
			_checkForBackgroundTimerTask.cancel();
		}
		_checkForBackgroundTimerTask = null;

		if (_checkForBackgroundTimer != null) {
			_checkForBackgroundTimer.cancel();
		}
		_checkForBackgroundTimer = null;

		// Clearing the center drops the background-switch handler registered in
		// initializeBackground.
		SimpleNotificationCenter.getInstance().clear();

		super.finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Destroying and nulling the controller also makes onResume's null check skip autosize
		// afterwards.
		if (_stackPileViewController != null) {
			_stackPileViewController.destroy();
			_stackPileViewController = null;
		}

		_rootLayout.removeAllViews();
		_stackPileLayout.removeAllViews();
		_rootLayout = null;
		_stackPileLayout = null;
		_stackPileConfigDelegate = null;
		_stackPileEventDelegate = null;
		receiveBackground = null;
		receiveBlurBackground = null;

		// A destroy without finish, such as a recreation, ends the hourly chain too; the new
		// activity's onCreate starts its own.
		if (_checkForBackgroundTimer != null) {
			_checkForBackgroundTimer.cancel();
			_checkForBackgroundTimer = null;
		}
	}
}
