/*
 * Extracts a UUID from the last segment of a request path, after dropping any fragment and query,
 * and records whether one was found.
 */
package net.fenvolor.web.request;

import java.util.UUID;

/**
 * Simple parser to pick out a Urn.
 *
 */
public class UrnParser {

  private String urn;
  private boolean isUrn = false;

  private UrnParser() {
  }

  /**
   * Construction method.
   *
   * @return a parser built against the path
   */
  public static UrnParser parse(Request request) {
    String path = request.getRequest().getPathInfo();
    return parsePath(path);
  }

  public static UrnParser parsePath(String path) {
    UrnParser result = new UrnParser();
    if (null == path) {
      result.isUrn = false;
      return result;
    } else if (path.trim().isEmpty()) {
      result.isUrn = false;
      return result;
    }
    // okay have something

    path = path.trim();

    // The fragment is cut before the query, so in "/items/<uuid>?x=1#top" both are removed and
    // only the part after the last slash is tested.
    if (0 <= path.indexOf('#')) {
      path = path.substring(0, path.indexOf('#'));
    }

    if (0 <= path.indexOf('?')) {
      path = path.substring(0, path.indexOf('?'));
    }

    if (0 <= path.lastIndexOf('/')) {
      path = path.substring(path.lastIndexOf('/') + 1);
    }

    try {
      // Stores the normalised form from UUID.toString, so uppercase input comes back lowercase.
      result.urn = UUID.fromString(path).toString();
      result.isUrn = true;
    } catch (IllegalArgumentException e) {
      // not a uuid urn format
      result.isUrn = false;
    }

    return result;
  }

  public boolean isValid() {
    return this.isUrn;
  }

  public String getUrn() {
    return urn;
  }

  /**
   * Throws NullPointerException when no urn was parsed, so check isValid first.
   */
  public UUID getUuid() {
    return UUID.fromString(urn);
  }
}
