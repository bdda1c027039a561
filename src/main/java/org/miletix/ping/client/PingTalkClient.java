/*
 * Declares the calls a client makes to a Ping server: authenticate once to get a result holding an
 * actor ticket, then pass that ticket to the record, CDDM and query calls. Each call returns a
 * typed result or throws PingException, and the constants name configuration keys and trust-mode
 * values.
 */
package org.miletix.ping.client;

import org.miletix.ping.PingException;
import org.miletix.ping.xml.cddm.CddmType;
import org.miletix.ping.xml.record.CredentialsType;
import org.miletix.ping.xml.record.PingRecordType;
import org.miletix.ping.xml.talk.AddCddmResultType;
import org.miletix.ping.xml.talk.AddResultType;
import org.miletix.ping.xml.talk.AuthenticateResultType;
import org.miletix.ping.xml.talk.CreateResultType;
import org.miletix.ping.xml.talk.QueryResultType;
import org.miletix.ping.xml.talk.ReadResultType;
import org.miletix.ping.xml.talk.UpdateResultType;
import org.w3c.dom.Element;

public interface PingTalkClient
{
   /**
    * Keys into the configuration map given to the implementation, which reads the server location
    * as a URL string and the validation flag as a Boolean.
    */
   public static final String SERVER_LOCATION      = "serverLocation";
   public static final String KEYSTORE_LOCATION    = "keystoreLocation";
   public static final String KEYSTORE_PASSWORD    = "keystorePassword";
   public static final String CERT_TRUST_KEY       = "certTrustKey";
   public static final String VALIDATE_REQUESTS    = "validateRequests";
   /**
    * Values of the certTrustKey property that choose a trust manager; the keystore and prompt
    * modes also read the keystore location and password.
    */
   public static final String ALL_CERTS_ACCEPTED   = "all";
   public static final String PROMPT_CERTS_ACCEPTED   = "prompt";
   public static final String KEYSTORE_CERTS_ACCEPTED   = "keystore";
   
   public AuthenticateResultType authenticate (String pingId, String password)
      throws PingException;
   
   public AuthenticateResultType authenticate (String pingId, CredentialsType credentials)
      throws PingException;
   
   public AddCddmResultType addCddm (String actorTicket, String pingId, CddmType cddm)
      throws PingException;

   public CreateResultType createRecord (String actorTicket, PingRecordType record)
	 throws PingException;

   public ReadResultType readRecord (String actorTicket, String pingId)
      throws PingException;
   
   public UpdateResultType updateElement (String actorTicket, String pingId, String xpathLocation, Element element)
      throws PingException;
   
   public AddResultType addElement (String actorTicket, String pingId, String xpathLocation, Element element)
      throws PingException;
   
   public QueryResultType query (String actorTicket, String query)
      throws PingException;
   
   public String getProperty (String key);
}
