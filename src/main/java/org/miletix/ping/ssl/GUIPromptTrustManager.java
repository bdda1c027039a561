/*
 * Adds a fallback to the keystore check: when the keystore's trust manager rejects a server chain,
 * the leaf certificate's subject, issuer, validity and SHA-256 fingerprint are shown in a Swing
 * yes/no dialog. A yes stores the leaf in the keystore under its fingerprint, writes the whole
 * keystore back to its file and rebuilds the inner trust manager, so later checks accept it
 * without asking. In a headless JVM, or on a no, the original CertificateException is rethrown.
 */
package org.miletix.ping.ssl;

import java.awt.GraphicsEnvironment;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.miletix.ping.PingException;

/**
 * Trusts what a keystore file trusts, and asks the user about any other server certificate
 * (certTrustKey "prompt"). A certificate that the user trusts is added to the keystore file.
 */
public class GUIPromptTrustManager
   extends KeystoreTrustManager
{
   private static Logger _logger = Logger.getLogger(GUIPromptTrustManager.class);
   
   public GUIPromptTrustManager (String keystoreLocation, String keystorePassword)
      throws PingException
   {
      // mayBeNew is true, so a keystore file that does not exist yet starts empty and is first
      // written when the user accepts a certificate.
      super(keystoreLocation, keystorePassword, true);
   }
   
   public void checkServerTrusted (X509Certificate[] chain, String authType)
      throws CertificateException
   {
      try
      {
         super.checkServerTrusted(chain, authType);
      }
      catch (CertificateException ce)
      {
         String fingerprint = null;
         
         try
         {
            // A SHA-256 digest of the DER encoding gives 32 bytes, shown as 64 upper-case hex
            // digits joined by 31 colons, 95 characters in all.
            fingerprint = HexFormat.ofDelimiter(":").withUpperCase().formatHex(
               MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded()));
         }
         catch (GeneralSecurityException gse)
         {
            throw new CertificateException(gse);
         }
         
         // Headlessness is checked first, so no dialog is attempted where none can be shown.
         if (GraphicsEnvironment.isHeadless() || !isTrustedByUser(chain[0], fingerprint))
         {
            if (_logger.isDebugEnabled()) { _logger.debug("Certificate not trusted " + fingerprint); }
            throw ce;
         }
         
         // Remember the certificate in the keystore file.
         try
         {
            // The fingerprint doubles as the alias, so accepting the same certificate again
            // overwrites the same entry.
            this._keystore.setCertificateEntry(fingerprint, chain[0]);
            OutputStream os = new FileOutputStream(this._keystoreLocation);
            try
            {
               this._keystore.store(os, this._keystorePassword);
            }
            finally
            {
               os.close();
            }
            // Builds a new inner trust manager from the updated keystore; the method then returns
            // normally, which accepts this chain.
            initTrustManager();
         }
         catch (IOException | GeneralSecurityException e)
         {
            // A failed write or rebuild rejects the chain even after a yes, while the entry may
            // already be in the in-memory keystore.
            throw new CertificateException(e);
         }
      }
   }
   
   private boolean isTrustedByUser (X509Certificate certificate, String fingerprint)
   {
      String message = "The server's certificate is not trusted yet.\n" +
         "Subject: " + certificate.getSubjectX500Principal() + "\n" +
         "Issuer: " + certificate.getIssuerX500Principal() + "\n" +
         "Valid from " + certificate.getNotBefore() + " to " + certificate.getNotAfter() + "\n" +
         "SHA-256 fingerprint: " + fingerprint + "\n\n" +
         "Trust this certificate?";
      
      // A null parent shows the dialog without an owner window; only YES counts, so closing the
      // dialog counts as no.
      return JOptionPane.showConfirmDialog(null, message, "Ping server certificate",
         JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
   }
}
