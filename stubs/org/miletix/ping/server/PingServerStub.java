/*
 * Stand-in for a Ping Server, for the tests and the README's example. It answers talk Requests
 * over HTTP, or over HTTPS with the key in a keystore file, and keeps one account and the records
 * created through it in memory until it stops. XPath expressions name the record's elements with
 * the prefixes rec, pid and cddm.
 */
package org.miletix.ping.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.miletix.ping.PingException;
import org.miletix.ping.xml.record.PingRecordType;
import org.miletix.ping.xml.talk.AddCddmResultType;
import org.miletix.ping.xml.talk.AddResultType;
import org.miletix.ping.xml.talk.AuthenticateActionType;
import org.miletix.ping.xml.talk.AuthenticateResultType;
import org.miletix.ping.xml.talk.CreateResultType;
import org.miletix.ping.xml.talk.ElementActionType;
import org.miletix.ping.xml.talk.ObjectFactory;
import org.miletix.ping.xml.talk.QueryResultType;
import org.miletix.ping.xml.talk.ReadResultType;
import org.miletix.ping.xml.talk.Request;
import org.miletix.ping.xml.talk.Response;
import org.miletix.ping.xml.talk.StatusType;
import org.miletix.ping.xml.talk.UpdateResultType;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class PingServerStub
   implements HttpHandler, NamespaceContext
{
   private static final String STATUS_CODES = "org.miletix.ping.status-code";
   private static final Map    PREFIXES     = Map.of("rec", "urn:org.miletix.ping.record",
                                                     "pid", "urn:org.miletix.ping.pid",
                                                     "cddm", "urn:org.miletix.ping.cddm");
   private JAXBContext   _context     = null;
   private ObjectFactory _talkFactory = new ObjectFactory();
   private Map           _records     = new LinkedHashMap();
   private Set           _tickets     = new HashSet();
   private SecureRandom  _random      = new SecureRandom();
   private String        _pingId      = null;
   private String        _password    = null;
   private static Logger _logger      = Logger.getLogger(PingServerStub.class);
   
   public PingServerStub (String pingId, String password)
      throws Exception
   {
      this._context = JAXBContext.newInstance(
         "org.miletix.ping.xml.talk:org.miletix.ping.xml.record:org.miletix.ping.xml.pid:org.miletix.ping.xml.cddm");
      this._pingId = pingId;
      this._password = password;
   }
   
   /**
    * Starts a stand-in on localhost that knows the account pingId and password from the start.
    * @param port The port, or 0 for a free one.
    * @param keystoreLocation A keystore file whose key it serves HTTPS with, or <code>null</code> for HTTP.
    */
   public static HttpServer start (int port, String pingId, String password, String keystoreLocation, String keystorePassword)
      throws Exception
   {
      InetSocketAddress address = new InetSocketAddress("localhost", port);
      HttpServer server = null;
      
      if (keystoreLocation == null)
      {
         server = HttpServer.create(address, 0);
      }
      else
      {
         KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
         InputStream is = new FileInputStream(keystoreLocation);
         try
         {
            keystore.load(is, keystorePassword.toCharArray());
         }
         finally
         {
            is.close();
         }
         KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         kmf.init(keystore, keystorePassword.toCharArray());
         SSLContext ssl = SSLContext.getInstance("TLS");
         ssl.init(kmf.getKeyManagers(), null, null);
         server = HttpsServer.create(address, 0);
         ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(ssl));
      }
      server.createContext("/", new PingServerStub(pingId, password));
      server.start();
      return server;
   }
   
   /**
    * Arguments: port pingId password [keystoreLocation keystorePassword]
    */
   public static void main (String[] args)
      throws Exception
   {
      HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2],
                                args.length > 4 ? args[3] : null, args.length > 4 ? args[4] : null);
      System.out.println("Ping Server stand-in listening on port " + server.getAddress().getPort());
   }
   
   public synchronized void handle (HttpExchange exchange)
      throws IOException
   {
      try
      {
         Response response = this._talkFactory.createResponse();
         StatusType status = this._talkFactory.createStatusType();
         status.setStatusCode(this._talkFactory.createStatusTypeStatusCodeType());
         try
         {
            answer((Request) this._context.createUnmarshaller().unmarshal(exchange.getRequestBody()), response);
            status.getStatusCode().setValue(new QName(STATUS_CODES, "SUCCESS"));
         }
         catch (Exception e)
         {
            if (_logger.isDebugEnabled()) { _logger.debug("Request failed", e); }
            status.getStatusCode().setValue(new QName(STATUS_CODES, "FAILURE"));
            status.setStatusMessage(e instanceof PingException ? e.getMessage() : e.toString());
         }
         response.setStatus(status);
         exchange.sendResponseHeaders(200, 0);
         this._context.createMarshaller().marshal(response, exchange.getResponseBody());
      }
      catch (Exception e)
      {
         _logger.warn(e);
      }
      finally
      {
         exchange.close();
      }
   }
   
   /**
    * Carries out the request's action, and sets its result on the response last.
    */
   private void answer (Request request, Response response)
      throws Exception
   {
      if (request.getAuthenticateAction() != null)
      {
         AuthenticateActionType action = request.getAuthenticateAction();
         String password = this._pingId.equals(action.getPingId()) ? this._password
            : getRecord(action.getPingId()).getCredentials().getPassword().getValue();
         if (!password.equals(action.getCredentials().getPassword().getValue()))
         {
            throw new PingException("Wrong password for " + action.getPingId());
         }
         AuthenticateResultType result = this._talkFactory.createAuthenticateResultType();
         result.setActorTicket(new BigInteger(128, this._random).toString(16));
         this._tickets.add(result.getActorTicket());
         response.setAuthenticateResult(result);
      }
      else if (!this._tickets.contains(request.getActorTicket()))
      {
         throw new PingException("No valid actor ticket");
      }
      else if (request.getCreateAction() != null)
      {
         PingRecordType record = request.getCreateAction().getPingRecord();
         record.setPingId(UUID.randomUUID().toString());
         this._records.put(record.getPingId(), record);
         CreateResultType result = this._talkFactory.createCreateResultType();
         result.setPingRecord(record);
         response.setCreateResult(result);
      }
      else if (request.getReadAction() != null)
      {
         ReadResultType result = this._talkFactory.createReadResultType();
         result.setPingRecord(getRecord(request.getReadAction().getPingId()));
         response.setReadResult(result);
      }
      else if (request.getUpdateAction() != null || request.getAddAction() != null)
      {
         boolean update = request.getUpdateAction() != null;
         ElementActionType action = update ? request.getUpdateAction() : request.getAddAction();
         Document document = toDocument(getRecord(action.getPingId()));
         Node selected = (Node) newXPath().evaluate(action.getXPathLocation(), document, XPathConstants.NODE);
         if (selected == null)
         {
            throw new PingException("Nothing at " + action.getXPathLocation());
         }
         Node element = document.importNode(action.getAny(), true);
         if (update)
         {
            selected.getParentNode().replaceChild(element, selected);
         }
         else
         {
            selected.appendChild(element);
         }
         this._records.put(action.getPingId(), (PingRecordType) this._context.createUnmarshaller().unmarshal(document));
         if (update)
         {
            UpdateResultType result = this._talkFactory.createUpdateResultType();
            result.setAny(action.getAny());
            response.setUpdateResult(result);
         }
         else
         {
            AddResultType result = this._talkFactory.createAddResultType();
            result.setAny(action.getAny());
            response.setAddResult(result);
         }
      }
      else if (request.getAddCddmAction() != null)
      {
         getRecord(request.getAddCddmAction().getPingId()).getCddm().add(request.getAddCddmAction().getCddm());
         AddCddmResultType result = this._talkFactory.createAddCddmResultType();
         result.setCddm(request.getAddCddmAction().getCddm());
         response.setAddCddmResult(result);
      }
      else
      {
         String query = request.getQueryAction().getQuery();
         for (Iterator i = this._records.values().iterator(); i.hasNext(); )
         {
            PingRecordType record = (PingRecordType) i.next();
            if (newXPath().evaluate(query, toDocument(record), XPathConstants.NODE) != null)
            {
               QueryResultType result = this._talkFactory.createQueryResultType();
               result.setPingId(record.getPingId());
               response.setQueryResult(result);
               return;
            }
         }
         throw new PingException("No record matches " + query);
      }
   }
   
   private PingRecordType getRecord (String pingId)
      throws PingException
   {
      PingRecordType record = (PingRecordType) this._records.get(pingId);
      if (record == null)
      {
         throw new PingException("No record " + pingId);
      }
      return record;
   }
   
   private Document toDocument (PingRecordType record)
      throws Exception
   {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      Document document = factory.newDocumentBuilder().newDocument();
      this._context.createMarshaller().marshal(record, document);
      return document;
   }
   
   private XPath newXPath ()
   {
      XPath xpath = XPathFactory.newInstance().newXPath();
      xpath.setNamespaceContext(this);
      return xpath;
   }
   
   public String getNamespaceURI (String prefix)
   {
      return (String) PREFIXES.getOrDefault(prefix, XMLConstants.NULL_NS_URI);
   }
   
   public String getPrefix (String namespaceURI)
   {
      return null;
   }
   
   public Iterator getPrefixes (String namespaceURI)
   {
      return null;
   }
}
