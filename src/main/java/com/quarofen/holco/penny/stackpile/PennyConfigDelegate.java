/*
 * Supplies the stackpile framework with fixed settings and with the overlay views it shows while a
 * page loads or fails. Most getters return constants, while configuration(),
 * getDragToRefreshView(), busyLoadingView() and errorLoadingView() build their object on the first
 * call and cache it in a field, so every later call returns that same instance. Building the busy
 * view also fills the spinner animation and label fields. For that reason busyLoadingView() must
 * run before startAnimateBusyLoadingView() or stopAnimateBusyLoadingView(), which use those fields
 * directly. The loading and error views are built with the application context, and the error view
 * is sized from the display width once, when it is created.
 */
package com.quarofen.holco.penny.stackpile;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.quarofen.core.animation.FrameSequenceAnimation;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.touch.utils.DisplayUtils;
import com.quarofen.core.touch.view.KMViewLayout;
import com.quarofen.core.utils.IdentifierGenerator;
import com.quarofen.holco.penny.build.PennyBuildManager;
import com.quarofen.holco.penny.dragtorefresh.PennyDragToRefreshView;
import com.quarofen.holco.penny.utils.PennyAssetManager;
import com.quarofen.holco.pennycore.R;
import com.quarofen.stackpile.config.StackPileConfigDelegate;
import com.quarofen.stackpile.config.StackPileConfiguration;
import com.quarofen.stackpile.controller.StackPileViewController;
import com.quarofen.web.dragtorefresh.WCDragToRefreshView;
import com.quarofen.web.webview.WCWebView;

/**
 * This class represents the base config delegate for stackpile.
 */
public class PennyConfigDelegate implements StackPileConfigDelegate, OnTouchListener {

    /** The loading animation frames */
    private static final int[] LOADING_ANIMATION_FRAMES = { R.drawable.loading_1, R.drawable.loading_2, R.drawable.loading_3, R.drawable.loading_4, R.drawable.loading_5 };

    //
    // Members
    //

    /** The error loading view */
    private KMViewLayout _errorLoadingView;

    /** The busy loading view */
    private KMViewLayout _busyLoadingView;

    /** The loading animation */
    private FrameSequenceAnimation _busyLoadingSpinnerViewAnimation;

    /** The loading text view */
    private TextView _busyLoadingViewLabel;

    /** The drag to refresh view */
    private WCDragToRefreshView _dragToRefreshView;

    /** The config */
    private StackPileConfiguration _config;

    //
    // StackPileConfigDelegate Implementation
    //

