/*
 * Collects optional parameter values through chained setters and appends them to a base URL as a
 * query string. Each set field maps to a fixed key from p0 to p7, and p8=app always comes first.
 * build reads the fields without changing them, so one builder can be built more than once.
 */
package de.peltezo.owa.lib.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class URLBuilder {

  private String baseUrl;
  private String deviceId;
  private String appName;
  private String libVersion;
  private String backLink;
  private String timeStamp;
  private String site;
  private String sampleID;
  private String an;

  public URLBuilder setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
    return this;
  }

  public URLBuilder setDeviceId(String deviceId) {
    this.deviceId = deviceId;
    return this;
  }

  public URLBuilder setAppName(String appName) {
    this.appName = appName;
    return this;
  }

  public URLBuilder setBackLink(String backLink) {
    this.backLink = backLink;
    return this;
  }

  public URLBuilder setLibVersion(String libVersion) {
    this.libVersion = libVersion;
    return this;
  }

  public URLBuilder setTimeStamp(String timeStamp) {
    this.timeStamp = timeStamp;
    return this;
  }

  public URLBuilder setSite(String site) {
    this.site = site;
    return this;
  }

  public URLBuilder setSampleID(String sampleID) {
    this.sampleID = sampleID;
    return this;
  }

  public URLBuilder setAn(String an) {
    this.an = an;
    return this;
  }

  

  /**
   * Builds URL with device parameters as getParams.
   * 
   * @return URL string
   */
  public String build() {
    // The list never starts empty, so the size check below always holds and the choice between "?"
    // and "&" depends only on the base URL.
    List<String> components = new ArrayList<String>(Arrays.asList("p8=app"));
    String url = baseUrl;
    // Unset fields are skipped; values are URL encoded, so "&", "=" or spaces in them stay inside.
    if (an != null) {
      components.add("p0=" + encode(an));
    }
    // device id
    if (deviceId != null) {
      components.add("p1=" + encode(deviceId));
    }
    //time stamp
    if (timeStamp != null) {
      components.add("p2=" + encode(timeStamp));
    }
    //sample id
    if (sampleID != null) {
      components.add("p3=" + encode(sampleID));
    }
    //site
    if (site != null) {
      components.add("p4=" + encode(site));
    }
    //app name
    if (appName != null) {
      components.add("p5=" + encode(appName));
    }
    //lib version
    if (libVersion != null) {
      components.add("p6=" + encode(libVersion));
    }
    // back link
    if (backLink != null) {
      components.add("p7=" + encode(backLink));
    }

    // Example: base "/survey" with deviceId "a b" gives "/survey?p8=app&p1=a+b", and base
    // "/survey?x=1" gives "/survey?x=1&p8=app&p1=a+b". baseUrl has to be set, since contains is
    // called on it.
    if (!baseUrl.contains("?") && components.size() > 0) {
      url += "?";
    } else {
      url += "&";
    }
    // build url with app and library information.
    for (String component : components) {
      url += component;
      // Puts an ampersand between components, so none trails the last one.
      if (components.indexOf(component) + 1 < components.size()) {
        url += "&";
      }
    }
    return url;
  }

  private static String encode(String value) {
    try {
      // URLEncoder uses form encoding, so a space becomes "+" rather than %20.
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // The Java platform always supports UTF-8, so this is rethrown as an unchecked error instead
      // of making callers handle a checked exception.
      throw new IllegalStateException(e);
    }
  }

}
