package com.quarofen.core.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Builds URL query strings from maps.
 */
public class MapQuery {

  /**
   * Joins the entries as key=value pairs separated by "&", keys and values encoded as UTF-8 form
   * data (a space becomes "+"). The order is the map's iteration order; an empty map gives "".
   */
  public static String urlEncodeUTF8(Map<String, String> map) {
    StringBuilder query = new StringBuilder();

    for (Map.Entry<String, String> entry : map.entrySet()) {
      if (query.length() > 0) {
        query.append("&");
      }
      query.append(urlEncodeUTF8(entry.getKey())).append("=").append(urlEncodeUTF8(entry.getValue()));
    }

    return query.toString();
  }

  private static String urlEncodeUTF8(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Every Java platform supports UTF-8.
      throw new IllegalStateException(e);
    }
  }
}
