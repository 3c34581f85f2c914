package com.quarofen.core.http;

import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.quarofen.core.request.WCBasicAuthentication;
import com.quarofen.core.request.WCWebkitCookieManagerProxy;

import java.net.Authenticator;
import java.net.CookieHandler;

import org.apache.commons.lang3.StringUtils;

/**
 * Installs the default authenticator and manages the credentials and cookies used by the application's requests.
 */
public class HttpClientManager {

  // Connection operation timeouts:
  private static final int SOCKET_OPERATION_TIMEOUT = 60000;

  private WCAuthenticator _authenticator = new WCAuthenticator();
  private WCWebkitCookieManagerProxy coreCookieManager = (WCWebkitCookieManagerProxy) CookieHandler.getDefault();


  //------------------------------------------------------- CONSTRUCTORS -------------------------------------------------------

  public HttpClientManager() {
    // Each new instance replaces the process-wide default java.net Authenticator, so the last one
    // constructed answers every challenge.
    Authenticator.setDefault(_authenticator);
  }


  //------------------------------------------------------- PUBLIC METHODS -----------------------------------------------------

  /**
   * Set the authentication credentials for NTLM protocol.
   *
   * @param username  The NTLM user's username.
   * @param password  The NTLM user's password.
   * @param domain  The NTLM user's domain.
   * @param requestingHost The NTLM requestingHost.
   */
  public synchronized void setNtlmCredentials(String username, String password, String workstation, String domain, String requestingHost) {
    if (StringUtils.isNotBlank(domain)) {
      WCBasicAuthentication.getInstance().setAuthentication(domain + "\\" + username, password, requestingHost);
    } else {
      WCBasicAuthentication.getInstance().setAuthentication(username, password, requestingHost);
    }
  }

  /**
   * Set the authentication credentials for Basic protocol.
   *
   * @param username  The Basic user's username.
   * @param password  The Basic user's password.
   * @param requestingHost The Basic requestingHost.
   */
  public synchronized void setBasicAuthenticationCredentials(String username, String password, String requestingHost) {
    WCBasicAuthentication.getInstance().setAuthentication(username, password, requestingHost);
  }

  /**
   * Clear all the already configured cookies in the application.
   */
  public synchronized void clearCookies() {
    // Any failure is swallowed, so clearing is best effort.
    try {
      if (this.coreCookieManager != null) {
        this.coreCookieManager.clearCookies();
      }

      CookieManager cookieManager = CookieManager.getInstance();

      if (cookieManager != null) {
        // Before Lollipop the synchronous call is used. Later versions clear asynchronously and
        // the result is ignored, so cookies may still be present right after this returns.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
          cookieManager.removeAllCookie();
        } else {
          cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {

            }
          });
        }
      }
    } catch (Exception e) {
      //Ignore:
    }
  }

  /**
   * Returns null when there is no cookie for the URL or the lookup fails.
   */
  public static String getCookieFromAppCookieManager(String url) {
    String result = null;

    try {
      CookieManager cookieManager = CookieManager.getInstance();

      if (cookieManager != null) {
        result = cookieManager.getCookie(url);
      }
    } catch (Exception e2) {
      //Ignore:
    }

    return result;
  }
}
