package com.quarofen.web.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import com.quarofen.core.CompletionHandler;
import com.quarofen.core.activity.KMActivity;
import com.quarofen.core.application.KMApplication;
import com.quarofen.core.notification.SimpleNotificationCenter;
import com.quarofen.core.request.WCURLRequest;
import com.quarofen.core.request.WCURLResponse;
import com.quarofen.core.touch.utils.AppUtils;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.touch.utils.LocalizedString;
import com.quarofen.core.touch.utils.ViewCompatibilityUtils;
import com.quarofen.core.touch.view.KMViewController;
import com.quarofen.core.touch.view.KMViewLayout;
import com.quarofen.core.touch.view.KMViewLayoutInterface;
import com.quarofen.core.utils.DateUtils;
import com.quarofen.web.R;
import com.quarofen.web.bridge.QuarofenNativeJavascriptBridge;
import com.quarofen.web.bridge.WebCoreModule;
import com.quarofen.web.dragtorefresh.WCDragToRefreshView;
import com.quarofen.web.javascript.WCJavascriptInterface;
import com.quarofen.web.utils.WebSettingsCompatibilityUtils;
import com.quarofen.web.webview.client.WCWebViewChromeClient;
import com.quarofen.web.webview.delegate.WCWebViewDelegateInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class WCWebView extends WebView implements KMViewLayoutInterface {
    
  private static final int DRAG_MARGIN = 10;
    
  // Indicator for loading async data via WCURLRequest
  private boolean                         _asyncDataLoading;
  
  // Indicates that the page is loading
  private boolean _isLoading;
  
  private boolean _preventDraw;
  
  private boolean _preventPause;
  
  private Date                            _lastAsyncRefreshDate;
  
  private Date                            _lastRequestDate;
  
  /**
   * When set, will allow forcing a specific render buffer layer type
   * to be used instead of the default internal behaviour.
   */
  private boolean _forceLayerType;
  
  /**
   * Value should match one of the constants View.LAYER_TYPE_*
   */
  private int _forceLayerTypeValue;
  
  private WeakReference<WCWebViewDelegateInterface> _throwDelegate;
  
  private WCWebViewEventHandler delegate;
  
  private WeakReference<KMViewController>           _viewController;
  
  // Indicator for currently loading page via WCURLRequest
  private boolean                                   _asyncLoading;
  
  private EditText _javascriptFocusDistraction;
  
  private List<String> _internalUris;
  
  // Whether we open external uris in the app browser instead of this webview
  private boolean _openExternalUrisInAppBrowser;
  
  // Whether we open external uris in the browser instead of this webview
  private boolean _openExternalUrisInBrowser;
  
  // Whether we open non vanilla resources (media) in the app browser instead of this webview
  private boolean _openNonResourcesInAppBrowser;
  
  // Whether we open non vanilla resources (media) in the browser instead of this webview
  private boolean _openNonResourcesInBrowser;
  
  // Whether we disable mailto urls
  private boolean _disableMailto;
  
  private WebChromeClient _webChromeClient;
  
  private WCJavascriptInterface _javascriptInterface;
  
  /**
   * Origin of the first web page the app loaded here. Pages from it and the assets are the app's
   * own: only they reach the native bridge.
   */
  private String _ownOrigin;
  
  /**
   * URL of the page shown, kept from the page callbacks, as bridge calls come on other threads.
   */
  private volatile String _pageUrl;
  
  /**
   * Variables set on the page, mapped by variable name.
   */
  private HashMap<String,String> variables = new HashMap<String, String>();
  
  // Modules
  private HashMap<String, WebCoreModule> _modules;
  
  /**
   * Last failure request
   */
  private String _lastFailureRequest;
    
  private boolean _dragToRefreshDisabled;
  
  private WCDragToRefreshView _dragToRefreshView;
  
  /**
   * Set to YES when the view is being dragged down to perform refresh
   */
  private boolean _draggingToRefresh;
  
  private float _touchStartY;
    
  private CompletionHandler<String> onResumeActivity = new CompletionHandler<String>() {
    @Override
    public void onCompletion(String text, Exception error) {
        WCWebView.this.resume(false);
      }
    };
  
    private CompletionHandler<String> onPauseActivity = new CompletionHandler<String>() {
      @Override
      public void onCompletion(String text, Exception error) {
        WCWebView.this.pause(false);
      }
    };
    
    private CompletionHandler<String> onDestroyActivity = new CompletionHandler<String>() {
      @Override
      public void onCompletion(String text, Exception error) {
        WCWebView.this.destroy();
      }
    };

  /**
   * The constructor
   */
  public WCWebView() {
    super(ContextUtils.getInstance().getMainActivityContext());
    this.initialize(ContextUtils.getInstance().getApplicationContext());
  }

  /**
   * The constructor
   * @param attrs a attrs
   */
  public WCWebView(final AttributeSet attrs) {
    super(ContextUtils.getInstance().getMainActivityContext(), attrs);
    this.initialize(ContextUtils.getInstance().getApplicationContext());
  }

  /**
   * The constructor
   * @param attrs a attrs
   * @param styleId a styleId
   */
  public WCWebView(final AttributeSet attrs, final int styleId) {
    super(ContextUtils.getInstance().getMainActivityContext(), attrs, styleId);
    this.initialize(ContextUtils.getInstance().getApplicationContext());
  } 

  @Override
  public void setBackgroundColor(final int color) {
    if (color == Color.TRANSPARENT) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        super.setBackgroundColor(color);
      } else {
        super.setBackgroundColor(Color.argb(1, 0, 0, 0));
      }
    } else {
      super.setBackgroundColor(color);
    }
  }
  
  @Override
  protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      
      if (this._javascriptFocusDistraction != null && this._javascriptFocusDistraction.getParent() == null) {
          this.addView(this._javascriptFocusDistraction);
      }
      
      this.resume(true);
  }
  
  @Override
  protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
    super.onLayout(changed, l, t, r, b);
  }
  
  @Override
  protected void onDraw(final Canvas canvas) {
    if (!this._preventDraw) {
      super.onDraw(canvas);
    }
  }
  
  @Override
  protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
    return super.drawChild(canvas, child, drawingTime);
  }
  
  public void preventPause(boolean preventPause) {
    this._preventPause = preventPause;
  }
  
  @Override
  protected void onDetachedFromWindow() {
    this.pause(true);
    
    if (this._javascriptFocusDistraction != null && this._javascriptFocusDistraction.getParent() != null) {
        this.removeView(this._javascriptFocusDistraction);
    }
    
    super.onDetachedFromWindow();
  }
  
  @Override
  public void destroy() {
    super.destroy();

    SimpleNotificationCenter.getInstance().unregister(this.onResumeActivity,  "ActivityOnResume");
    SimpleNotificationCenter.getInstance().unregister(this.onPauseActivity, "ActivityOnPause");
    SimpleNotificationCenter.getInstance().unregister(this.onDestroyActivity, "ActivityOnDestroy");
  }
  
  @Override
  public void onPause() {
    super.onPause();
  }
  
  @Override
  public void onResume() { 
    super.onResume();
    
    this.resumeTimers();
  }
  
  public void resume(boolean onAttach) {
    if (!_preventPause && !onAttach) {
      // Resume the webview instance
      ContextUtils.getInstance().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            Class.forName("android.webkit.WebView")
               .getMethod("onResume", (Class[]) null)
               .invoke(WCWebView.this, (Object[]) null);
          } catch(Exception e) {
          }
        }
     });
    }
  }
  
  public void pause(boolean onDetach) {
    if (!_preventPause && !onDetach) {
      // Deactivate CPU for webview instance
      ContextUtils.getInstance().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            Class.forName("android.webkit.WebView")
                 .getMethod("onPause", (Class[]) null)
                 .invoke(WCWebView.this, (Object[]) null);
          } catch(Exception e) {
          }
        }
      });
    }
  }
  
  public void initialize(final Context context) {

    this._javascriptFocusDistraction = new EditText(ContextUtils.getInstance().getApplicationContext());
    this._javascriptFocusDistraction.setBackgroundResource(android.R.color.transparent);
    this.addView(this._javascriptFocusDistraction);
    this._javascriptFocusDistraction.getLayoutParams().width = 1;
    this._javascriptFocusDistraction.getLayoutParams().height = 1;
    
    this.delegate = new WCWebViewEventHandler(this);
    this.setWebViewClient(this.delegate);
    this.setWebChromeClient(new WCWebViewChromeClient(this));
    
    // Setup webview with reasonable defaults
    this.getSettings().setJavaScriptEnabled(true);
    
    // Enable plugins
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
      WebSettingsCompatibilityUtils.setPluginState(this, WebSettingsCompatibilityUtils.PLUGINSTATE_ON);
    }
    
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      WebSettingsCompatibilityUtils.setAllowContentAccess(this, true);
    }
    
    this.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    this.setLayerTypeNone();
    this.setAlwaysDrawnWithCacheEnabled(true);
    
    // Set user agent string that indicates the user is accessing it on an
    // application
    this.getSettings().setUserAgentString(AppUtils.getApplicationUserAgent());
    
    // Setup DOM data retrieval/manipulation
    this.getSettings().setAllowFileAccess(true);
    this.getSettings().setDomStorageEnabled(true);
    this.getSettings().setDatabaseEnabled(true);
    String databasePath = this.getContext().getDir("storage", Context.MODE_PRIVATE).getPath(); 
    this.getSettings().setDatabasePath(databasePath);
    
    // Add the messenger interface to the webview
    this.addJavascriptInterface(new QuarofenNativeJavascriptBridge(this), "QuarofenNativeBridgeWebView");
    this._javascriptInterface = new WCJavascriptInterface(this);
    this.addJavascriptInterface(this._javascriptInterface, "WebView");
    this.addJavascriptInterface(this._javascriptInterface, "WCJavascriptInterface");
        
    // Disable the scrollbars for the webview
    this.setVerticalScrollBarEnabled(false);
    this.setHorizontalScrollBarEnabled(false);
    this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    
    this._modules = new HashMap<String, WebCoreModule>();
    
    this.getSettings().setLightTouchEnabled(true);
    
    SimpleNotificationCenter.getInstance().register(this.onResumeActivity,      "ActivityOnResume");
    SimpleNotificationCenter.getInstance().register(this.onPauseActivity,       "ActivityOnPause");
    SimpleNotificationCenter.getInstance().register(this.onDestroyActivity,     "ActivityOnDestroy");
  }
  
  private void configurePullToRefresh() {
    // If we have not added the drag to refresh view to the hierarchy, do so now
    if (this._dragToRefreshView.getParent() != this.getParent()) {
      if (this._dragToRefreshView.getParent() != null) {
        ((ViewGroup) this._dragToRefreshView.getParent()).removeView(this._dragToRefreshView);
      }
      
      ViewGroup parentViewGroup = (ViewGroup) this.getParent();
      parentViewGroup.addView(this._dragToRefreshView);
      parentViewGroup.bringChildToFront(this);
      
      KMViewLayout.LayoutParams dragToRefreshLayoutParams = (KMViewLayout.LayoutParams) this._dragToRefreshView.getLayoutParams();
      dragToRefreshLayoutParams.topMargin = -dragToRefreshLayoutParams.height;
      
      this._dragToRefreshView.setLayoutParams(dragToRefreshLayoutParams);
    }
  }
  
  public void enableDragToRefresh() {
    this._dragToRefreshDisabled = false;
  }
  
  public void disableDragToRefresh() {
    this._dragToRefreshDisabled = true;
  }
  
  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    // Reset the drag offset if the content has been scrolled
    if (!this._dragToRefreshDisabled && this._dragToRefreshView != null && !KMActivity.KEYBOARD_VISIBLE) {
      this.configurePullToRefresh();

      KMViewLayout.LayoutParams webViewLayoutParams = (KMViewLayout.LayoutParams) this.getLayoutParams();
      KMViewLayout.LayoutParams dragToRefreshLayoutParams = (KMViewLayout.LayoutParams) this._dragToRefreshView.getLayoutParams();

      if (this.getScrollY() > 0 && webViewLayoutParams.topMargin > 0) {
        webViewLayoutParams.topMargin = 0;
        this.setLayoutParams(webViewLayoutParams);
        
        dragToRefreshLayoutParams.topMargin = -dragToRefreshLayoutParams.height;
        this._dragToRefreshView.setLayoutParams(dragToRefreshLayoutParams);
        
        return true;
      }
    }
    switch (event.getAction()) {
      case MotionEvent.ACTION_UP:
        return touchesEnded(event);
      case MotionEvent.ACTION_DOWN:
        return touchesBegan(event);
      case MotionEvent.ACTION_MOVE:
        return touchesMoved(event);
      case MotionEvent.ACTION_CANCEL:
        return touchesCancelled(event);
      default:
        return super.onTouchEvent(event);
    }
  }

  public boolean touchesBegan(final MotionEvent event) {
    
    // Nudge the scroll position so that getScrollY reports the current value
    final int savedScrollY = this.getScrollY();
    this.scrollTo(this.getScrollX(), this.getScrollY() + 1);
    this.scrollTo(this.getScrollX(), savedScrollY);    
    
    if (!this._dragToRefreshDisabled && this._dragToRefreshView != null && !KMActivity.KEYBOARD_VISIBLE) {
      this._touchStartY = event.getRawY();
      this._draggingToRefresh = false;
      
      this._dragToRefreshView.touchesBegan(this, event);
    }
    return super.onTouchEvent(event);
  }

  public boolean touchesMoved(MotionEvent event) {
    if (!this._dragToRefreshDisabled && this._dragToRefreshView != null && !KMActivity.KEYBOARD_VISIBLE) {
      KMViewLayout.LayoutParams webViewLayoutParams = (KMViewLayout.LayoutParams) this.getLayoutParams();

      if ((webViewLayoutParams.topMargin + event.getRawY() - this._touchStartY) < 0 || this.getScrollY() > 0) {
        this._draggingToRefresh = false;
        return super.onTouchEvent(event);
      } else if ((event.getRawY() - this._touchStartY) > DRAG_MARGIN) {
        this._draggingToRefresh = true;
        webViewLayoutParams.topMargin = (int) (event.getRawY() - this._touchStartY) - DRAG_MARGIN;
        this.setLayoutParams(webViewLayoutParams);

        this._dragToRefreshView.touchesMoved(this, event);

        return true;
      } else if (this._draggingToRefresh) {
        this._draggingToRefresh = false;
        webViewLayoutParams.topMargin = 0;
        this.setLayoutParams(webViewLayoutParams);

        this._dragToRefreshView.touchesMoved(this, event);

        return true;
      }
    }
    return super.onTouchEvent(event);
  }

  public boolean touchesCancelled(MotionEvent event) {
    if (!this._dragToRefreshDisabled && this._dragToRefreshView != null && !KMActivity.KEYBOARD_VISIBLE) {
      this._dragToRefreshView.touchesCancelled(this, event);
    }
    return super.onTouchEvent(event);
  }

  public boolean touchesEnded(MotionEvent event) {
    if (!this.hasFocus()) {
      this.requestFocus();
    }
    
    if(!this._dragToRefreshDisabled && this._dragToRefreshView != null && !KMActivity.KEYBOARD_VISIBLE) {
      KMViewLayout.LayoutParams webViewLayoutParams = (KMViewLayout.LayoutParams) this.getLayoutParams();
      KMViewLayout.LayoutParams dragToRefreshLayoutParams = (KMViewLayout.LayoutParams) this._dragToRefreshView.getLayoutParams();
      
      if (this.getContentHeight() < this.getHeight() && !this._draggingToRefresh) {
        webViewLayoutParams.topMargin = 0;
        this.setLayoutParams(webViewLayoutParams);
        
        this._dragToRefreshView.touchesEnded(this, event);
        
        return super.onTouchEvent(event);
      } else {
        if (this._draggingToRefresh) {
          if (webViewLayoutParams.topMargin >= dragToRefreshLayoutParams.height) {
            webViewLayoutParams.topMargin = dragToRefreshLayoutParams.height;
          } else if (webViewLayoutParams.topMargin > 0) {
            webViewLayoutParams.topMargin = 0;
          }
          
          this.setLayoutParams(webViewLayoutParams);
          
          this._dragToRefreshView.touchesEnded(this, event);
          
          return true;
        } else {
          webViewLayoutParams.topMargin = 0;
          this.setLayoutParams(webViewLayoutParams);
          
          return super.onTouchEvent(event);
        }
      }
    } else {
      return super.onTouchEvent(event);
    }
  }

  /**
   * Reloads the webview to it's current url
   */
  public void asyncRefresh() {
    if (!_asyncLoading && !_asyncDataLoading) {
      this._asyncLoading = true;

      // Check the last refresh date, within one minute there's no sense in checking again
      if (this._lastAsyncRefreshDate != null
       && !DateUtils.differenceWithCurrentDateMoreThanTimeInterval(this._lastAsyncRefreshDate, 60)) {
        new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              Thread.sleep(1000);
            } catch (Exception exception) { }

            ContextUtils.getInstance().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                WCWebView.this.asyncRefreshCancel();
              }
            });
          }
        }).start();
      } else {
        this._lastAsyncRefreshDate = new Date();

        // Attempt to load the current page
        WCURLRequest request = new WCURLRequest(KMApplication.getCurrent().getHttpClientManager(), this.getCurrentUrl());
        request.performAsyncRequest(new WCURLRequest.WCURLRequestCallback() {
          @Override
          public void response(WCURLRequest request, WCURLResponse response, byte[] data, Exception error) {
            WCWebView.this.asyncRefreshDone(request, response, data, error);
          }
        });
      }
    }
  }

  public void asyncRefreshHide() {
    if (this._dragToRefreshView != null) {
      ContextUtils.getInstance().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          KMViewLayout.LayoutParams webViewLayoutParams = (KMViewLayout.LayoutParams) WCWebView.this.getLayoutParams();
          webViewLayoutParams.topMargin = 0;
          
          WCWebView.this.setLayoutParams(webViewLayoutParams);
        }
      });
    }
  }
  
  public void asyncRefreshCancel() {
    this._asyncLoading = false;
    
    if (this._dragToRefreshView != null) {
      this.asyncRefreshHide();
      this._dragToRefreshView.asyncRefreshCancelled(this);
    }
  }
  
  private void asyncRefreshDone(final WCURLRequest request, final WCURLResponse response, byte[] data, Exception error) {
    if (this._dragToRefreshView != null) {
      this._dragToRefreshView.asyncRefreshDone(this, request, response, data, error);
      this.asyncRefreshHide();
    }
    
    if (error == null) {
      try {
        final String dataString = new String(data);
  
        this._asyncLoading = false;
        this._asyncDataLoading = true;
  
        ContextUtils.getInstance().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            WCWebView.this.loadDataWithBaseURL(request.getUri().toString(), dataString, "text/html", "UTF-8", request.getUri().toString());
          }
        });
      } catch (Exception exception) {
        error = exception;
      }
    }
    
    if (error != null) {
      this._asyncLoading = false;
      this._asyncDataLoading = false;
      
      ContextUtils.getInstance().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toast toast = Toast.makeText(
                ContextUtils.getInstance().getApplicationContext(),
                LocalizedString.get(R.string.refresh_failed),
                Toast.LENGTH_SHORT);
          toast.show();
        }
      });
    }
  }
  
  public void getContentBounds(final CompletionHandler<Rect> completionHandler) {
    this._javascriptInterface.getContentBounds(this, completionHandler);
  }
  
  /**
   * Sets up the variable and calls it on the web page
   * @param name
   * @param value
   */
  public void setVariable(String name,String value)
  {
    // Add to hashmap
    variables.put(name,value);
    
    String finalCall = name + "=" + value;
    loadUrl("javascript:" + finalCall);
  }
  
  /**
   * Sets up a string variable and calls it on the page
   * @param name
   * @param value
   */
  public void setStringVariable(String name, String value)
  {
    // Escape the value and wrap it in single quotes
    String newValue = "'" + StringEscapeUtils.escapeEcmaScript(value) + "'";
    
    // Add to hashmap
    variables.put(name,newValue);
    
    String finalCall = name + "=" + newValue;
    loadUrl("javascript:" + finalCall);
  }
  
  /**
   * Removes a variable from the hashmap only.
   * Variable will still be set in JS.
   */
  public void removeVariable(String name)
  {
    // Remove from hashmap
    variables.remove(name);
  }
  
  /**
   * This will load all the variables from the hashmap into the web page.
   */
  public void loadVariables()
  {
    Set<String> names = variables.keySet();
    for(String name : names)
    {
      String value = variables.get(name);
      String finalCall = name + "=" + value;
      loadUrl("javascript:" + finalCall);
    }
  }
  
  public void getVariable(String variable, CompletionHandler<Object> resultHandler) {
    this._javascriptInterface.getVariable(this, variable, resultHandler);
  }

  /**
   * Gets the response from JS and passes it to the result handler
   * @param method - method to call in JS.
   */
  public void getVariableByExecutingMethod(String method, Handler resultHandler) {
    this._javascriptInterface.getVariableByExecutingMethod(this, method, resultHandler);
  }
  
  /**
   * Checks whether a function is defined on the page.
   * @param functionName name of the function to look up
   * @param completionHandler receives true if the function exists, false otherwise
   */
  public void hasJavascriptFunction(final String functionName, final CompletionHandler<Boolean> completionHandler) {
    this._javascriptInterface.hasJavascriptFunction(this, functionName, new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(final Message message) {
        String result = (String) message.obj;
        
        if (StringUtils.isEmpty(result)) {
          completionHandler.onCompletion(false, null);
        } else if (result.equalsIgnoreCase("true")) {
          completionHandler.onCompletion(true, null);
        } else {
          completionHandler.onCompletion(false, null);
        }
      }
    });
  }
  
  public void evaluateString(final String javascript) {
    // Even the executeJavascript may need to be run on the UI thread
    ContextUtils.getInstance().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        WCWebView.this.loadUrl("javascript:" + javascript);
      }
    });
  }
  
  /**
   * Calls a function on the web page with the given arguments.
   * 
   * Each argument is wrapped in single quotes unless it already starts or ends
   * with a single quote, is a single digit, is null, true or false, or looks like
   * an object ({...}), array ([...]) or double-quoted string ("...") literal. Null arguments are passed as null.
   * Apostrophes in an argument it wraps are escaped, unless the caller has escaped them already.
   * 
   * Example:
   * 
   * .call("MyNewFunction", "param1", "2", "true");
   * 
   * Will string up to:
   * 
   * MyNewFunction('param1',2,true)
   * 
   * The call is run through eval on the UI thread.
   * @param functionName the function name
   * @param params the params
   */
  public void call(final String functionName, final String... params) {
    String callString = functionName + "(";
    
    if (params.length >= 1) {
      // Loop by index so that null parameters can be passed
      for (int i = 0; i < params.length; i++) {
        final String param = params[i];
        
        if (param == null) {
          callString = callString + param + (i < params.length - 1 ? "," : "");
        } else {
          String evalParam = param;
          
          // Check the start of a param, if it already has a single quote then add the param without parsing it
          if (!StringUtils.startsWith(evalParam, "'") && !StringUtils.endsWith(evalParam,  "'")) {
            if (!(params[i].matches("\\d") || params[i].equalsIgnoreCase("null")
                || params[i].equalsIgnoreCase("true") || params[i].equalsIgnoreCase("false"))) {
              if (!(StringUtils.startsWith(params[i],  "{") && StringUtils.endsWith(params[i], "}"))
                  && !(StringUtils.startsWith(params[i],  "[") && StringUtils.endsWith(params[i], "]"))
                  && !(StringUtils.startsWith(params[i],  "\"") && StringUtils.endsWith(params[i], "\""))) {
                evalParam = "'" + evalParam.replaceAll("(?<!\\\\)'", "\\\\'") + "'"; 
              }
            }
          }
          
          // Check if this is the last one in the array
          if (i < params.length - 1) {
            callString = callString + evalParam + ",";
          } else {
            callString = callString + evalParam;
          }
        }
      }
    }
    
    // Add closing bracket
    callString = callString + ")";
    
    // Make sure to remove any new lines or carriage returns that can kill this.
    callString = callString.replace("\n", "");
    callString = callString.replace("\r", "");
    
    final String finalCall = callString;
    
    final WCWebView view = this;
    
    // Even the executeJavascript may need to be run on the UI thread
    ContextUtils.getInstance().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        view.loadUrl("javascript:eval(" + finalCall + ")");
      }
    });
  }
  
  /**
   * Gets the webview client for the current webview
   * @return the event handler acting as webview client
   */
  public WCWebViewEventHandler getDelegate() {
    return this.delegate;
  }
  
  protected WCWebViewDelegateInterface getThrowDelegate() {
    return this._throwDelegate == null ? null : this._throwDelegate.get();
  }
  
  /**
   * Sets callback interface for current webview (pass in 'this' from the interaction controller)
   * @param delegate is the interface for the callbacks (use 'this' for the interaction controller.)
   */
  public void setDelegate(final WCWebViewDelegateInterface delegate) {
    this._throwDelegate = new WeakReference<WCWebViewDelegateInterface>(delegate);
  }
  
  public void setModules(final HashMap<String, WebCoreModule> modules) {
    this._modules = modules;
  }
  
  public void setModule(final String moduleName, final WebCoreModule module) {
    this._modules.put(moduleName, module);
  }
  
  public HashMap<String, WebCoreModule> getModules() {
    return this._modules;
  }
  
  public String getLastFailureRequest() {
    return this._lastFailureRequest;
  }
  
  public void setLastFailureRequest(final String lastFailureRequest) {
    this._lastFailureRequest = lastFailureRequest;
  }

  @Override
  public WebChromeClient getWebChromeClient() {
    return this._webChromeClient;
  }
  
  @Override
  public void setWebChromeClient(final WebChromeClient webChromeClient) {
    super.setWebChromeClient(webChromeClient);
    
    this._webChromeClient = webChromeClient;
  }
  
  protected void setLoading(final boolean loading) {
    this._isLoading = loading;
  }
  
  public boolean isLoading() {
    return this._isLoading;
  }
  
  public boolean isDoneLoading() {
    return this._webChromeClient != null && !this._isLoading && StringUtils.isNotBlank(this.getCurrentUrl());
  }
  
  public boolean isDisableMailto() {
    return this._disableMailto;
  }
    
  public void setDisableMailto(final boolean disableMailto) {
    this._disableMailto = disableMailto;
  }
  
  public List<String> getInternalUris() {
    if (this._internalUris == null) {
      this._internalUris = new ArrayList<String>();
    }
    
    return this._internalUris;
  }
  
  public void setInternalUris(List<String> internalUris) {
    this._internalUris = internalUris;
  }
  
  // _internalUris initialized if needed
  public void addInternalUri(final String internalUri) {
    if (this._internalUris == null) {
      this._internalUris = new ArrayList<String>();
    }
    
    this._internalUris.add(internalUri);
  }

  public boolean isOpenExternalUrisInBrowser() {
    return this._openExternalUrisInBrowser;
  }
  
  public void setOpenExternalUrisInBrowser(final boolean openExternalUrisInBrowser) {
    this._openExternalUrisInBrowser = openExternalUrisInBrowser;
  }
  
  public boolean isOpenNonResourcesInBrowser() {
    return this._openNonResourcesInBrowser;
  }
  
  public void setOpenNonResourcesInBrowser(final boolean openNonResourcesInBrowser) {
    this._openNonResourcesInBrowser = openNonResourcesInBrowser;
  }
  
  public boolean isOpenExternalUrisInAppBrowser() {
    return this._openExternalUrisInAppBrowser;
  }
  
  public void setOpenExternalUrisInAppBrowser(final boolean openExternalUrisInAppBrowser) {
    this._openExternalUrisInAppBrowser = openExternalUrisInAppBrowser;
  }
  
  public boolean isOpenNonResourcesInAppBrowser() {
    return this._openNonResourcesInAppBrowser;
  }
  
  public void setOpenNonResourcesInAppBrowser(final boolean openNonResourcesInAppBrowser) {
    this._openNonResourcesInAppBrowser = openNonResourcesInAppBrowser;
  }
  
  public void useDesktopUserAgent() {
    this.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_8_4)"
                                            + " AppleWebKit/537.36 (KHTML, like Gecko)"
                                            + " Chrome/27.0.1453.110 Safari/537.36");
  }
  
  @Deprecated
  public void loadFile(final String filename) {
    // Even the webview load may need to be run on the UI thread
    ContextUtils.getInstance().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        String assetLocation = "file:///android_asset/HTML/" + filename;
        WCWebView.this.loadUrl(assetLocation);
      }
    });
  }
  
  @Override
  public void loadUrl(final String url) {
    if (url == null) {
      return;
    }

    if (url.equalsIgnoreCase("about:blank")) {
      super.loadUrl(url);
    } else if (url.startsWith("javascript:")) {
      // If url path here is javascript then don't go load the url as a screen.
      // Instead, evaluate the inner string as javascript
      String javascriptCall = StringUtils.removeStart(url, "javascript:");
      this.executeJavascript(javascriptCall);
    } else {
      // If we don't begin with http, https, www or file then we are in the assets directory
      String finalUrl = url;
      
      if (!finalUrl.startsWith("http") && !finalUrl.startsWith("https")
          && !finalUrl.startsWith("www") && !finalUrl.startsWith("file")) {
        finalUrl = "file:///android_asset/HTML/" + finalUrl;
      }
      
      if (!this.getDelegate().shouldOverrideUrlLoading(this, finalUrl)) {
        this.loadingPage(finalUrl);
        super.loadUrl(finalUrl);
      }
    }
  }
  
  @Override
  public void loadUrl(final String url, final Map<String, String> additionalHttpHeaders) {
    if (url == null) {
      return;
    }
    
    if (url.equalsIgnoreCase("about:blank")) {
      super.loadUrl(url, additionalHttpHeaders);
    } else if (url.startsWith("javascript:")) {
      // If url path here is javascript then don't go load the url as a screen.
      // Instead, evaluate the inner string as javascript
      String javascriptCall = StringUtils.removeStart(url, "javascript:");
      this.executeJavascript(javascriptCall);
    } else {
      // If we don't begin with http, https, www or file then we are in the assets directory
      String finalUrl = url;
      
      if (!finalUrl.startsWith("http") && !finalUrl.startsWith("https")
          && !finalUrl.startsWith("www") && !finalUrl.startsWith("file")) {
        finalUrl = "file:///android_asset/HTML/" + finalUrl;
      }
      
      if (!this.getDelegate().shouldOverrideUrlLoading(this, finalUrl)) {
        this.loadingPage(finalUrl);
        super.loadUrl(finalUrl, additionalHttpHeaders);
      }
    }
  }
  
  /**
   * The first web page the app loads sets the origin of its own pages; the first page of all is the
   * page shown until the page callbacks tell another.
   */
  private void loadingPage(final String url) {
    if (this._ownOrigin == null) {
      this._ownOrigin = originOf(url);
    }
    if (this._pageUrl == null) {
      this._pageUrl = url;
    }
  }
  
  private static String originOf(final String url) {
    final Uri uri = Uri.parse(url);
    return uri.getHost() == null ? null : uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort();
  }
  
  /**
   * Whether the page shown is one of the app's own: an asset, or a page from the origin of the
   * first web page the app loaded here. Other sites the page leads to do not reach the native bridge.
   */
  protected boolean isOwnPageShown() {
    final String pageUrl = this._pageUrl;
    return StringUtils.startsWith(pageUrl, "file:///android_asset/")
        || (pageUrl != null && this._ownOrigin != null && this._ownOrigin.equals(originOf(pageUrl)));
  }
  
  @Override
  public KMViewController getViewController() {
    return this._viewController == null ? null : this._viewController.get();
  }
  
  @Override
  public void setViewController(final KMViewController controller) {
    this._viewController = new WeakReference<KMViewController>(controller);
  }

  public String getCurrentUrl() {
    return this.getUrl();
  }
  
  public Uri getCurrentUri() {
    return Uri.parse(this.getUrl());
  }
  
  public WCDragToRefreshView getDragToRefreshView() {
    return this._dragToRefreshView;
  }
  
  public void setDragToRefreshView(final WCDragToRefreshView dragToRefreshView) {
    this._dragToRefreshView = dragToRefreshView;
  }
  
  public boolean isAsyncLoading() {
    return this._asyncLoading;
  }
  
  public boolean isAsyncDataLoading() {
    return this._asyncDataLoading;
  }
  
  public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
    if (this._asyncDataLoading) {
      if (this.getThrowDelegate() != null) {
        return this.getThrowDelegate().shouldOverrideUrlLoading(view, url);
      } else {
        return false;
      }
    } else if (this.getThrowDelegate() != null && this.getThrowDelegate().shouldOverrideUrlLoading(this, url)) {
      return true;
    }
    
    return false;
  }

  public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
    this._pageUrl = url;
    
    if (this._asyncDataLoading) {
      if (this.getThrowDelegate() != null) {
        this.getThrowDelegate().onPageStartAsync(view);
      }
    } else {
      if (this.getThrowDelegate() != null) {
        this.getThrowDelegate().onPageStarted(view, url, favicon);
      }
    }
  }

  public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
    if (this.getThrowDelegate() != null) {
      this.getThrowDelegate().onReceivedHttpAuthRequest(view, handler, host, realm);
    }
  }

  public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
    this._lastFailureRequest = failingUrl;
    
    ContextUtils.getInstance().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        WCWebView.this._lastRequestDate = new Date();
        WCWebView.this._asyncLoading = false;
        
        if (WCWebView.this._asyncDataLoading) {
          WCWebView.this._asyncDataLoading = false;
        } else if (WCWebView.this.getThrowDelegate() != null) {
          WCWebView.this.getThrowDelegate().onReceivedError(view, errorCode, description, failingUrl);
        }
      }
    });
  }

  public void onPageFinished(final WebView view, final String url) {
    // Sync cookie manager
    CookieSyncManager.getInstance().sync();
    this._lastRequestDate = new Date();
    this._asyncLoading = false;
    
    if (this._asyncDataLoading) {
      this._asyncDataLoading = false;
      
      if (this.getThrowDelegate() != null) {
        this.getThrowDelegate().onPageFinishAsync(view);
      }
    } else {
      if (this.getThrowDelegate() != null) {
        this.getThrowDelegate().onPageFinished(view, url);
      }
    }
  }
  
  public void setLayerTypeHardware() {
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
      // Hardware layers are not used on API 15
      this.setLayerTypeSoftware();
    } else if (Build.VERSION.RELEASE.contains("4.4.2")) {
      // Hardware layers are not used on release 4.4.2
      this.setLayerTypeSoftware();
    } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
      if (_forceLayerType) {
        ViewCompatibilityUtils.setLayerType(this, this._forceLayerTypeValue, null);
      } else {
        ViewCompatibilityUtils.setLayerType(this, View.LAYER_TYPE_HARDWARE, null);
      }
    }
  }
  
  public void forceLayerTypeHardware() {
    this._forceLayerType = true;
    this._forceLayerTypeValue = View.LAYER_TYPE_HARDWARE;
    
    this.setLayerTypeHardware();
  }
  
  protected void setLayerTypeSoftware() {
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
      if (_forceLayerType) {
        ViewCompatibilityUtils.setLayerType(this, this._forceLayerTypeValue, null);
      } else {
        ViewCompatibilityUtils.setLayerType(this, View.LAYER_TYPE_SOFTWARE, null);
      }
    }
  }
  
  public void forceLayerTypeSoftware() {
    this._forceLayerType = true;
    this._forceLayerTypeValue = View.LAYER_TYPE_SOFTWARE;
    
    this.setLayerTypeSoftware();
  }
  
  protected void setLayerTypeNone() {
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
      // Software layers are used on API 15
      this.setLayerTypeSoftware();
    } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
      if (_forceLayerType) {
        ViewCompatibilityUtils.setLayerType(this, this._forceLayerTypeValue, null);
      } else {
        ViewCompatibilityUtils.setLayerType(this, View.LAYER_TYPE_NONE, null);
      }
    }
  }
  
  public void forceLayerTypeNone() {
    this._forceLayerType = true;
    this._forceLayerTypeValue = View.LAYER_TYPE_NONE;
    
    this.setLayerTypeNone();
  }
  
  public Date getLastAsyncRefreshDate() {
    return this._lastAsyncRefreshDate;
  }
  
  public Date getLastRequestDate() {
    return this._lastRequestDate;
  }
  
  public void executeJavascript(final String javascript) {
    if (this.isFocused() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {
      ContextUtils.getInstance().runOnUiThread(new Runnable() {
        public void run() {
          try {
            // Move focus away while the script runs, then restore it
            WCWebView.this._javascriptFocusDistraction.requestFocus();
            WCWebView.super.loadUrl("javascript:" + javascript, null);
            WCWebView.this.requestFocus();
          } catch (Exception exception) {
            Log.e(this.getClass().getName(), exception.getMessage());
          }
        }
      });
    } else {
      try {
        super.loadUrl("javascript:" + javascript, null);
      } catch (Exception e) {
        Log.e(this.getClass().getName(), "Exception: " + e.getMessage());
      }
    }
  }

  public boolean isPreventDraw() {
    return _preventDraw;
  }

  public void setPreventDraw(boolean preventDraw) {
    this._preventDraw = preventDraw;
  }
}
