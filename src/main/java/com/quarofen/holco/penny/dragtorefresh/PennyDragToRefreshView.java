/*
 * A 60 dp header bar that sits under the heading of a web view and drives pull-to-refresh from
 * that web view's touch callbacks. As the web view's top margin is pulled down, the bar fades in
 * proportionally and switches its localized label between the drag and release texts. Releasing
 * far enough pins the web view below the bar, shows a spinning loader and starts an async refresh,
 * and a finished or cancelled refresh resets the bar to hidden. Touch handling is skipped while
 * the web view is already loading, and all label and spinner changes are posted to the UI thread.
 */
package com.quarofen.holco.penny.dragtorefresh;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarofen.core.request.WCURLRequest;
import com.quarofen.core.request.WCURLResponse;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.touch.utils.DisplayUtils;
import com.quarofen.core.touch.view.KMViewLayout;
import com.quarofen.holco.penny.build.PennyBuildManager;
import com.quarofen.holco.penny.utils.PennyAssetManager;
import com.quarofen.holco.pennycore.R;
import com.quarofen.stackpile.StackPileManager;
import com.quarofen.web.dragtorefresh.WCDragToRefreshView;
import com.quarofen.web.webview.WCWebView;

public class PennyDragToRefreshView extends WCDragToRefreshView
{
    /**
     * Loader image, hidden until startAnimation and hidden again by stopAnimation.
     */
    private ImageView _spinnerView;
    /**
     * Rotates the spinner, created once in the constructor and reused by every refresh.
     */
    private ObjectAnimator _spinnerViewAnimator;

    private TextView _actionLabel;

    /**
     * Stacks three children in order: a fade image stretched over the whole bar, a centered white
     * label, and the hidden spinner on top.
     */
    public PennyDragToRefreshView()
    {
        super(ContextUtils.getInstance().getCurrentActivityContext());
        setLayoutParams(new KMViewLayout.LayoutParams(KMViewLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dipToPixels(60)));


        Typeface comicPro = PennyAssetManager.getInstance().getTypeFace("HTML/fonts/comic_pro_jy-webfont.ttf");

        ImageView backgroundView = new ImageView(ContextUtils.getInstance().getCurrentActivityContext());
        KMViewLayout.LayoutParams layerParams = new KMViewLayout.LayoutParams(KMViewLayout.LayoutParams.MATCH_PARENT, KMViewLayout.LayoutParams.MATCH_PARENT);
        backgroundView.setLayoutParams(layerParams);
        backgroundView.setImageDrawable(PennyAssetManager.getInstance().getDrawable(R.drawable.zwarte_fade));
        backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(backgroundView);


        _actionLabel = new TextView(ContextUtils.getInstance().getCurrentActivityContext());
        _actionLabel.setTypeface(comicPro);
        _actionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        _actionLabel.setBackgroundColor(Color.TRANSPARENT);
        _actionLabel.setText(PennyBuildManager.getDefaultManager().getLocalizedString("drag_to_refresh"));
        _actionLabel.setTextColor(Color.WHITE);
        _actionLabel.setGravity(Gravity.CENTER);

        addView(_actionLabel);

        KMViewLayout.LayoutParams iconLayerParams = new KMViewLayout.LayoutParams(DisplayUtils.dipToPixels(25), KMViewLayout.LayoutParams.MATCH_PARENT);
        // Places the spinner 72 dp left of the screen center; if the display is 1080 px wide and
        // 72 dp is 216 px, its left edge is 324 px.
        iconLayerParams.leftMargin = (DisplayUtils.getDisplayWidth()/2) - DisplayUtils.dipToPixels(72);

        _spinnerView = new ImageView(ContextUtils.getInstance().getApplicationContext());
        _spinnerView.setLayoutParams(iconLayerParams);
        _spinnerView.setImageDrawable(PennyAssetManager.getInstance().getDrawable(R.drawable.loader));
        _spinnerView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        _spinnerView.setVisibility(View.GONE);
        addView(_spinnerView);

        // One full turn every 2000 ms, repeated without end; the linear interpolator keeps the
        // speed even so repeats show no pause.
        this._spinnerViewAnimator = ObjectAnimator.ofFloat(_spinnerView,"rotation", 360).setDuration(2000);
        this._spinnerViewAnimator.setRepeatMode(ObjectAnimator.INFINITE);
        this._spinnerViewAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        this._spinnerViewAnimator.setInterpolator(new LinearInterpolator());

        // Starts fully transparent so nothing shows until a drag reaches it.
        this.setCustomAlpha(0.0f);
    }

