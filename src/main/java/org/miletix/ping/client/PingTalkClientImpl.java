package org.miletix.ping.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.Validator;
import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.miletix.ping.PingException;
import org.miletix.ping.xml.cddm.CddmType;
import org.miletix.ping.xml.record.Credentials;
import org.miletix.ping.xml.record.CredentialsType;
import org.miletix.ping.xml.record.PasswordType;
import org.miletix.ping.xml.record.PingRecordType;
import org.miletix.ping.xml.talk.AddAction;
import org.miletix.ping.xml.talk.AddCddmAction;
import org.miletix.ping.xml.talk.AddCddmResultType;
import org.miletix.ping.xml.talk.AddResultType;
import org.miletix.ping.xml.talk.AuthenticateAction;
import org.miletix.ping.xml.talk.AuthenticateResultType;
import org.miletix.ping.xml.talk.CreateAction;
import org.miletix.ping.xml.talk.CreateResultType;
import org.miletix.ping.xml.talk.ObjectFactory;
import org.miletix.ping.xml.talk.QueryAction;
import org.miletix.ping.xml.talk.QueryResultType;
import org.miletix.ping.xml.talk.ReadAction;
import org.miletix.ping.xml.talk.ReadResultType;
import org.miletix.ping.xml.talk.Request;
import org.miletix.ping.xml.talk.Response;
import org.miletix.ping.xml.talk.StatusType;
import org.miletix.ping.xml.talk.UpdateAction;
import org.miletix.ping.xml.talk.UpdateResultType;
import org.w3c.dom.Element;

/**
 * Sends each operation to the Ping server as one marshalled Request over a new URL connection and
 * unmarshals the Response. Operations throw PingException on transport, JAXB or non-SUCCESS
 * failures. They return null when no response arrives or the expected result part is missing.
 */
