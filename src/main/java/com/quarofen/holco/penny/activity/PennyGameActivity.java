/*
 * Shows a web page full screen in landscape under a 50 dp bar that holds a logo, the title from
 * the starting intent and a close button. onCreate reads the title and fixes the orientation.
 * onStart builds the bar, then the web view container below it, and loads the intent's "url"
 * extra. onNewIntent swaps in the new intent, or finishes on a "KILL" extra. Closing by button,
 * back key or KILL goes through finish, which tears the web view down once and brings the app's
 * launch activity to the front.
 */
package com.quarofen.holco.penny.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarofen.core.activity.KMActivity;
import com.quarofen.core.touch.utils.AppUtils;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.touch.utils.DisplayUtils;
import com.quarofen.core.touch.view.TouchingStateListener;
import com.quarofen.core.utils.IdentifierGenerator;
import com.quarofen.holco.penny.utils.PennyAssetManager;
import com.quarofen.holco.pennycore.R;
import com.quarofen.web.webview.WCWebViewController;
import com.quarofen.web.webview.delegate.WCWebViewDelegateInterface;

public class PennyGameActivity extends KMActivity implements WCWebViewDelegateInterface{
  /**
   * Taken once in onCreate from the "title" extra; each rebuild of the bar in onStart shows this
   * value, also after a new intent.
   */
  private String _title;