    @Override
    public void showAction()
    {
        // Posted to the UI thread so the refresh callbacks may call it from any thread.
        ContextUtils.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                _actionLabel.setPadding(10, 0, 0, 0);
                _actionLabel.setText(PennyBuildManager.getDefaultManager().getLocalizedString("drag_to_refresh"));
            }
        });


    }

    @Override
    public void showRelease()
    {
        ContextUtils.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                _actionLabel.setPadding(10, 0, 0, 0);
                _actionLabel.setText(PennyBuildManager.getDefaultManager().getLocalizedString("release_to_refresh"));
            }
        });
    }

    @Override
    public void showLoading() {
        ContextUtils.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Wider left padding than the drag and release states use (35 instead of 10).
                _actionLabel.setPadding(35, 0, 0, 0);
                _actionLabel.setText(PennyBuildManager.getDefaultManager().getLocalizedString("refreshing"));
            }
        });
    }

    @Override
    public void startAnimation() {
        ContextUtils.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                _spinnerView.setVisibility(View.VISIBLE);
                _spinnerViewAnimator.start();
            }
        });
    }

    @Override
    public void stopAnimation() {
        ContextUtils.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                _spinnerView.setVisibility(View.GONE);
                _spinnerViewAnimator.cancel();
            }
        });
    }

    @Override
    public void setDate() {

    }

    /**
     * Re-anchors the bar just below the heading height and hides it at the start of every touch,
     * unless a load is running.
     */
    @Override
    public void touchesBegan(WCWebView webView, MotionEvent event) {

        if (!webView.isAsyncLoading() && !webView.isAsyncDataLoading()) {
            KMViewLayout.LayoutParams currentLayoutParms = (KMViewLayout.LayoutParams)this.getLayoutParams();
            currentLayoutParms.topMargin = StackPileManager.getDefaultManager().getHeadingHeight();
            this.setLayoutParams(currentLayoutParms);
            this.setCustomAlpha(0.0f);
        }
    }

    @Override
    public void touchesMoved(WCWebView webView, MotionEvent event) {
        if (!webView.isAsyncLoading() && !webView.isAsyncDataLoading()) {
            KMViewLayout.LayoutParams webViewLayoutParms = (KMViewLayout.LayoutParams)webView.getLayoutParams();
            KMViewLayout.LayoutParams currentLayoutParms = (KMViewLayout.LayoutParams)this.getLayoutParams();
            currentLayoutParms.topMargin = StackPileManager.getDefaultManager().getHeadingHeight();
            this.setLayoutParams(currentLayoutParms);



            // The release state needs the bar height plus 40 dp; if the bar is 180 px and 40 dp is
            // 120 px, a margin of 300 px shows the release text at full opacity, while 150 px
            // gives alpha 0.5 with the drag text.
            if (webViewLayoutParms.topMargin >= (currentLayoutParms.height + DisplayUtils.dipToPixels(40)) ) {
                this.setCustomAlpha(1.0f);
                this.showRelease();
            } else if (webViewLayoutParms.topMargin > 0) {
                this.setCustomAlpha(((float)webViewLayoutParms.topMargin)/((float)(currentLayoutParms.height + DisplayUtils.dipToPixels(40))));
                this.showAction();
            } else {
                // A margin of zero or less keeps the bar hidden.
                this.setCustomAlpha(0.0f);
                this.showAction();
            }
        }
    }

    @Override
    public void touchesEnded(WCWebView webView, MotionEvent event) {
        if (!webView.isAsyncLoading() && !webView.isAsyncDataLoading()) {
            KMViewLayout.LayoutParams webViewLayoutParms = (KMViewLayout.LayoutParams)webView.getLayoutParams();
            KMViewLayout.LayoutParams currentLayoutParms = (KMViewLayout.LayoutParams)this.getLayoutParams();

            // Refreshing needs only the bar height, without the extra 40 dp used for the release
            // label.
            if ( webViewLayoutParms.topMargin >= currentLayoutParms.height) {
                // Snaps the web view to just below the bar so the loading text and spinner stay
                // visible during the refresh.
                webViewLayoutParms.topMargin = currentLayoutParms.height;
                webView.setLayoutParams(webViewLayoutParms);

                showLoading();
                startAnimation();

                // Stops any current load before starting the async refresh.
                webView.stopLoading();
                webView.asyncRefresh();
            } else {
                this.setCustomAlpha(0.0f);
            }
        }
    }

    /**
     * Hides the bar even while a load is running, since no loading check is made here.
     */
    @Override
    public void touchesCancelled(WCWebView webView, MotionEvent event) {
        this.setCustomAlpha(0.0f);
    }

    /**
     * Resets on every completion, whatever the response or exception.
     */
    @Override
    public void asyncRefreshDone(WCWebView webView, WCURLRequest request, WCURLResponse response, byte[] responseBytes, Exception exception) {
        this.resetRefreshView();
    }

    @Override
    public void asyncRefreshCancelled(WCWebView webView) {
        this.resetRefreshView();
    }

    /**
     * Returns the bar to its idle state: hidden, drag text restored and spinner stopped.
     */
    private void resetRefreshView()
    {
        this.setCustomAlpha(0.0f);
        this.showAction();
        this.stopAnimation();
        this.setCustomAlpha(0.0f);
    }
}
