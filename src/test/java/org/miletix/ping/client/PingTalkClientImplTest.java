/*
 * Tests PingTalkClientImpl end to end against two servers started once for the class: a plain HTTP
 * one for record operations and an HTTPS one serving the key from a freshly generated keystore.
 * keytool generates two self-signed localhost keystores in a temporary folder; one belongs to the
 * HTTPS server and the other is unrelated, so trusting only it must fail. The record tests share
 * one client and each creates its own record. Both servers know the account admin with password
 * secret.
 */
package org.miletix.ping.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.miletix.ping.PingException;
import org.miletix.ping.server.PingServerStub;
import org.miletix.ping.xml.cddm.Cddm;
import org.miletix.ping.xml.record.Credentials;
import org.miletix.ping.xml.record.ObjectFactory;
import org.miletix.ping.xml.record.PasswordType;
import org.miletix.ping.xml.record.PingRecord;
import org.miletix.ping.xml.record.PingRecordType;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpServer;

public class PingTalkClientImplTest
{
   @ClassRule
   public static TemporaryFolder _folder = new TemporaryFolder();
   private static HttpServer _server = null;
   private static HttpServer _httpsServer = null;
   private static String _serverKeystore = null;
   private static String _otherKeystore = null;
   private static PingTalkClient _client = null;
   
   @BeforeClass
   public static void startServers ()
      throws Exception
   {
      // Set before any trust manager runs, so a GUIPromptTrustManager that meets an unknown chain
      // rethrows instead of opening a dialog and waiting for a user.
      System.setProperty("java.awt.headless", "true");
      // Port 0; the client URL below uses the port the server reports once started.
      _server = PingServerStub.start(0, "admin", "secret", null, null);
      _client = newClient("http://localhost:" + _server.getAddress().getPort() + "/", null, null);
      // Both keystores must exist before the HTTPS server is started with the server one.
      _serverKeystore = newKeystore("server.p12");
      _otherKeystore = newKeystore("other.p12");
      _httpsServer = PingServerStub.start(0, "admin", "secret", _serverKeystore, "changeit");
   }
   
   @AfterClass
   public static void stopServers ()
   {
      // A delay of 0 stops each server without waiting for open exchanges.
      _server.stop(0);
      _httpsServer.stop(0);
   }
   