public class PingTalkClientImpl
   implements PingTalkClient
{
   /**
    * One context serves all marshalling; marshallers, unmarshallers and validators are created per
    * request.
    */
   private JAXBContext    _context      = null;
   private ObjectFactory	             _talkFactory = null;
   private org.miletix.ping.xml.record.ObjectFactory _recFactory = null;
   /**
    * Private copy of the constructor's map, always read while holding its own lock.
    */
   private Map             _properties  = null;
   private URL             _serverLocation    = null;
   private SSLSocketFactory               _socketFactory    = null;
   private static Logger _logger      = Logger.getLogger(PingTalkClientImpl.class);
   
   /**
    * A null map counts as empty. Fails with PingException if the JAXB context cannot be built or
    * the server location is missing or malformed.
    */
   public PingTalkClientImpl (Map properties)
		 throws PingException
   {
      if (_logger.isInfoEnabled()) { _logger.info("Initializing PingTalkClientImpl"); }
      
      // Create one JAXBContext to use throughout this PingTalkClientImpl object.
	    try
	    {
		    // The colon-separated package list lets one context marshal talk requests that embed
		    // record, pid and cddm content.
		    this._context = JAXBContext.newInstance(
           "org.miletix.ping.xml.talk:" +
			     "org.miletix.ping.xml.record:" +
           "org.miletix.ping.xml.pid:" +
           "org.miletix.ping.xml.cddm");
	    }
	    catch (JAXBException jaxbe)
	    {
			    PingException pex = new PingException(jaxbe);
			    _logger.warn(pex);
			    throw pex;
	    }
      
      // Create one ObjectFactory to use throughout this PingTalkClientImpl object.
      this._talkFactory = new ObjectFactory();
      this._recFactory = new org.miletix.ping.xml.record.ObjectFactory();
      
      // Get the configuration properties for this client.
      if (properties == null)
      {
         _properties = new HashMap();
      }
      else
      {
         // Copied so later changes to the caller's map are not seen. The copy must exist before
         // getServerLocation and getTrustManagers, which both read it.
         _properties = new HashMap(properties);
      }
      
      // Parse the server location.
      this._serverLocation = getServerLocation();
      
      // Initialize PingSSLSocketFactory
      this._socketFactory = new org.miletix.ping.ssl.PingSSLSocketFactory(getTrustManagers());
		  // Both calls change JVM-wide state and run again for every instance. addProvider returns
		  // -1 and changes nothing once the provider is already installed.
		  java.security.Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());
		  System.setProperty("java.protocol.handler.pkgs","javax.net.ssl");
      
      if (_logger.isInfoEnabled()) { _logger.info("PingTalkClientImpl Initialized"); }
   }
   
   public String getProperty (String key)
   {
      if (_logger.isInfoEnabled()) { _logger.info("Retrieving property " + key); }
      
      // A value that is not a String makes the cast throw ClassCastException.
      synchronized (_properties)
      {
         return (String) _properties.get(key);
      }
   }
   
   /**
    * Returns null unless the server reports SUCCESS with a result holding a Cddm.
    */
   public AddCddmResultType addCddm (String actorTicket, String pingId, CddmType cddm)
      throws PingException
   {
      if (_logger.isInfoEnabled()) { _logger.info("Adding Cddm"); }
      
      Response           pingResponse = null;
      Request            pingRequest  = null;
      AddCddmAction          aAction      = null;
      StatusType         status       = null;
      AddCddmResultType      cddmResult   = null;
      PingException			   pex			    = null;
		  
      if (_logger.isDebugEnabled()) { _logger.debug("Preparing to initialize request"); }
      
      // Retrieve an initialized Request object to hold our request.
      pingRequest = getInitializedRequest(actorTicket);
      
      try
      {
         // Create the actual AddCddmAction document.
         aAction = this._talkFactory.createAddCddmAction();
         aAction.setPingId(pingId);
         aAction.setCddm(cddm);
         
         // Add the AddCddmAction to the Request request.
         pingRequest.setAddCddmAction(aAction);
         
         if (_logger.isDebugEnabled()) { _logger.debug("Preparing to send request"); }
         
         // Make the actual HTTP connection to the Ping Server.
         pingResponse = sendRequest(pingRequest);
      }
      catch (JAXBException je)
      {
         pex = new PingException(je);
         _logger.warn(pex);
         throw pex;
      }
      
      // The response sent back from the Ping Server was not NULL.
		  // Get the status of its creation (SUCCESS|FAILURE).
		  if (pingResponse != null)
		  {
         if (_logger.isDebugEnabled()) { _logger.debug("Received response"); }
         
			  // The status and its status code are assumed present, since isStatusSuccess
			  // dereferences both.
			  status = pingResponse.getStatus();
			  
			  // The response sent back from the Ping Server returned a bad status code.
			  if (!isStatusSuccess(status))
			  {
				  // Throw an exception explaining the non-SUCCESS Status.
				  pex = new PingException("Error adding CDDM to record - " + status.getStatusMessage());
				  if (_logger.isDebugEnabled()) { _logger.debug(pex); }
				  throw pex;
			  }
			  
			  cddmResult = pingResponse.getAddCddmResult();
			  
			  // If we receive a SUCCESS status code, we better have received an AddCddmResult also.
			  if (cddmResult == null || cddmResult.getCddm() == null)
			  {
				  if (_logger.isDebugEnabled()) { _logger.debug("Returning NULL"); }
				  return null;
			  }
         
         if (_logger.isDebugEnabled()) { _logger.debug("Returning result"); }
			  return cddmResult;
		   }
      
      if (_logger.isDebugEnabled()) { _logger.debug("Returning NULL"); }
      return null;
   }
   
   /**
    * Wraps the plain password in a Credentials element and delegates to the Credentials overload.
    */
   public AuthenticateResultType authenticate (String pingId, String password)
      throws PingException
   {
      if (_logger.isInfoEnabled()) { _logger.info("Authenticating with pingId and password"); }
      
      Credentials        credentials = null;
      PasswordType pt = null;
		  
      try
      {
         if (_logger.isDebugEnabled()) { _logger.debug("Creating Credentials"); }
         
		     credentials = this._recFactory.createCredentials();
		     pt = this._recFactory.createPasswordType();
      }
      catch (JAXBException jaxbe)
      {
		     PingException pex = new PingException(jaxbe);
		     _logger.warn(pex);
		     throw pex;
      }
		 pt.setValue(password);
		 credentials.setPassword(pt);
      
      return authenticate(pingId, credentials);
   }
   
   /**
    * Returns null unless the result carries an actor ticket, which the other operations take as
    * their actorTicket argument.
    */
   public AuthenticateResultType authenticate (String pingId, CredentialsType credentials)
      throws PingException
   {
      if (_logger.isInfoEnabled()) { _logger.info("Authenticating with pingId and Credentials"); }
      
      Response           pingResponse = null;
      Request            pingRequest  = null;
      AuthenticateAction     aAction      = null;
      StatusType         status       = null;
      AuthenticateResultType authResult   = null;
      PingException			   pex			    = null;
		  
      if (_logger.isDebugEnabled()) { _logger.debug("Preparing to initialize request"); }
      
      // Retrieve an initialized Request object to hold our request.
      pingRequest = getInitializedRequest(null);
      
      try
      {
         // Create the actual AuthenticateAction document.
         aAction = this._talkFactory.createAuthenticateAction();
         aAction.setPingId(pingId);
 		   aAction.setCredentials(credentials);
		     
         // Add the AuthenticateAction to the Request request.
         pingRequest.setAuthenticateAction(aAction);
         
         if (_logger.isDebugEnabled()) { _logger.debug("Preparing to send request"); }
         
         // Make the actual HTTP connection to the Ping Server.
         pingResponse = sendRequest(pingRequest);
      }
      catch (JAXBException je)
      {
         pex = new PingException(je);
         _logger.warn(pex);
         throw pex;
      }
      
      // The response sent back from the Ping Server was not NULL.
		  // Get the status of its creation (SUCCESS|FAILURE).
		  if (pingResponse != null)
		  {
         if (_logger.isDebugEnabled()) { _logger.debug("Received response"); }
         
			  status = pingResponse.getStatus();
			  
			  // The response sent back from the Ping Server returned a bad status code.
			  if (!isStatusSuccess(status))
			  {
				  // Throw an exception explaining the non-SUCCESS Status.
				  pex = new PingException("Error authenticating user - " + status.getStatusMessage());
				  if (_logger.isDebugEnabled()) { _logger.debug(pex); }
				  throw pex;
			  }
			  
			  authResult = pingResponse.getAuthenticateResult();
			  
			  // If we receive a SUCCESS status code, we better have received an AuthenticateResult also.
			  if (authResult == null || authResult.getActorTicket() == null)
			  {
				  if (_logger.isDebugEnabled()) { _logger.debug("Returning NULL"); }
				  return null;
			  }
         
         if (_logger.isDebugEnabled()) { _logger.debug("Returning result"); }
			  return authResult;
		   }
      
      if (_logger.isDebugEnabled()) { _logger.debug("Returning NULL"); }
      return null;
   }
   
   /**
    * Returns null unless the result contains a PingRecord.
    */
   public CreateResultType createRecord (String actorTicket, PingRecordType record)
		 throws PingException
   {
      if (_logger.isInfoEnabled()) { _logger.info("Creating record"); }
      
      Response           pingResponse = null;
      Request            pingRequest  = null;
      CreateAction       cAction      = null;
      StatusType         status       = null;
      CreateResultType   createResult = null;
      PingException			   pex			    = null;
		  
      if (_logger.isDebugEnabled()) { _logger.debug("Preparing to initialize request"); }
      
      // Retrieve an initialized Request object to hold our request.
      pingRequest = getInitializedRequest(actorTicket);
      
      try
      {
         // Create the actual CreateAction document.
         cAction = this._talkFactory.createCreateAction();
         cAction.setPingRecord(record);
		     
         // Add the CreateAction to the Request request.
         pingRequest.setCreateAction(cAction);
         
         if (_logger.isDebugEnabled()) { _logger.debug("Preparing to send request"); }
         
         // Make the actual HTTP connection to the Ping Server.
         pingResponse = sendRequest(pingRequest);
      }
      catch (JAXBException je)
      {
         pex = new PingException(je);
         _logger.warn(pex);
         throw pex;
      }
      
      // The response sent back from the Ping Server was not NULL.
		  // Get the status of its creation (SUCCESS|FAILURE).
		  if (pingResponse != null)
		  {
         if (_logger.isDebugEnabled()) { _logger.debug("Received response"); }
         
			  status = pingResponse.getStatus();
			  
			  // The response sent back from the Ping Server returned a bad status code.
			  if (!isStatusSuccess(status))
			  {
				  // Throw an exception explaining the non-SUCCESS Status.
				  pex = new PingException("Error creating record - " + status.getStatusMessage());
				  if (_logger.isDebugEnabled()) { _logger.debug(pex); }
				  throw pex;
			  }
			  
			  createResult = pingResponse.getCreateResult();
			  
			  // If we receive a SUCCESS status code, we better have received a PingRecord also.
			  if (createResult == null || createResult.getPingRecord() == null)
			  {
				  if (_logger.isDebugEnabled()) { _logger.debug("Returning NULL"); }
				  return null;
			  }
         
         if (_logger.isDebugEnabled()) { _logger.debug("Returning result"); }
			  return createResult;
		   }
      
      if (_logger.isDebugEnabled()) { _logger.debug("Returning NULL"); }
      return null;
   }
   
   /**
    * Returns null unless the result contains a PingRecord.
    */
   public ReadResultType readRecord (String actorTicket, String pingId)
      throws PingException
   {
      if (_logger.isInfoEnabled()) { _logger.info("Reading record"); }
      
      Response           pingResponse = null;
      Request            pingRequest  = null;
      ReadAction         rAction      = null;
      StatusType         status       = null;
      ReadResultType         readResult   = null;
      PingException			   pex			    = null;
		  
      if (_logger.isDebugEnabled()) { _logger.debug("Preparing to initialize request"); }
      
      // Retrieve an initialized Request object to hold our request.
      pingRequest = getInitializedRequest(actorTicket);
      
      try
      {
         // Create the actual ReadAction document.
         rAction = this._talkFactory.createReadAction();
         rAction.setPingId(pingId);
		     
         // Add the ReadAction to the Request request.
         pingRequest.setReadAction(rAction);
         
         if (_logger.isDebugEnabled()) { _logger.debug("Preparing to send request"); }
         
         // Make the actual HTTP connection to the Ping Server.
         pingResponse = sendRequest(pingRequest);
      }
      catch (JAXBException je)
      {
         pex = new PingException(je);
         _logger.warn(pex);
         throw pex;
      }
      
      // The response sent back from the Ping Server was not NULL.
		  // Get the status of its creation (SUCCESS|FAILURE).
		  if (pingResponse != null)
		  {
         if (_logger.isDebugEnabled()) { _logger.debug("Received response"); }
         
			  status = pingResponse.getStatus();
			  
			  // The response sent back from the Ping Server returned a bad status code.
			  if (!isStatusSuccess(status))
			  {
				  // Throw an exception explaining the non-SUCCESS Status.
				  pex = new PingException("Error reading record - " + status.getStatusMessage());
				  if (_logger.isDebugEnabled()) { _logger.debug(pex); }
				  throw pex;
			  }
			  
			  readResult = pingResponse.getReadResult();
			  
			  // If we receive a SUCCESS status code, we better have received a PingRecord also.
			  if (readResult == null || readResult.getPingRecord() == null)
			  {
				  if (_logger.isDebugEnabled()) { _logger.debug("Returning NULL"); }
				  return null;
			  }
         
         if (_logger.isDebugEnabled()) { _logger.debug("Returning result"); }
			  return readResult;
		   }
      
      if (_logger.isDebugEnabled()) { _logger.debug("Returning NULL"); }
      return null;
   }
   
   /**
    * The element is sent with xPathLocation for record pingId. Returns null unless the result
    * holds an element.
    */
   public UpdateResultType updateElement (String actorTicket, String pingId, String xPathLocation, Element element)
      throws PingException
   {
      if (_logger.isInfoEnabled()) { _logger.info("Updating element"); }
      
      Response           pingResponse = null;
      Request            pingRequest  = null;
      UpdateAction       uAction      = null;
      StatusType         status       = null;
      UpdateResultType     updateResult = null;
      PingException			   pex			    = null;
		  
      if (_logger.isDebugEnabled()) { _logger.debug("Preparing to initialize request"); }
      
      // Retrieve an initialized Request object to hold our request.
      pingRequest = getInitializedRequest(actorTicket);
      
      try
      {
         // Create the actual UpdateAction document.
         uAction = this._talkFactory.createUpdateAction();
         uAction.setPingId(pingId);
         uAction.setXPathLocation(xPathLocation);
         uAction.setAny(element);
		     
         // Add the UpdateAction to the Request request.
         pingRequest.setUpdateAction(uAction);
         
         if (_logger.isDebugEnabled()) { _logger.debug("Preparing to send request"); }
         
         // Make the actual HTTP connection to the Ping Server.
         pingResponse = sendRequest(pingRequest);
      }
      catch (JAXBException je)
      {
         pex = new PingException(je);
         _logger.warn(pex);
         throw pex;
      }
      
      // The response sent back from the Ping Server was not NULL.
		  // Get the status of its creation (SUCCESS|FAILURE).
		  if (pingResponse != null)
		  {
         if (_logger.isDebugEnabled()) { _logger.debug("Received response"); }
         
			  status = pingResponse.getStatus();
			  
			  // The response sent back from the Ping Server returned a bad status code.
			  if (!isStatusSuccess(status))
			  {
				  // Throw an exception explaining the non-SUCCESS Status.
				  pex = new PingException("Error updating record - " + status.getStatusMessage());
				  if (_logger.isDebugEnabled()) { _logger.debug(pex); }
				  throw pex;
			  }
			  
			  updateResult = pingResponse.getUpdateResult();

			  // If we receive a SUCCESS status code, we better have received the updated element also.
			  if (updateResult == null || updateResult.getAny() == null)
			  {
				  if (_logger.isDebugEnabled()) { _logger.debug("Returning NULL"); }
				  return null;
			  }
         
         if (_logger.isDebugEnabled()) { _logger.debug("Returning result"); }
			  return updateResult;
		   }
      
      if (_logger.isDebugEnabled()) { _logger.debug("Returning NULL"); }
      return null;	  
   }
   
   /**
    * The element is sent with xPathLocation for record pingId. Returns null unless the result
    * holds an element.
    */
   public AddResultType addElement (String actorTicket, String pingId, String xPathLocation, Element element)
      throws PingException
   {
      if (_logger.isInfoEnabled()) { _logger.info("Adding element"); }
      
      Response           pingResponse = null;
      Request            pingRequest  = null;
      AddAction          aAction      = null;
      StatusType         status       = null;
      AddResultType      addResult   = null;
      PingException			   pex			    = null;
		  
      if (_logger.isDebugEnabled()) { _logger.debug("Preparing to initialize request"); }
      
      // Retrieve an initialized Request object to hold our request.
      pingRequest = getInitializedRequest(actorTicket);
      
      try
      {
         // Create the actual AddAction document.
         aAction = this._talkFactory.createAddAction();
         aAction.setPingId(pingId);
         aAction.setXPathLocation(xPathLocation);
         aAction.setAny(element);
		     
         // Add the AddAction to the Request request.
         pingRequest.setAddAction(aAction);
         
         if (_logger.isDebugEnabled()) { _logger.debug("Preparing to send request"); }
         
         // Make the actual HTTP connection to the Ping Server.
         pingResponse = sendRequest(pingRequest);
      }
      catch (JAXBException je)
      {
         pex = new PingException(je);
         _logger.warn(pex);
         throw pex;
      }
      
      // The response sent back from the Ping Server was not NULL.
		  // Get the status of its creation (SUCCESS|FAILURE).
		  if (pingResponse != null)
		  {
         if (_logger.isDebugEnabled()) { _logger.debug("Received response"); }
         
			  status = pingResponse.getStatus();
			  
			  // The response sent back from the Ping Server returned a bad status code.
			  if (!isStatusSuccess(status))
			  {
				  // Throw an exception explaining the non-SUCCESS Status.
				  pex = new PingException("Error adding element to record - " + status.getStatusMessage());
				  if (_logger.isDebugEnabled()) { _logger.debug(pex); }
				  throw pex;
			  }
			  
			  addResult = pingResponse.getAddResult();

			  // If we receive a SUCCESS status code, we better have received the added element also.
			  if (addResult == null || addResult.getAny() == null)
			  {
				  if (_logger.isDebugEnabled()) { _logger.debug("Returning NULL"); }
				  return null;
			  }
         
         if (_logger.isDebugEnabled()) { _logger.debug("Returning result"); }
			  return addResult;
		   }
      
      if (_logger.isDebugEnabled()) { _logger.debug("Returning NULL"); }
      return null;
   }
   
   /**
    * Returns null unless the result carries a ping id.
    */
   public QueryResultType query (String actorTicket, String query)
      throws PingException
   {
      if (_logger.isInfoEnabled()) { _logger.info("Querying"); }
      
      Response           pingResponse = null;
      Request            pingRequest  = null;
      QueryAction        qAction      = null;
      StatusType         status       = null;
      QueryResultType        queryResult  = null;
      PingException			   pex			    = null;
		  
      if (_logger.isDebugEnabled()) { _logger.debug("Preparing to initialize request"); }
      
      // Retrieve an initialized Request object to hold our request.
      pingRequest = getInitializedRequest(actorTicket);
      
      try
      {
         // Create the actual QueryAction document.
         qAction = this._talkFactory.createQueryAction();
         qAction.setQuery(query);
		     
         // Add the QueryAction to the Request request.
         pingRequest.setQueryAction(qAction);
         
         if (_logger.isDebugEnabled()) { _logger.debug("Preparing to send request"); }
         
         // Make the actual HTTP connection to the Ping Server.
         pingResponse = sendRequest(pingRequest);
      }
      catch (JAXBException je)
      {
         pex = new PingException(je);
         _logger.warn(pex);
         throw pex;
      }
      
      // The response sent back from the Ping Server was not NULL.
		  // Get the status of its creation (SUCCESS|FAILURE).
		  if (pingResponse != null)
		  {
         if (_logger.isDebugEnabled()) { _logger.debug("Received response"); }
         
			  status = pingResponse.getStatus();
			  
			  // The response sent back from the Ping Server returned a bad status code.
			  if (!isStatusSuccess(status))
			  {
				  // Throw an exception explaining the non-SUCCESS Status.
				  pex = new PingException("Error querying - " + status.getStatusMessage());
				  if (_logger.isDebugEnabled()) { _logger.debug(pex); }
				  throw pex;
			  }
			  
			  queryResult = pingResponse.getQueryResult();

			  // If we receive a SUCCESS status code, we better have received a ping id also.
			  if (queryResult == null || queryResult.getPingId() == null)
			  {
				  if (_logger.isDebugEnabled()) { _logger.debug("Returning NULL"); }
				  return null;
			  }
         
         if (_logger.isDebugEnabled()) { _logger.debug("Returning result"); }
			  return queryResult;
		   }
      
      if (_logger.isDebugEnabled()) { _logger.debug("Returning NULL"); }
      return null;
   }
   
   /**
    * QName equality compares namespace URI and local part only, so the prefix the server uses does
    * not matter. A null status or status code throws NullPointerException.
    */
   private boolean isStatusSuccess (StatusType status)
	  throws PingException
   {
      if (_logger.isDebugEnabled()) { _logger.debug("Checking if status equals \"SUCCESS\""); }
      
		  // The status code value is a QName rather than a simple string.
		  QName statusResult = status.getStatusCode().getValue();
      
		  // The QName the server responds with on success.
		  QName success = new QName("org.miletix.ping.status-code", "SUCCESS");
		
		  // Any other status code counts as a failure.
		  return success.equals(statusResult);
   }
   
   /**
    * Every request gets a fresh random id, version 1.0 and the current time as IssueInstant. The
    * ticket is set only when non-null.
    */
   private Request getInitializedRequest (String actorTicket)
      throws PingException
   {
      if (_logger.isDebugEnabled()) { _logger.debug("Initializing request"); }
      
      Request pingRequest = null;
      PingException pex = null;
      
      try
      {
         pingRequest = this._talkFactory.createRequest();
         
         // Set the Request object's RequestId, MajorVersion, MinorVersion, IssueInstant, and ActorTicket elements.
		     try
		     {
			      // A new SecureRandom is made per request. The 16 bytes are read as a signed
			      // two's-complement number, so the id ranges from -2^127 to 2^127-1. A first byte
			      // of 0x80 or above gives a negative id, up to 40 characters with the minus sign.
			      SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
			      byte[] b = new byte[16];
			      sr.nextBytes(b);
			      BigInteger bi = new BigInteger(b);
			      pingRequest.setRequestId(bi.toString());
		     }
		     catch (NoSuchAlgorithmException nsae)
		     {
			      PingException pnsae = new PingException(nsae);
			      _logger.warn(pnsae);
            throw pnsae;
		     }
		     pingRequest.setMajorVersion(new BigInteger("1"));
		     pingRequest.setMinorVersion(new BigInteger("0"));
		     // A new GregorianCalendar holds the current instant in the default time zone.
		     pingRequest.setIssueInstant(new GregorianCalendar());
         if (actorTicket != null)
         {
		        pingRequest.setActorTicket(actorTicket);
         }
      }
      catch (JAXBException je)
      {
         pex = new PingException(je);
         _logger.warn(pex);
         throw pex;
      }
      
      if (_logger.isDebugEnabled()) { _logger.debug("Returning initialized request"); }
      return pingRequest;
   }
   
   /**
    * Sends a valid <code>Request</code> object to the server.
    * @param pingRequest A <code>Request</code> object to be sent to the server.
    * @return A <code>Response</code> object sent from the server.
    */
   private Response sendRequest (Request pingRequest)
      throws PingException
   {
      if (_logger.isDebugEnabled()) { _logger.debug("Sending request"); }
      
		  URLConnection			cnx				  = null;
		  Marshaller				  marshaller		= null;
		  Unmarshaller			  unmarshaller	= null;
		  OutputStream			  os				  = null;
		  InputStream				  is				  = null;
		  Response				    pingResponse	= null;
		  PingException			pex				  = null;
		  
		  try
		  {
			  // Each call opens a new connection; nothing is reused between requests.
			  cnx = this._serverLocation.openConnection();
			  marshaller = this._context.createMarshaller();
			  unmarshaller = this._context.createUnmarshaller();
           
    		  // Runs before connect(), so an invalid request fails without network traffic. It is
    		  // skipped unless VALIDATE_REQUESTS maps to Boolean.TRUE.
    		  if (this.isValidating())
    		  {
    			  Validator validator = this._context.createValidator();
    			  validator.validate(pingRequest);
    		  }
        
			  // If it is an SSL connection, ensure that the PingSSLSocketFactory is used.
			  if (cnx instanceof HttpsURLConnection)
			  {
               if (_logger.isDebugEnabled()) { _logger.debug("Connection is over SSL"); }
               
				  ((HttpsURLConnection)cnx).setSSLSocketFactory(this._socketFactory);
			  }
        
			  // Prepare the connection to send and receive data.
			  cnx.setAllowUserInteraction(true);
			  // Input and output must be enabled before connect(); URLConnection rejects these
			  // settings once connected.
			  cnx.setDoInput(true);		// we want to read from the server
	     	cnx.setDoOutput(true);		// we want to write to the server
	     	cnx.connect();
           
	     	os = cnx.getOutputStream();
        
        if (_logger.isDebugEnabled()) { _logger.debug("Writing request to stream"); }
        
	     	// The request body must be complete before getInputStream, which for HTTP waits for
	     	// the server's reply. An HTTP error status there raises IOException, which becomes
	     	// PingException.
	     	marshaller.marshal(pingRequest, os);
        
        if (_logger.isDebugEnabled()) { _logger.debug("Reading response from stream"); }
        
	     	is = cnx.getInputStream();
	     	// A root element other than Response makes the cast throw ClassCastException, which is
	     	// not wrapped in PingException.
	     	pingResponse = (Response) unmarshaller.unmarshal(is);
		  }
		  catch (IOException ioe)
		  {
			  pex = new PingException(ioe);
			  _logger.warn(pex);
            throw pex;
		  }
		  catch (JAXBException je)
		  {
			  pex = new PingException(je);
			  _logger.warn(je);
            throw pex;
		  }
		  finally
		  {
			  // Close failures are only logged, so they never replace an exception already thrown
			  // from the try block.
			  if (os != null)
			  {
				  try
				  {
					  os.close();
				  }
				  catch (IOException oioe)
				  {
                  if (_logger.isDebugEnabled()) { _logger.debug("Error closing output stream"); }
				  }
			  }
			  if (is != null)
			  {
				  try
				  {
					  is.close();
				  }
				  catch (IOException iioe)
				  {
                  if (_logger.isDebugEnabled()) { _logger.debug("Error closing input stream"); }
				  }
			  }
		  }
      
      if (_logger.isDebugEnabled()) { _logger.debug("Returning response"); }
      return pingResponse;
   }
   
   /**
    * A missing SERVER_LOCATION value ends in PingException, just like a malformed one. A
    * non-String value throws ClassCastException instead.
    */
   private URL getServerLocation ()
      throws PingException
   {
      URL serverLocation = null;
      
      try
      {
		  synchronized (_properties) {
			  serverLocation = new URL((String) this._properties.get(PingTalkClient.SERVER_LOCATION));
		  }
      	  return serverLocation;
      }
      catch (MalformedURLException mue)
      {
		  throw new PingException("Client not configured with a valid server location");
      }
   }
   
   /**
    * Returns null when CERT_TRUST_KEY is absent or has any other value. It also returns null when
    * building a manager throws PingException, which is logged only at debug level.
    */
   private TrustManager[] getTrustManagers ()
   {
      TrustManager []	trustManagers = null;
	  		
		try
		{
		  if (ALL_CERTS_ACCEPTED.equals(getProperty(PingTalkClient.CERT_TRUST_KEY)))
		  {
			  trustManagers = new TrustManager[] { new org.miletix.ping.ssl.LaxTrustManager() };
		  }
		  else if (KEYSTORE_CERTS_ACCEPTED.equals(getProperty(PingTalkClient.CERT_TRUST_KEY)))
		  {
			  trustManagers = new TrustManager[] { new org.miletix.ping.ssl.KeystoreTrustManager(getProperty(PingTalkClient.KEYSTORE_LOCATION), 
																   										                      getProperty(PingTalkClient.KEYSTORE_PASSWORD)) };
		  }
      else if (PROMPT_CERTS_ACCEPTED.equals(getProperty(PingTalkClient.CERT_TRUST_KEY)))
      {
        // The prompt and keystore modes both take the keystore location and password properties.
        trustManagers = new TrustManager[] { new org.miletix.ping.ssl.GUIPromptTrustManager(getProperty(PingTalkClient.KEYSTORE_LOCATION), 
                                                                                         getProperty(PingTalkClient.KEYSTORE_PASSWORD)) };
      }
		}
		catch (PingException pe)
		{
         if (_logger.isDebugEnabled()) { _logger.debug("Error initializing TrustManager [] " + pe.getMessage()); }
		}
      
      return trustManagers;
   }
   
   /**
    * Only a Boolean value enables validation. The String "true" fails the cast and counts as
    * false, as does a missing key.
    */
   private boolean isValidating () 
   {
      synchronized (_properties) 
      {
         try
         {
            Boolean b = (Boolean) this._properties.get(PingTalkClient.VALIDATE_REQUESTS);
            return b == null ? false : b.booleanValue();
         }
         catch (ClassCastException cce)
         {
            return false;
         }
      }
   }
}
