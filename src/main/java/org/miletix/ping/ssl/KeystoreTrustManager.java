/*
 * Delegates certificate checks to a trust manager from the JDK's default TrustManagerFactory,
 * initialised from a keystore loaded from a file. The constructor keeps the location and password
 * in protected fields so a subclass can add entries and write the file back. initTrustManager must
 * run again after any change to _keystore for the change to take effect. Load and init failures
 * are logged and rethrown as PingException.
 */
package org.miletix.ping.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;
import org.miletix.ping.PingException;

/**
 * Trusts a server whose certificate chain the certificates in a keystore file trust
 * (certTrustKey "keystore").
 */
public class KeystoreTrustManager
   implements X509TrustManager
{
   /**
    * Shared with subclasses, which may add entries; of the JVM's default keystore type.
    */
   protected KeyStore         _keystore         = null;
   protected String           _keystoreLocation = null;
   protected char[]           _keystorePassword = null;
   private X509TrustManager   _trustManager     = null;
   private static Logger _logger = Logger.getLogger(KeystoreTrustManager.class);
   
   public KeystoreTrustManager (String keystoreLocation, String keystorePassword)
      throws PingException
   {
      this(keystoreLocation, keystorePassword, false);
   }
   
   /**
    * @param mayBeNew Whether a keystore file that doesn't exist yet starts as an empty keystore.
    */
   protected KeystoreTrustManager (String keystoreLocation, String keystorePassword, boolean mayBeNew)
      throws PingException
   {
      if (_logger.isDebugEnabled()) { _logger.debug("Loading keystore " + keystoreLocation); }
      
      // Thrown before any field is set or any file is touched.
      if (keystoreLocation == null)
      {
         throw new PingException("Client not configured with a keystore location");
      }
      this._keystoreLocation = keystoreLocation;
      // A null password stays null and is passed as is to load and, in the subclass, to store.
      this._keystorePassword = keystorePassword == null ? null : keystorePassword.toCharArray();
      
      try
      {
         this._keystore = KeyStore.getInstance(KeyStore.getDefaultType());
         // A missing file gives an empty keystore only when mayBeNew is set; otherwise
         // FileInputStream throws an IOException, which becomes a PingException.
         if (mayBeNew && !new File(keystoreLocation).exists())
         {
            this._keystore.load(null, null);
         }
         else
         {
            InputStream is = new FileInputStream(keystoreLocation);
            try
            {
               this._keystore.load(is, this._keystorePassword);
            }
            finally
            {
               // Closed in finally so that a failed load, such as one with a wrong password, does
               // not leave the file open.
               is.close();
            }
         }
         initTrustManager();
      }
      catch (IOException | GeneralSecurityException e)
      {
         PingException pex = new PingException(e);
         _logger.warn(pex);
         throw pex;
      }
   }
   
   /**
    * Trusts what the keystore trusts now.
    */
   protected void initTrustManager ()
      throws GeneralSecurityException
   {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(this._keystore);
      // Takes the first manager the factory returns, which for the JDK's default algorithm is an
      // X509TrustManager; the previous one is replaced, not changed.
      this._trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
   }
   
   public void checkClientTrusted (X509Certificate[] chain, String authType)
      throws CertificateException
   {
      this._trustManager.checkClientTrusted(chain, authType);
   }
   
   public void checkServerTrusted (X509Certificate[] chain, String authType)
      throws CertificateException
   {
      try
      {
         // Rejections arrive as CertificateException, which GUIPromptTrustManager catches in order
         // to prompt.
         this._trustManager.checkServerTrusted(chain, authType);
      }
      catch (RuntimeException re)
      {
         // The JDK's trust manager over a keystore without certificates fails this way.
         throw new CertificateException(re);
      }
   }
   
   public X509Certificate[] getAcceptedIssuers ()
   {
      // Read from the current inner manager, so the result changes after initTrustManager runs
      // again.
      return this._trustManager.getAcceptedIssuers();
   }
}
