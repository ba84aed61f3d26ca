package de.peltezo.owa.lib.service.adapter;

import android.content.Context;

import de.ixravan.mobile.SpringMobile;
import de.ixravan.mobile.qsi.QSIClient;

/**
 * Supplies the context and the SpringMobile and QSI clients used by the OWA service.
 */
public interface OWAServiceVendorAdapter {

  public SpringMobile getSpringMobile();

  public QSIClient getQsiClient();
  
  public Context getContext();
}
