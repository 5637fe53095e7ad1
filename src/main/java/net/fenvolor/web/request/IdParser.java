package net.fenvolor.web.request;

/**
 * A class to use when requests need to parse a long value id out Uri path.
 *
 */
public class IdParser {

  private Long id;
  private boolean isValid = false;

  /**
   * Used to work out if the id is valid, and if
   * a valid id is present.
   *
   * @return true if a valid id was present
   */
  public boolean isValid() {
    return isValid;
  }

  public Long getId() {
    return id;
  }

  private IdParser() {

  }

  /**
   * Construction method.
   *
   * @param path the input path
   * @return a parser built against the path
   */
  public static IdParser parsePath(String path) {
    IdParser result = new IdParser();
    if (null == path) {
      return result;
    } else if (path.trim().isEmpty()) {
      return result;
    }
    // okay have something, pick out the data section
    // Assume that we are looking for the id as the last section of the path;
    StringBuilder data = new StringBuilder();
    data.append(path.trim());

    // The fragment is cut first, then the query, then everything up to the last slash, so
    // "/item/42?x=1#top" leaves "42".
    if (0 <= data.indexOf("#")) {
      data.delete(data.indexOf("#"), data.length());
    }

    if (0 <= data.indexOf("?")) {
      data.delete(data.indexOf("?"), data.length());
    }

    if (0 <= data.lastIndexOf("/")) {
      data.delete(0, data.lastIndexOf("/") + 1);
    }

    // A non-numeric, empty or out-of-range remainder leaves isValid false and id null. A path
    // ending in "/" always fails here.
    try {
      result.id = Long.parseLong(data.toString());
      result.isValid = true;
    } catch (NumberFormatException e) {
      // not a valid id
    }


    return result;
  }
}
