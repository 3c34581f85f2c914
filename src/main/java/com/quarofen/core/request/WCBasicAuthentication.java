/*
 * Holds one process-wide table of Basic authentication credentials, keyed by a host or URI string,
 * and answers lookups for request URIs or plain hosts. Callers add, replace or remove entries
 * through the setters, and every lookup walks the keys and stops at the first match. Host lookups
 * compare the host parsed by hostOf, ignoring case. URI lookups also require the stored key to
 * appear inside the request URI, and the header lookup Base64-encodes "username:password" after a
 * "Basic " prefix.
 */
package com.quarofen.core.request;

import com.quarofen.core.touch.utils.Base64;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class WCBasicAuthentication {

    private static WCBasicAuthentication _instance;
    private Map<String, Map<String, String>> _uriAuthentication;

    public static WCBasicAuthentication getInstance() {
        // Created on the first call; every later call returns the same instance and so shares the
        // same credentials table.
        if (_instance==null) {
            _instance = new WCBasicAuthentication();
        }
        return _instance;
    }

    private WCBasicAuthentication() {
        _uriAuthentication = new HashMap<>();
    }

    /**
     * @param forUri : string representing the hostname/ip to use authentication - AUTHORIZATION HEADER
     */
    public void setAuthentication(String username, String password, String forUri) {
        Map<String, String> authentication = new HashMap<>();
        authentication.put("username", username);
        authentication.put("password", password);
        // Setting the same forUri again replaces the earlier credentials for it.
        _uriAuthentication.put(forUri,authentication);
    }

    public void removeAuthenticationForUri(String uri) {
        _uriAuthentication.remove(uri);
    }

    public void clearAuthentication() {
        _uriAuthentication.clear();
    }

    /**
     * Returns the host of value, or null when value is null, has no host or fails to parse.
     */
    private static String hostOf(String value) {
        if (value == null) {
            return null;
        }
        try {
            URI parsed = new URI(value);
            // A bare "example.com" parses as a path with no host, so it is retried as
            // "//example.com", giving host "example.com"; values already containing "://" are not
            // retried.
            if (parsed.getHost() == null && !value.contains("://")) {
                parsed = new URI("//" + value);
            }
            return parsed.getHost();
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private static boolean hostMatches(String checkUri, String host) {
        String checkHost = hostOf(checkUri);
        // A null host on either side never matches.
        return checkHost != null && host != null && checkHost.equalsIgnoreCase(host);
    }

    private static boolean uriMatches(String uri, String checkUri) {
        return StringUtils.contains(uri, checkUri) && hostMatches(checkUri, hostOf(uri));
    }

    /**
     * Returns the Basic authorization header for the given uri
     */
    public String getBasicAuthenticationHeaderForUri(String uri) {
        String authorization = null;

        Set<String> uris = _uriAuthentication.keySet();
        // When several keys match, which one wins depends on the HashMap iteration order.
        for (String checkUri : uris) {
            if (!uriMatches(uri,checkUri)) {
                continue;
            }

            Map<String, String> authentication = _uriAuthentication.get(checkUri);

            String username = authentication.get("username");
            String password = authentication.get("password");
            // NO_WRAP keeps the encoded credentials on one line, as a header value needs.
            authorization = "Basic "+ Base64.encodeToString((username+":"+password).getBytes(), android.util.Base64.NO_WRAP);
            break;
        }

        // Stays null when no key matches the uri.
        return authorization;
    }

    public boolean hasAuthenticationForHost(String host) {
        boolean val = false;
        // A null host returns false without scanning the keys.
        if (host != null) {
            Set<String> uris = _uriAuthentication.keySet();
            for (String checkUri : uris) {
                if (!hostMatches(checkUri, host)) {
                    continue;
                }
                val = true;
                break;
            }
        }
        return val;
    }

    public String getUsernameForHost(String host) {
        String username = null;

        Set<String> uris = _uriAuthentication.keySet();
        for (String checkUri : uris) {
            // A null host still runs the loop, but hostMatches rejects it, so the result stays
            // null.
            if (hostMatches(checkUri, host)) {
                Map<String, String> authentication = _uriAuthentication.get(checkUri);
                username = authentication.get("username");
                break;
            }
        }

        return username;
    }

    public String getPasswordForHost(String host) {
        String password = null;

        Set<String> uris = _uriAuthentication.keySet();
        for (String checkUri : uris) {
            if (hostMatches(checkUri, host)) {
                Map<String, String> authentication = _uriAuthentication.get(checkUri);
                password = authentication.get("password");
                break;
            }
        }

        return password;
    }

    /**
     * Returns the Username for a Basic authorization header for the given uri
     */
    public String getBasicAuthenticationUsernameForUri(String uri) {
        String username = null;

        Set<String> uris = _uriAuthentication.keySet();
        for (String checkUri : uris) {
            // Uses the same matching as the header lookup, so this returns the username that the
            // header would encode.
            if (!uriMatches(uri,checkUri)) {
                continue;
            }

            Map<String, String> authentication = _uriAuthentication.get(checkUri);
            username = authentication.get("username");
            break;
        }

        return username;
    }

    /**
     *  Returns the Password for a Basic authorization header for the given uri
     */
    public String getBasicAuthenticationPasswordForUri(String uri) {
        String password = null;

        Set<String> uris = _uriAuthentication.keySet();
        for (String checkUri : uris) {
            // Same matching again, so the password agrees with the header and the username lookup
            // for the same uri.
            if (!uriMatches(uri,checkUri)) {
                continue;
            }

            Map<String, String> authentication = _uriAuthentication.get(checkUri);
            password = authentication.get("password");
            break;
        }

        return password;
    }
}
