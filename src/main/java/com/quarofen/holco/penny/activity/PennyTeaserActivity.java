/*
 * Shows a teaser web page in any orientation, with an optional 50 dp bar of back, forward,
 * refresh, open-in-browser and close buttons. onStart reads the "url" and "navigationBar" extras,
 * builds the bar when asked, adds a zoomable web view below it and loads the URL, and does none of
 * this again until a different intent has been set through onNewIntent. The web view's page start
 * and finish callbacks keep the back and forward icons in step with its history. Closing, by
 * button, back key or KILL, ends in finish, which destroys the web view once and returns to the
 * app's launch activity.
 */
package com.quarofen.holco.penny.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quarofen.core.activity.KMActivity;
import com.quarofen.core.touch.utils.AppUtils;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.touch.utils.DisplayUtils;
import com.quarofen.core.touch.view.TouchingStateListener;
import com.quarofen.core.utils.IdentifierGenerator;
import com.quarofen.holco.pennycore.R;
import com.quarofen.web.webview.WCWebViewController;
import com.quarofen.web.webview.delegate.WCWebViewDelegateInterface;

public class PennyTeaserActivity extends KMActivity implements WCWebViewDelegateInterface {
  private RelativeLayout _rootLayout;
  private RelativeLayout _navigationBar;
  /**
   * Both arrow images stay null when the bar is not shown; correctNavigationImageViews checks them
   * before swapping drawables.
   */
  private ImageView _forwardsButtonImage;
  private ImageView _backwardsButtonImage;
  private WCWebViewController _webViewController;
  /**
   * Read in onStart from the "navigationBar" extra, true when the extra is absent; decides whether
   * the bar is built and whether the web view container is placed below it.
   */
  private boolean _showNavigationBar;
  private Intent _shownIntent;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState, false, false);

    // Replaced in the first onStart, where _shownIntent is still null, so the views are built
    // there and not here.
    this.setContentView(R.layout.activity_browser);

    this._rootLayout = (RelativeLayout) this.findViewById(R.id.rootLayout);

    this.setScreenOrientation();
  }

  private void setScreenOrientation(){
    // Unspecified lets the system choose the orientation.
    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }

  private void initializeNavigationBar(){
    this._navigationBar = new RelativeLayout(this);
    this._navigationBar.setId(IdentifierGenerator.generateViewId());
    this._navigationBar.setLayoutParams(new ViewGroup.LayoutParams(DisplayUtils.getDisplayWidth(), DisplayUtils.dipToPixels(50)));
    this._navigationBar.setBackgroundColor(Color.parseColor("#FAF6F7"));

      // A 13 by 24 dp arrow at the left edge, 20 dp in from it.
      RelativeLayout.LayoutParams backwardsButtonImageParams = new RelativeLayout.LayoutParams(DisplayUtils.dipToPixels(13), DisplayUtils.dipToPixels(24));
      backwardsButtonImageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
      backwardsButtonImageParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
      backwardsButtonImageParams.setMargins(DisplayUtils.dipToPixels(20), 0, 0, 0);

        // Backwards
        this._backwardsButtonImage = new ImageView(this);
        this._backwardsButtonImage.setId(IdentifierGenerator.generateViewId());
        this._backwardsButtonImage.setLayoutParams(backwardsButtonImageParams);
        this._backwardsButtonImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // Starts inactive; correctNavigationImageViews switches it to the active drawable once the
        // web view can go back.
        this._backwardsButtonImage.setImageResource(R.drawable.backwards_inactive);
        this._backwardsButtonImage.setOnTouchListener(new TouchingStateListener(new TouchingStateListener.TouchingStateChangeListener() {
          @Override
          public void onActive(View v) {
            v.setAlpha(0.2f);
          }
          @Override
          public void onInactive(View v, boolean immediately) {
            v.setAlpha(1.0f);

            // Goes back only on a completed touch; the icon is updated later by the page
            // callbacks, not here.
            if (!immediately){
              PennyTeaserActivity.this._webViewController.getWebView().goBack();
            }
          }
        }));
        this._navigationBar.addView(this._backwardsButtonImage);

        RelativeLayout.LayoutParams forwardsButtonImageParams = new RelativeLayout.LayoutParams(DisplayUtils.dipToPixels(13), DisplayUtils.dipToPixels(24));
        // Placed to the right of the back arrow by its id, with a 20 dp gap.
        forwardsButtonImageParams.addRule(RelativeLayout.RIGHT_OF, this._backwardsButtonImage.getId());
        forwardsButtonImageParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        forwardsButtonImageParams.setMargins(DisplayUtils.dipToPixels(20), 0, 0, 0);

          // Forwards
          this._forwardsButtonImage = new ImageView(this);
          this._forwardsButtonImage.setId(IdentifierGenerator.generateViewId());
          this._forwardsButtonImage.setLayoutParams(forwardsButtonImageParams);
          this._forwardsButtonImage.setScaleType(ImageView.ScaleType.FIT_XY);
          this._forwardsButtonImage.setImageResource(R.drawable.forwards_inactive);
          this._forwardsButtonImage.setOnTouchListener(new TouchingStateListener(new TouchingStateListener.TouchingStateChangeListener() {
            @Override
            public void onActive(View v) {
              v.setAlpha(0.2f);
            }
            @Override
            public void onInactive(View v, boolean immediately) {
              v.setAlpha(1.0f);

              if (!immediately){
                PennyTeaserActivity.this._webViewController.getWebView().goForward();
              }
            }
          }));
          this._navigationBar.addView(this._forwardsButtonImage);

      // The right side is built from the edge inward: close at the right edge, refresh left of
      // close, open externally left of refresh, each with a 20 dp right margin, so each later
      // image needs the id of the one before.
      RelativeLayout.LayoutParams closeButtonImageParams = new RelativeLayout.LayoutParams(DisplayUtils.dipToPixels(24), DisplayUtils.dipToPixels(24));
      closeButtonImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
      closeButtonImageParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
      closeButtonImageParams.setMargins(0, 0, DisplayUtils.dipToPixels(20), 0);

      // Close
      ImageView closeButtonImage = new ImageView(this);
      closeButtonImage.setId(IdentifierGenerator.generateViewId());
      closeButtonImage.setLayoutParams(closeButtonImageParams);
      closeButtonImage.setImageResource(R.drawable.close);
      closeButtonImage.setScaleType(ImageView.ScaleType.FIT_XY);
      closeButtonImage.setOnTouchListener(new TouchingStateListener(new TouchingStateListener.TouchingStateChangeListener() {
        @Override
        public void onActive(View v) {
          v.setAlpha(0.2f);
        }
        @Override
        public void onInactive(View v, boolean immediately) {
          v.setAlpha(1.0f);

          // Triggerem el close
          if (!immediately){
            PennyTeaserActivity.this.finish();
          }
        }
      }));
      this._navigationBar.addView(closeButtonImage);

      RelativeLayout.LayoutParams refreshButtonImageParams = new RelativeLayout.LayoutParams(DisplayUtils.dipToPixels(19), DisplayUtils.dipToPixels(24));
      refreshButtonImageParams.addRule(RelativeLayout.LEFT_OF, closeButtonImage.getId());
      refreshButtonImageParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
      refreshButtonImageParams.setMargins(0, 0, DisplayUtils.dipToPixels(20), 0);

        // Refresh
        ImageView refreshButtonImage = new ImageView(this);
        refreshButtonImage.setId(IdentifierGenerator.generateViewId());
        refreshButtonImage.setLayoutParams(refreshButtonImageParams);
        refreshButtonImage.setImageResource(R.drawable.refresh);
        refreshButtonImage.setScaleType(ImageView.ScaleType.FIT_XY);
        refreshButtonImage.setOnTouchListener(new TouchingStateListener(new TouchingStateListener.TouchingStateChangeListener() {
          @Override
          public void onActive(View v) {
            v.setAlpha(0.2f);
          }
          @Override
          public void onInactive(View v, boolean immediately) {
            v.setAlpha(1.0f);

            if (!immediately){
              // Reloads the current page; onPageStarted and onPageFinished then refresh the arrow
              // icons.
              PennyTeaserActivity.this._webViewController.getWebView().reload();
            }
          }
        }));
        this._navigationBar.addView(refreshButtonImage);

        RelativeLayout.LayoutParams openExternallyButtonImageParams = new RelativeLayout.LayoutParams(DisplayUtils.dipToPixels(19), DisplayUtils.dipToPixels(24));
        openExternallyButtonImageParams.addRule(RelativeLayout.LEFT_OF, refreshButtonImage.getId());
        openExternallyButtonImageParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        openExternallyButtonImageParams.setMargins(0, 0, DisplayUtils.dipToPixels(20), 0);

        // Open Externally
        ImageView openExternallyButtonImage = new ImageView(this);
        openExternallyButtonImage.setId(IdentifierGenerator.generateViewId());
        openExternallyButtonImage.setLayoutParams(openExternallyButtonImageParams);
        openExternallyButtonImage.setImageResource(R.drawable.open_externally);
        openExternallyButtonImage.setScaleType(ImageView.ScaleType.FIT_XY);
        openExternallyButtonImage.setOnTouchListener(new TouchingStateListener(new TouchingStateListener.TouchingStateChangeListener() {
          @Override
          public void onActive(View v) {
            v.setAlpha(0.2f);
          }
          @Override
          public void onInactive(View v, boolean immediately) {
            v.setAlpha(1.0f);

            // Triggerem el openExternally (si no s'ha cancel·lat abans).
            if (!immediately){
              // Reading the URL and parsing it share one try, so any exception there sends the
              // browser intent to about:blank instead.
              String url;

              Intent browserIntent = new Intent(Intent.ACTION_VIEW);

              try{
                url = PennyTeaserActivity.this._webViewController.getWebView().getUrl();
                browserIntent.setData(Uri.parse(url));
              }catch (Exception e){
                browserIntent.setData(Uri.parse("about:blank"));
              }

              // Hands the URL to an app that handles ACTION_VIEW; this activity is not finished by
              // it.
              PennyTeaserActivity.this.startActivity(browserIntent);
            }
          }
        }));
        this._navigationBar.addView(openExternallyButtonImage);

   this._rootLayout.addView(this._navigationBar);
  }

  private void initializeWebView(){
    RelativeLayout webViewContainer = new RelativeLayout(this);

    // Without the bar no layout params are set here, so the root layout applies its defaults to
    // the container and nothing is placed above it.
    if (this._showNavigationBar){
      // With the bar, the container is the display height less 50 dp, e.g. 1280 px at 2 px per dp
      // gives 1280 - 100 = 1180 px, and sits below the bar's generated id.
      RelativeLayout.LayoutParams webViewContainerParams = new RelativeLayout.LayoutParams(DisplayUtils.getDisplayWidth(), DisplayUtils.getDisplayHeight() - DisplayUtils.dipToPixels(50));
      webViewContainerParams.addRule(RelativeLayout.BELOW, this._navigationBar.getId());
      webViewContainer.setLayoutParams(webViewContainerParams);
    }

    this._rootLayout.addView(webViewContainer);

    this._webViewController = new WCWebViewController(false);
    this._webViewController.getWebView().requestFocus(View.FOCUS_DOWN);
    this._webViewController.getWebView().getSettings().setUserAgentString(AppUtils.getApplicationUserAgent());
    this._webViewController.setDelegate(this);
    // Scrollbars on both axes and zoom with the platform's built-in controls.
    this._webViewController.getWebView().setVerticalScrollBarEnabled(true);
    this._webViewController.getWebView().setHorizontalScrollBarEnabled(true);
    this._webViewController.getWebView().getSettings().setSupportZoom(true);
    this._webViewController.getWebView().getSettings().setBuiltInZoomControls(true);
    // Overview mode with a wide viewport lays the page out at the width its viewport asks for and
    // zooms out so that width fits the screen.
    this._webViewController.getWebView().getSettings().setLoadWithOverviewMode(true);
    this._webViewController.getWebView().getSettings().setUseWideViewPort(true);

    webViewContainer.addView(this._webViewController.getView());
  }

  /**
   * Sets each arrow to its active or inactive drawable from canGoBack and canGoForward. Only the
   * icon changes; the touch handlers call goBack and goForward whatever the icon shows. Does
   * nothing after finish has nulled the controller, and skips any arrow that was never built.
   */
  private void correctNavigationImageViews(){
    if (this._webViewController != null){
      // Backwards
      if (this._backwardsButtonImage != null){
        if (this._webViewController.getWebView().canGoBack()){
          this._backwardsButtonImage.setImageResource(R.drawable.backwards_active);
        }else{
          this._backwardsButtonImage.setImageResource(R.drawable.backwards_inactive);
        }
      }

      // Forwards
      if (this._forwardsButtonImage != null){
        if (this._webViewController.getWebView().canGoForward()){
          this._forwardsButtonImage.setImageResource(R.drawable.forwards_active);
        }else{
          this._forwardsButtonImage.setImageResource(R.drawable.forwards_inactive);
        }
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The layout and views are built once for each intent. A return to this activity keeps the
    // page, while an intent given through onNewIntent rebuilds them and loads its URL.
    if (this.getIntent() == this._shownIntent){
      return;
    }
    this._shownIntent = this.getIntent();

    // The intent must carry extras with a String under "url"; getExtras() gives null for an intent
    // without extras.
    String teaserURL = (String) this.getIntent().getExtras().get("url");
    this._showNavigationBar = this.getIntent().getBooleanExtra("navigationBar", true);

    this.setContentView(R.layout.activity_browser);

    this._rootLayout = (RelativeLayout) this.findViewById(R.id.rootLayout);

    // The bar is built before the web view because initializeWebView places the container below
    // the bar's id.
    if (this._showNavigationBar){
      this.initializeNavigationBar();
    }

    this.initializeWebView();

    // Carreguem la URL.
    this._webViewController.getWebView().loadUrl(teaserURL);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Stored so that the next onStart finds it differs from _shownIntent and rebuilds for its URL
    // and bar setting.
    this.setIntent(intent);

    // Any "KILL" extra closes the activity at once, whatever its value.
    if (intent.hasExtra("KILL")){
      this.finish();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean returnValue = false;

    // The back key never walks the web history; it is consumed, returns true and closes the teaser
    // through onBackPressed. In-page back is only reachable through the bar's arrow.
    if (keyCode == KeyEvent.KEYCODE_BACK){
      this.onBackPressed();
      returnValue = true;
    }else{
      returnValue = super.onKeyDown(keyCode, event);
    }

    return returnValue;
  }

  @Override
  public void onBackPressed() {
    this.finish();
  }

  @Override
  public void finish() {
    // Teardown runs once, while the controller exists: detach views, stop loading, clear history
    // and cache, blank the page, then destroy the web view and null the controller.
    if (this._webViewController != null){
      this._rootLayout.removeAllViews();

      // The bar is null when the "navigationBar" extra was false, so it is cleared only when it
      // was built.
      if (this._navigationBar != null){
        this._navigationBar.removeAllViews();
        this._navigationBar = null;
      }

      this._webViewController.getWebView().stopLoading();
      this._webViewController.getWebView().clearHistory();
      this._webViewController.getWebView().clearCache(true);

      this._webViewController.getWebView().loadUrl("about:blank");
      this._webViewController.getWebView().destroy();
      this._webViewController = null;
    }

    // Builds the launch intent of this app's package, which must declare a launcher activity for
    // the result to be non-null.
    Intent intent = ContextUtils.getInstance().getApplicationContext().getPackageManager().getLaunchIntentForPackage(ContextUtils.getInstance().getApplicationContext().getPackageName());
    // REORDER_TO_FRONT raises an existing launch activity instead of stacking a new one, and
    // NO_ANIMATION drops the default transition.
    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

    this.startActivity(intent);
    // Moves the whole task to the back before this activity finishes.
    this.moveTaskToBack(true);

    // Set after startActivity so the slide animations are used for this switch; super.finish comes
    // last.
    this.overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
    super.finish();
  }

  //region WebViewDelegate - WebViewDelegateInterface
  @Override
  public void onPageStartAsync(WebView webView) {

  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // False leaves every URL, links included, to load inside this web view.
    return false;
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    // Updated both at the start and the finish of a load, as canGoBack and canGoForward can change
    // with each navigation.
    this.correctNavigationImageViews();
  }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
  }

  @Override
  public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

  }

  @Override
  public void onPageFinishAsync(WebView webView) {

  }

  @Override
  public void onPageFinished(WebView view, String url) {
    this.correctNavigationImageViews();
  }
  //endregion
}
