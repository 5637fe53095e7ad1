/*
 * Maps each kind of response to its Content-Type value and says whether its output may be
 * gzip-compressed. Request uses both when opening its writer or output stream. Compression
 * defaults to true and is turned off only for JPG, PNG and POST_REDIRECT.
 */
package net.fenvolor.web.request;

/**
 * Defines all request types which can be iterpreted.
 *
 */
public enum RequestProfile {

  ATOM {
    @Override
    public String getContentType() {
      return "application/atom+xml";
    }
  },
  CSS {
    @Override
    public String getContentType() {
      return "text/css";
    }
  },
  HTML {
    @Override
    public String getContentType() {
      return "text/html";
    }
  },
  JAVASCRIPT {
    @Override
    public String getContentType() {
      return "application/javascript";
    }
  },
  JSON {
    @Override
    public String getContentType() {
      return "application/json";
    }
  },
  JPG {
    @Override
    public String getContentType() {
      return "image/jpeg";
    }

    // Overrides the default, so Request never gzips JPEG output even when the client accepts gzip.
    public boolean compress() {
      return false;
    }
  },
  PNG {
    @Override
    public String getContentType() {
      return "image/png";
    }

    public boolean compress() {
      return false;
    }
  },
  POST_REDIRECT {
    @Override
    public String getContentType() {
      // Reuses the HTML value, so both profiles always report the same type.
      return HTML.getContentType();
    }

    public boolean compress() {
      return false;
    }
  },
  XML {
    @Override
    public String getContentType() {
      return "application/xml";
    }
  },
  EXCEL_XLSX {
    @Override
    public String getContentType() {
      return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    }
  };

  public abstract String getContentType();

  public boolean compress() {
    return true;
  }

}
