/*
 * Trust manager whose checks never throw, so every client and server chain is accepted. Server
 * checks only log the leaf's subject at debug level, reading chain[0] just when debug is enabled,
 * and no issuers are advertised.
 */
package org.miletix.ping.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

/**
 * Trusts every server (certTrustKey "all").
 */
public class LaxTrustManager
   implements X509TrustManager
{
   private static Logger _logger = Logger.getLogger(LaxTrustManager.class);
   
   public void checkClientTrusted (X509Certificate[] chain, String authType)
   {
   }
   
   public void checkServerTrusted (X509Certificate[] chain, String authType)
   {
      if (_logger.isDebugEnabled()) { _logger.debug("Trusting " + chain[0].getSubjectX500Principal()); }
   }
   
   public X509Certificate[] getAcceptedIssuers ()
   {
      return new X509Certificate[0];
   }
}