   /**
    * A keystore with a new self-signed certificate for localhost, made by the JDK's keytool.
    */
   private static String newKeystore (String name)
      throws Exception
   {
      String keystore = new File(_folder.getRoot(), name).getPath();
      // keytool is taken from the running JDK; the store password changeit matches the one
      // newClient configures and the one the HTTPS server gets, and the SAN names localhost, the
      // host in the HTTPS URL.
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
         "-alias", "ping", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
         "-keystore", keystore, "-storepass", "changeit").inheritIO().start();
      // A nonzero keytool exit fails the class setup, so no test runs without its keystores.
      assertEquals(0, keytool.waitFor());
      return keystore;
   }
   
   private static PingTalkClient newClient (String serverLocation, String certTrustKey, String keystore)
      throws PingException
   {
      Map properties = new HashMap();
      properties.put(PingTalkClient.SERVER_LOCATION, serverLocation);
      // Without a trust mode the keystore properties are left out entirely, as the HTTP client and
      // the invalid-URL case need.
      if (certTrustKey != null)
      {
         properties.put(PingTalkClient.CERT_TRUST_KEY, certTrustKey);
         properties.put(PingTalkClient.KEYSTORE_LOCATION, keystore);
         properties.put(PingTalkClient.KEYSTORE_PASSWORD, "changeit");
      }
      return new PingTalkClientImpl(properties);
   }
   
   private static String authenticate (PingTalkClient client)
      throws PingException
   {
      return client.authenticate("admin", "secret").getActorTicket();
   }
   
   /**
    * Always sends through the shared _client, whatever client issued the ticket.
    */
   private static PingRecordType createRecord (String ticket, Element element)
      throws Exception
   {
      ObjectFactory recFactory = new ObjectFactory();
      PasswordType password = recFactory.createPasswordType();
      password.setValue("record password");
      Credentials credentials = recFactory.createCredentials();
      credentials.setPassword(password);
      PingRecord record = recFactory.createPingRecord();
      record.setCredentials(credentials);
      // A null element gives a record holding only its credentials.
      if (element != null)
      {
         record.getAny().add(element);
      }
      return _client.createRecord(ticket, record).getPingRecord();
   }
   
   private static Element newElement (String text)
      throws Exception
   {
      // Same namespace and rec prefix as the XPath strings the tests send.
      Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
         .createElementNS("urn:org.miletix.ping.record", "rec:Name");
      element.setTextContent(text);
      return element;
   }
   
   @Test
   public void authenticates ()
      throws Exception
   {
      assertNotNull(authenticate(_client));
      // A wrong password must surface as PingException, not as a result without a ticket.
      assertThrows(PingException.class, () -> _client.authenticate("admin", "wrong"));
   }
   
   @Test
   public void createsAndReadsRecord ()
      throws Exception
   {
      String ticket = authenticate(_client);
      String pingId = createRecord(ticket, null).getPingId();
      
      PingRecordType record = _client.readRecord(ticket, pingId).getPingRecord();
      assertEquals(pingId, record.getPingId());
   }
   
   @Test
   public void updatesElement ()
      throws Exception
   {
      String ticket = authenticate(_client);
      String pingId = createRecord(ticket, newElement("Ada")).getPingId();
      
      _client.updateElement(ticket, pingId, "/rec:PingRecord/rec:Name", newElement("Ada Lovelace"));
      PingRecordType record = _client.readRecord(ticket, pingId).getPingRecord();
      // Exactly one child with the new text shows that the Name was replaced, not added beside the
      // old one.
      assertEquals(1, record.getAny().size());
      assertEquals("Ada Lovelace", ((Element) record.getAny().get(0)).getTextContent());
   }
   
   @Test
   public void addsElement ()
      throws Exception
   {
      String ticket = authenticate(_client);
      String pingId = createRecord(ticket, newElement("Ada")).getPingId();
      
      assertEquals("Byron", _client.addElement(ticket, pingId, "/rec:PingRecord", newElement("Byron")).getAny().getTextContent());
      PingRecordType record = _client.readRecord(ticket, pingId).getPingRecord();
      // Index 1: the new element follows the original Name at index 0, so the add appended rather
      // than replaced.
      assertEquals("Byron", ((Element) record.getAny().get(1)).getTextContent());
   }
   
   @Test
   public void addsCddm ()
      throws Exception
   {
      String ticket = authenticate(_client);
      String pingId = createRecord(ticket, null).getPingId();
      Cddm cddm = new org.miletix.ping.xml.cddm.ObjectFactory().createCddm();
      cddm.setValue("cddm");
      
      assertEquals("cddm", _client.addCddm(ticket, pingId, cddm).getCddm().getValue());
      // The record read back holds exactly the one CDDM added.
      assertEquals(1, _client.readRecord(ticket, pingId).getPingRecord().getCddm().size());
   }
   
   @Test
   public void queries ()
      throws Exception
   {
      String ticket = authenticate(_client);
      String pingId = createRecord(ticket, newElement("Grace")).getPingId();
      
      assertEquals(pingId, _client.query(ticket, "/rec:PingRecord[rec:Name = 'Grace']").getPingId());
      // No match surfaces as PingException, not as an empty result.
      assertThrows(PingException.class, () -> _client.query(ticket, "/rec:PingRecord[rec:Name = 'Nobody']"));
   }
   
   @Test
   public void validatesRequests ()
      throws Exception
   {
      Map properties = new HashMap();
      properties.put(PingTalkClient.SERVER_LOCATION, "http://localhost:" + _server.getAddress().getPort() + "/");
      // This client turns request validation on; the shared client is not used here.
      properties.put(PingTalkClient.VALIDATE_REQUESTS, Boolean.TRUE);
      PingTalkClient client = new PingTalkClientImpl(properties);
      
      String ticket = authenticate(client);
      // A query action without query text must be refused with a PingException.
      assertThrows(PingException.class, () -> client.query(ticket, null));
   }
   
   @Test
   public void refusesServerLocationThatIsNoUrl ()
   {
      // "no url" has no scheme, so the constructor itself must fail.
      assertThrows(PingException.class, () -> newClient("no url", null, null));
   }
   
   @Test
   public void trustsCertificatesByMode ()
      throws Exception
   {
      String location = "https://localhost:" + _httpsServer.getAddress().getPort() + "/";
      
      // Accept-all mode needs no keystore, so the keystore location is null.
      assertNotNull(authenticate(newClient(location, PingTalkClient.ALL_CERTS_ACCEPTED, null)));
      assertNotNull(authenticate(newClient(location, PingTalkClient.KEYSTORE_CERTS_ACCEPTED, _serverKeystore)));
      // The server's own keystore holds its self-signed certificate, so the keystore check passes
      // and no prompt is needed.
      assertNotNull(authenticate(newClient(location, PingTalkClient.PROMPT_CERTS_ACCEPTED, _serverKeystore)));
      // The other keystore lacks the server's certificate, so the handshake fails and the client
      // reports a PingException.
      assertThrows(PingException.class, () -> authenticate(newClient(location, PingTalkClient.KEYSTORE_CERTS_ACCEPTED, _otherKeystore)));
      // In prompt mode the rejection stands as well, because the JVM is headless and no dialog is
      // shown.
      assertThrows(PingException.class, () -> authenticate(newClient(location, PingTalkClient.PROMPT_CERTS_ACCEPTED, _otherKeystore)));
   }
}
