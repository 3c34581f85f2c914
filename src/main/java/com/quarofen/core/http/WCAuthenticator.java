/*
 * Answers Java's authentication challenges with the credentials registered for the challenging
 * host in the shared WCBasicAuthentication store, which HttpClientManager's setters fill and whose
 * constructor installs this as the default. When no credentials are registered for the host it
 * returns null, which tells the networking layer that none are available.
 */
package com.quarofen.core.http;

import com.quarofen.core.request.WCBasicAuthentication;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;

import org.apache.commons.lang3.StringUtils;

/**
 * Authenticator that supplies the credentials registered for the requesting host.
 */
public class WCAuthenticator extends Authenticator {

  //------------------------------------------------------- CALLS --------------------------------------------------------------

  @Override
  public PasswordAuthentication getPasswordAuthentication() {
    PasswordAuthentication result = null;

    String requestingHost = getRequestingHost();

    // A blank requesting host falls back to the host name of the requesting site's address, so the
    // store lookup below always keys on a host string.
    if (StringUtils.isBlank(requestingHost)) {
      InetAddress requestingSite = getRequestingSite();

      requestingHost = requestingSite.getHostName();
    }

    boolean hasAuthenticationForHost = WCBasicAuthentication.getInstance().hasAuthenticationForHost(requestingHost);

    if (hasAuthenticationForHost) {
      String username = WCBasicAuthentication.getInstance().getUsernameForHost(requestingHost);
      String password = WCBasicAuthentication.getInstance().getPasswordForHost(requestingHost);

      result = new PasswordAuthentication(username, password.toCharArray());
    }

    return result;
  }

}
