package net.fenvolor.web.request;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Escaping helper class.
 *
 */
public class Escaper {

  private static final String UTF8 = "UTF-8";

  /**
   * Helper to escape Urls.
   *
   * @param href the input url
   * @return the encoded url
   */
  public static String escapeUrl(String href) {
    String output = StringEscapeUtils.escapeHtml4(href);
    // escapeHtml4 leaves spaces untouched. They are turned into "+" only after the HTML escaping.
    return output.replaceAll(" ", "+");
  }

  /**
   * Escape general HTML content. This may include things like
   * head title, paragraphs etc.
   *
   * @param content the input string
   * @return the escaped content.
   */
  public static String escapeHtml(String content) {
    return StringEscapeUtils.escapeHtml4(content);
  }

}