    /*
     * (non-Javadoc)
     * @see
     * com.quarofen.stackpile.config.StackPileConfigDelegate#configuration()
     */
    public StackPileConfiguration configuration() {
        // The configuration is built once and cached. Later calls return the same object, so the
        // app URL is read only on the first call and later changes to it are not picked up.
        if (_config == null) {
            _config = new StackPileConfiguration();
            // All three locations use the app URL, which ends in a slash, as prefix.
            _config.setHeadingLocation(PennyBuildManager.getDefaultManager().getPennyAppUrl() + "embeds-site/navigationbar");
            _config.setFooterLocation(PennyBuildManager.getDefaultManager().getPennyAppUrl() + "embeds-site/toolbar");
            _config.setLandingLocation(PennyBuildManager.getDefaultManager().getPennyAppUrl() + "home");
            // This flag is stored on the configuration object. allowResourceLoading() below also
            // returns true, but the two are not linked, so changing one leaves the other as it is.
            _config.setAllowResources(true);
        }
        return _config;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.quarofen.stackpile.config.StackPileConfigDelegate#configureWebView
     * (com.quarofen.web.webview.WCWebView)
     */
    public void configureWebView(final WCWebView webView) {
        // use configureWebView to configure some of the default settings applied to the webview.
    }

    /*
     * (non-Javadoc)
     * @see
     * com.quarofen.stackpile.config.StackPileConfigDelegate#getNavigationType
     * ()
     */
    public StackPileNavigationType getNavigationType() {
        return StackPileNavigationType.PANORAMA;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.quarofen.stackpile.config.StackPileConfigDelegate#getNavigationAnimationType
     * ()
     */
    public StackPileNavigationAnimationType getNavigationAnimationType() {
        return StackPileNavigationAnimationType.BEFORE_LOADING;
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.quarofen.stackpile.config.StackPileConfigDelegate#stackPileViewControllerHasBeenInitialized
     * (com.quarofen.stackpile.controller.StackPileViewController)
     */
    public void stackPileViewControllerHasBeenInitialized(final StackPileViewController viewController) {
    }

    /*
     * (non-Javadoc)
     * @see
     * com.quarofen.stackpile.config.StackPileConfigDelegate#positionForTransparantStatusBar
     * ()
     */
    public float positionForTransparantStatusBar() {
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see com.quarofen.stackpile.config.StackPileConfigDelegate#topMenuTouchFrame(com.quarofen.core.touch.view.KMViewLayout)
     */
    public Rect topMenuTouchFrame(final KMViewLayout rootView) {
        return null;
    }


    /*
     * (non-Javadoc)
     * @see
     * com.quarofen.stackpile.config.StackPileConfigDelegate#getDragToRefreshView
     * ()
     */
    public WCDragToRefreshView getDragToRefreshView() {
        // The drag-to-refresh view is created lazily on the first request and the same instance is
        // handed out afterwards.
        if (_dragToRefreshView == null) {
            _dragToRefreshView = new PennyDragToRefreshView();
        }

        return _dragToRefreshView;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.quarofen.stackpile.config.StackPileConfigDelegate#busyLoadingView()
     */
    public KMViewLayout busyLoadingView() {
        // The first call builds the overlay and, as a side effect, assigns
        // _busyLoadingSpinnerViewAnimation and _busyLoadingViewLabel, which the start and stop
        // animation methods depend on.
        if (_busyLoadingView == null) {
            _busyLoadingView = createBusyLoadingView();
        }
        return _busyLoadingView;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.quarofen.stackpile.config.StackPileConfigDelegate#busyLoadingRemoveDelay
     * ()
     */
    public int busyLoadingRemoveDelay() {
        return 500;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.quarofen.stackpile.config.StackPileConfigDelegate#startAnimateBusyLoadingView
     * ()
     */
    public void startAnimateBusyLoadingView() {
        // Stopping first clears any label animation still running, so repeated start calls restart
        // both animations instead of stacking a second scale animation on the label.
        stopAnimateBusyLoadingView();

        _busyLoadingSpinnerViewAnimation.start();
        // Scales the label from full size down to 70% on both axes, pivoting on its own center
        // (0.5 relative to self), so it shrinks toward the middle rather than toward a corner.
        final Animation scaleAnimation = new ScaleAnimation(1, 0.7f, 1, 0.7f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(2500);
        // With REVERSE and INFINITE repeats, the label shrinks over 2500 ms and grows back over
        // the next 2500 ms, giving a 5000 ms pulse that keeps going until clearAnimation() is
        // called in stopAnimateBusyLoadingView().
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        _busyLoadingViewLabel.startAnimation(scaleAnimation);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.quarofen.stackpile.config.StackPileConfigDelegate#stopAnimateBusyLoadingView
     * ()
     */
    public void stopAnimateBusyLoadingView() {
        // Both fields are only set by createBusyLoadingView(), so this needs busyLoadingView() to
        // have been called at least once.
        _busyLoadingSpinnerViewAnimation.stop();
        _busyLoadingViewLabel.clearAnimation();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.quarofen.stackpile.config.StackPileConfigDelegate#errorLoadingView()
     */
    public KMViewLayout errorLoadingView() {
        // createErrorLoadingView() assigns _errorLoadingView itself instead of returning the view,
        // so the null check here relies on that side effect.
        if (_errorLoadingView == null) {
            createErrorLoadingView();
        }
        return _errorLoadingView;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.quarofen.stackpile.config.StackPileConfigDelegate#errorLoadingViewDismiss
     * ()
     */
    public StackPileErrorDismissAction errorLoadingViewDismiss() {
        return StackPileErrorDismissAction.RESET;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.quarofen.stackpile.config.StackPileConfigDelegate#errorLoadingViewDisplay
     * ()
     */
    public StackPileErrorDisplay errorLoadingViewDisplay() {
        return StackPileErrorDisplay.SCREEN;
    }


    /*
     * (non-Javadoc)
     * @see com.quarofen.stackpile.config.StackPileConfigDelegate#showContentClipped()
     */
    public boolean showContentClipped() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.quarofen.stackpile.config.StackPileConfigDelegate#allowSlideHeading()
     */
    public boolean allowSlideHeading() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.quarofen.stackpile.config.StackPileConfigDelegate#allowSlideFooter()
     */
    public boolean allowSlideFooter() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.quarofen.stackpile.config.StackPileConfigDelegate#allowResourceLoading()
     */
    public boolean allowResourceLoading() {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.quarofen.stackpile.config.StackPileConfigDelegate#menuAlwaysOpenInLandscape()
     */
    public boolean menuAlwaysOpenInLandscape() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.quarofen.stackpile.config.StackPileConfigDelegate#allowHashtagNavigation()
     */
    public boolean allowHashtagNavigation() {
        return true;
    }
    
    /*
     * (non-Javadoc)
     * @see com.quarofen.stackpile.config.StackPileConfigDelegate#isTransparent()
     */
    public boolean isTransparent() {
        return true;
    }

    /**
     * Creates the busy loading view
     * 
     * @return The created loading view
     */
    private KMViewLayout createBusyLoadingView() {
        // This one params object is passed to both the container and the background view, so both
        // are laid out to fill their parent.
        final KMViewLayout.LayoutParams containerLayoutParams = new KMViewLayout.LayoutParams(
            KMViewLayout.LayoutParams.MATCH_PARENT, KMViewLayout.LayoutParams.MATCH_PARENT);

        // Set up the container for the loading
        final KMViewLayout containerView = new KMViewLayout(ContextUtils.getInstance().getApplicationContext());
        containerView.setLayoutParams(containerLayoutParams);
        containerView.setBackgroundColor(Color.TRANSPARENT);
        // Consumes every touch while the overlay is shown, so taps during loading are not
        // delivered to the views underneath it.
        containerView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Add a background
        final KMViewLayout backgroundView = new KMViewLayout(ContextUtils.getInstance().getApplicationContext());
        backgroundView.setLayoutParams(containerLayoutParams);
        // The container itself stays transparent, and this child provides the dimming as a black
        // layer at 70% opacity.
        backgroundView.setBackgroundColor(Color.BLACK);
        backgroundView.setAlpha(0.7f);
        containerView.addView(backgroundView);

        // Add an image for the spinner (this image is animated using the FrameSequenceAnimation)
        final ImageView spinnerView = new ImageView(ContextUtils.getInstance().getApplicationContext());
        spinnerView.setAdjustViewBounds(true);
        spinnerView.setScaleType(ScaleType.FIT_CENTER);
        containerView.addView(spinnerView);
        // The animation is bound to spinnerView and the five drawables in
        // LOADING_ANIMATION_FRAMES. It is kept in a field so that startAnimateBusyLoadingView()
        // and stopAnimateBusyLoadingView() can drive it later.
        _busyLoadingSpinnerViewAnimation = new FrameSequenceAnimation(spinnerView, LOADING_ANIMATION_FRAMES, 2);
        final KMViewLayout.LayoutParams spinnerViewParams = new KMViewLayout.LayoutParams(
            KMViewLayout.LayoutParams.MATCH_PARENT, KMViewLayout.LayoutParams.MATCH_PARENT);
        // The spinner fills the container and is centered. The label below gets the same params,
        // so the two overlap, with the label added after the spinner.
        spinnerViewParams.setCenterInParent(true);
        spinnerView.setLayoutParams(spinnerViewParams);

        // Add the label to animate
        _busyLoadingViewLabel = new TextView(ContextUtils.getInstance().getApplicationContext());
        _busyLoadingViewLabel.setBackgroundColor(Color.TRANSPARENT);
        _busyLoadingViewLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        _busyLoadingViewLabel.setTextColor(Color.WHITE);
        // The label text comes from the build manager's localized strings under the key "loading".
        _busyLoadingViewLabel.setText(PennyBuildManager.getDefaultManager().getLocalizedString("loading"));
        _busyLoadingViewLabel.setGravity(Gravity.CENTER);
        containerView.addView(_busyLoadingViewLabel);

        // The font is loaded from the app's asset path and applied after the label has been added
        // to the container.
        final Typeface typefaceDialog = PennyAssetManager.getInstance().getTypeFace("HTML/fonts/comic_pro_jy-webfont.ttf");
        _busyLoadingViewLabel.setTypeface(typefaceDialog);

        final KMViewLayout.LayoutParams progressParams = new KMViewLayout.LayoutParams(
            KMViewLayout.LayoutParams.MATCH_PARENT, KMViewLayout.LayoutParams.MATCH_PARENT);
        progressParams.setCenterInParent(true);
        _busyLoadingViewLabel.setLayoutParams(progressParams);

        return containerView;
    }

    /**
     * Creates the error loading view
     */
    private void createErrorLoadingView() {
        _errorLoadingView = new KMViewLayout(ContextUtils.getInstance().getApplicationContext());

        final KMViewLayout background = new KMViewLayout(ContextUtils.getInstance().getApplicationContext());
        background.setBackgroundColor(Color.BLACK);
        background.setAlpha(0.8f);
        _errorLoadingView.addView(background);

        // The message is the display width minus a 20 dip margin. For example, if dipToPixels(20)
        // gives 60, a 1080-pixel-wide display yields a 1020-pixel-wide message, and its height
        // wraps the text.
        final KMViewLayout.LayoutParams paramsFailure = new KMViewLayout.LayoutParams(
            DisplayUtils.getDisplayWidth() - DisplayUtils.dipToPixels(20), KMViewLayout.LayoutParams.WRAP_CONTENT);
        // Places the message 100 dip below the top edge and centers it horizontally, while the
        // image further down is anchored to the bottom.
        paramsFailure.topMargin = DisplayUtils.dipToPixels(100);
        paramsFailure.setCenterInParentHorizontally(true);

        final TextView failureTextView = new TextView(ContextUtils.getInstance().getApplicationContext());
        failureTextView.setText(PennyBuildManager.getDefaultManager().getLocalizedString("sorry_an_error_has_occurred_click_to_continue_or_retry_again_later"));
        // The text and the image each get a freshly generated view id instead of a resource id.
        failureTextView.setId(IdentifierGenerator.generateViewId());
        failureTextView.setLayoutParams(paramsFailure);
        failureTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        failureTextView.setGravity(Gravity.CENTER);

        final Typeface typefaceDialog = PennyAssetManager.getInstance().getTypeFace("HTML/fonts/gothic-webfont.ttf");
        failureTextView.setTypeface(typefaceDialog);
        failureTextView.setTextColor(Color.WHITE);
        // The message and the image are set fully opaque, while the separate background child
        // behind them is black at 80% opacity.
        failureTextView.setAlpha(1);

        _errorLoadingView.addView(failureTextView);

        // The image width is the display width divided by 1.4, and its height is 0.7 of that
        // width. For example, a 1080-pixel display gives (int) 771.43 = 771 wide and (int) 539.7 =
        // 539 high, with both values truncated by the casts.
        final int width = (int) (DisplayUtils.getDisplayWidth() / 1.4);
        final int height = (int) (width * 0.7);
        final KMViewLayout.LayoutParams paramsImage = new KMViewLayout.LayoutParams(width, height);
        paramsImage.setCenterInParentHorizontally(true);
        // Bottom alignment with a 70 dip margin keeps the image above the bottom edge, leaving the
        // top area for the message.
        paramsImage.setAlignBottomWithParent(true);
        paramsImage.bottomMargin = DisplayUtils.dipToPixels(70);

        final ImageView failureImageView = new ImageView(ContextUtils.getInstance().getApplicationContext());
        failureImageView.setLayoutParams(paramsImage);
        failureImageView.setId(IdentifierGenerator.generateViewId());
        // The drawable is fetched through PennyAssetManager rather than directly from resources.
        failureImageView.setImageDrawable(PennyAssetManager.getInstance().getDrawable(R.drawable.rakker));
        failureImageView.setAlpha(1);

        _errorLoadingView.addView(failureImageView);
    }

    //
    // OnTouchListener Implementation
    //

    /*
     * (non-Javadoc)
     * @see android.view.View$OnTouchListener#onTouch(android.view.View,
     * android.view.MotionEvent)
     */
    public boolean onTouch(final View v, final MotionEvent event) {
        // Returns true for every event, so any view this delegate is attached to as a listener
        // consumes all touches. The busy overlay uses its own anonymous listener instead.
        return true;
    }
}