  private RelativeLayout _rootLayout;
  private RelativeLayout _navigationBar;
  private WCWebViewController _webViewController;
  /**
   * Intent the current views were built for, compared by reference in onStart; null until the
   * first start, so the first onStart always builds.
   */
  private Intent _shownIntent;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState, false, false);

    // The layout set here is replaced in the first onStart, which finds _shownIntent still null
    // and sets it again before building the views.
    this.setContentView(R.layout.activity_browser);

    this._rootLayout = (RelativeLayout) this.findViewById(R.id.rootLayout);

    // The starting intent must carry extras holding a String under "title"; getExtras() gives null
    // when an intent has none.
    this._title = (String) this.getIntent().getExtras().get("title");

    this.setScreenOrientation();
  }

  private void setScreenOrientation(){
    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
  }

  private void initializeNavigationBar(){
    this._navigationBar = new RelativeLayout(this);
    this._navigationBar.setId(IdentifierGenerator.generateViewId());
    // Full display width by 50 dp; initializeWebView subtracts the same 50 dp so the bar and the
    // web view stack to the display height.
    this._navigationBar.setLayoutParams(new ViewGroup.LayoutParams(DisplayUtils.getDisplayWidth(), DisplayUtils.dipToPixels(50)));
    this._navigationBar.setBackgroundColor(Color.parseColor("#FAF6F7"));

      RelativeLayout.LayoutParams pennyLogoImageParams = new RelativeLayout.LayoutParams(DisplayUtils.dipToPixels(80), DisplayUtils.dipToPixels(30));
      pennyLogoImageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
      pennyLogoImageParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
      pennyLogoImageParams.setMargins(DisplayUtils.dipToPixels(10), 0, DisplayUtils.dipToPixels(20), 0);

      // Logo
      ImageView pennyLogoImage = new ImageView(this);
      pennyLogoImage.setId(IdentifierGenerator.generateViewId());
      pennyLogoImage.setLayoutParams(pennyLogoImageParams);
      pennyLogoImage.setImageResource(R.drawable.penny_logo);
      pennyLogoImage.setScaleType(ImageView.ScaleType.FIT_XY);
      this._navigationBar.addView(pennyLogoImage);

      RelativeLayout.LayoutParams closeButtonImageParams = new RelativeLayout.LayoutParams(DisplayUtils.dipToPixels(24), DisplayUtils.dipToPixels(24));
      closeButtonImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
      closeButtonImageParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
      closeButtonImageParams.setMargins(DisplayUtils.dipToPixels(20), 0, DisplayUtils.dipToPixels(20), 0);

      // Close
      ImageView closeButtonImage = new ImageView(this);
      closeButtonImage.setId(IdentifierGenerator.generateViewId());
      closeButtonImage.setLayoutParams(closeButtonImageParams);
      closeButtonImage.setImageResource(R.drawable.close);
      closeButtonImage.setScaleType(ImageView.ScaleType.FIT_XY);
      // Dims the button to 20% while touched and restores it on release; the activity closes only
      // when onInactive reports immediately as false.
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
            PennyGameActivity.this.finish();
          }
        }
      }));
      this._navigationBar.addView(closeButtonImage);

      // The title sits between the logo and the close button and is centred in that span; RIGHT_OF
      // and LEFT_OF refer to the ids the two images got above, so those ids must be set before
      // these rules are added.
      RelativeLayout.LayoutParams titleTextViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
      titleTextViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
      titleTextViewParams.addRule(RelativeLayout.RIGHT_OF, pennyLogoImage.getId());
      titleTextViewParams.addRule(RelativeLayout.LEFT_OF, closeButtonImage.getId());

        // Title
        TextView titleTextView = new TextView(this);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setId(IdentifierGenerator.generateViewId());
        titleTextView.setLayoutParams(titleTextViewParams);
        titleTextView.setText(this._title);
        // One line, cut with an ellipsis at the end when the title is wider than the space between
        // the images.
        titleTextView.setMaxLines(1);
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        titleTextView.setTextColor(Color.BLACK);
        titleTextView.setTypeface(PennyAssetManager.getInstance().getTypeFace("HTML/fonts/comic_pro_jy-webfont.ttf"));
        this._navigationBar.addView(titleTextView);

   this._rootLayout.addView(this._navigationBar);
  }

  private void initializeWebView(){
    RelativeLayout webViewContainer = new RelativeLayout(this);
    // Height is the display height less the bar, e.g. a 720 px display at 2 px per dp gives 720 -
    // 100 = 620 px.
    RelativeLayout.LayoutParams webViewContainerParams = new RelativeLayout.LayoutParams(DisplayUtils.getDisplayWidth(), DisplayUtils.getDisplayHeight() - DisplayUtils.dipToPixels(50));
    // Uses the bar's id, so initializeNavigationBar has to run first; otherwise _navigationBar is
    // null here.
    webViewContainerParams.addRule(RelativeLayout.BELOW, this._navigationBar.getId());
    webViewContainer.setLayoutParams(webViewContainerParams);

    this._rootLayout.addView(webViewContainer);

    this._webViewController = new WCWebViewController(false);
    this._webViewController.getWebView().requestFocus(View.FOCUS_DOWN);
    this._webViewController.getWebView().getSettings().setUserAgentString(AppUtils.getApplicationUserAgent());
    // The delegate methods below receive the page callbacks; in this activity they do nothing and
    // let the web view load every URL.
    this._webViewController.setDelegate(this);

    webViewContainer.addView(this._webViewController.getView());
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The layout and views are built once for each intent. A return to this activity keeps the
    // page, while an intent given through onNewIntent rebuilds the bar and the web view and
    // loads its URL.
    if (this.getIntent() == this._shownIntent){
      return;
    }
    this._shownIntent = this.getIntent();

    this.setContentView(R.layout.activity_browser);

    this._rootLayout = (RelativeLayout) this.findViewById(R.id.rootLayout);

    this.initializeNavigationBar();
    this.initializeWebView();

    // Carreguem la URL.
    this._webViewController.getWebView().loadUrl((String) this.getIntent().getExtras().get("url"));
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Stored so the next onStart sees an intent other than _shownIntent and rebuilds for it.
    this.setIntent(intent);

    // An intent with a "KILL" extra, of any value, closes this activity instead.
    if (intent.hasExtra("KILL")){
      this.finish();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean returnValue = false;

    // The back key is consumed and closes the activity through onBackPressed, so the web view's
    // history is never walked back.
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
    // super.onBackPressed is not called; finish does the teardown and the switch to the launch
    // activity.
    this.finish();
  }

  @Override
  public void finish() {
    // Teardown runs only while the controller is still there, so a second finish skips it. Views
    // are detached first. Then loading stops, history and cache are cleared, the page is swapped
    // for about:blank, and only then is the web view destroyed and the controller nulled.
    if (this._webViewController != null){
      this._rootLayout.removeAllViews();
      this._navigationBar.removeAllViews();
      this._navigationBar = null;

      this._webViewController.getWebView().stopLoading();
      this._webViewController.getWebView().clearHistory();
      this._webViewController.getWebView().clearCache(true);

      this._webViewController.getWebView().loadUrl("about:blank");
      this._webViewController.getWebView().destroy();
      this._webViewController = null;
    }

    // Launch intent of this app's own package; the package must declare a launcher activity, as
    // the call returns null otherwise.
    Intent intent = ContextUtils.getInstance().getApplicationContext().getPackageManager().getLaunchIntentForPackage(ContextUtils.getInstance().getApplicationContext().getPackageName());
    // REORDER_TO_FRONT brings a running launch activity to the top of its task instead of starting
    // a new one, and NO_ANIMATION drops the default transition.
    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

    this.startActivity(intent);
    this.moveTaskToBack(true);

    // Applied after startActivity and before super.finish, so the slide animations replace the
    // default transition.
    this.overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
    super.finish();
  }

  //region WebViewDelegate - WebViewDelegateInterface
  @Override
  public void onPageStartAsync(WebView webView) {

  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // Returning false lets the web view load every URL itself.
    return false;
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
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
  }
  //endregion
}
