/*
 * Wraps a single SSLSocketFactory taken from a TLS SSLContext that is built with the given trust
 * managers and no key managers, so the client presents no certificate of its own. Every method
 * forwards to that factory unchanged. With null trust managers, SSLContext.init falls back to the
 * JVM's default trust. A GeneralSecurityException while building the context is logged and
 * rethrown as PingException.
 */
package org.miletix.ping.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.log4j.Logger;
import org.miletix.ping.PingException;

/**
 * The socket factory of the client's HTTPS connections: a TLS context that trusts what the
 * given trust managers trust, or what the JVM trusts by default when they are <code>null</code>.
 */
public class PingSSLSocketFactory
   extends SSLSocketFactory
{
   private SSLSocketFactory _factory = null;
   private static Logger _logger = Logger.getLogger(PingSSLSocketFactory.class);
   
   public PingSSLSocketFactory (TrustManager[] trustManagers)
      throws PingException
   {
      if (_logger.isDebugEnabled()) { _logger.debug("Initializing PingSSLSocketFactory"); }
      
      try
      {
         SSLContext context = SSLContext.getInstance("TLS");
         // Null key managers mean no client certificate is offered; a null SecureRandom makes the
         // context use its default source.
         context.init(null, trustManagers, null);
         // Built once; all sockets from this object share the context and its trust manager
         // instances, so certificates a GUIPromptTrustManager adds apply to later handshakes.
         this._factory = context.getSocketFactory();
      }
      catch (GeneralSecurityException gse)
      {
         PingException pex = new PingException(gse);
         _logger.warn(pex);
         throw pex;
      }
   }
   
   public String[] getDefaultCipherSuites ()
   {
      return this._factory.getDefaultCipherSuites();
   }
   
   public String[] getSupportedCipherSuites ()
   {
      return this._factory.getSupportedCipherSuites();
   }
   
   /**
    * Layers TLS over an already connected socket; host and port name the server for the handshake,
    * and autoClose makes closing the TLS socket close the underlying one.
    */
   public Socket createSocket (Socket socket, String host, int port, boolean autoClose)
      throws IOException
   {
      return this._factory.createSocket(socket, host, port, autoClose);
   }
   
   public Socket createSocket (String host, int port)
      throws IOException
   {
      return this._factory.createSocket(host, port);
   }
   
   public Socket createSocket (String host, int port, InetAddress localHost, int localPort)
      throws IOException
   {
      return this._factory.createSocket(host, port, localHost, localPort);
   }
   
   public Socket createSocket (InetAddress host, int port)
      throws IOException
   {
      return this._factory.createSocket(host, port);
   }
   
   public Socket createSocket (InetAddress address, int port, InetAddress localAddress, int localPort)
      throws IOException
   {
      return this._factory.createSocket(address, port, localAddress, localPort);
   }
}
