/*
 * Runs one session against a server: it builds a client from the server location argument,
 * authenticates with the account arguments to get an actor ticket, and passes that ticket to every
 * later call. It creates a record that carries its own password, then reads it back by the pingId
 * the server returned. It adds a namespaced Name element and replaces it, attaches a CDDM, and
 * queries by the replaced text, printing each result. The steps depend on order: the update's path
 * names the element the add put there, and the query looks for the updated text.
 */
package org.miletix.ping.example;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.miletix.ping.client.PingTalkClient;
import org.miletix.ping.client.PingTalkClientImpl;
import org.miletix.ping.xml.cddm.Cddm;
import org.miletix.ping.xml.record.Credentials;
import org.miletix.ping.xml.record.ObjectFactory;
import org.miletix.ping.xml.record.PasswordType;
import org.miletix.ping.xml.record.PingRecord;
import org.w3c.dom.Element;

/**
 * Runs each job of the client once against a Ping Server.
 * Arguments: serverLocation pingId password
 */
public class PingTalkExample
{
   public static void main (String[] args)
      throws Exception
   {
      // Only the server location is set, taken from args[0]; fewer than three arguments throw
      // ArrayIndexOutOfBoundsException before any request is sent.
      Map properties = new HashMap();
      properties.put(PingTalkClient.SERVER_LOCATION, args[0]);
      PingTalkClient client = new PingTalkClientImpl(properties);
      
      // args[1] is the account pingId and args[2] its password; the returned ticket authorises
      // every call below.
      String ticket = client.authenticate(args[1], args[2]).getActorTicket();
      System.out.println("Authenticated, actor ticket " + ticket);
      
      // A new record, whose own password authenticates as it.
      ObjectFactory recFactory = new ObjectFactory();
      PasswordType password = recFactory.createPasswordType();
      password.setValue("record password");
      Credentials credentials = recFactory.createCredentials();
      credentials.setPassword(password);
      PingRecord record = recFactory.createPingRecord();
      record.setCredentials(credentials);
      // The record sent has no pingId set, so the id printed and used from here on is the one in
      // the server's create result.
      String pingId = client.createRecord(ticket, record).getPingRecord().getPingId();
      System.out.println("Created record " + pingId);
      System.out.println("Read record " + client.readRecord(ticket, pingId).getPingRecord().getPingId());
      
      // The element gets the record namespace and the prefix rec, which the XPath strings below
      // also use; the same Element object is reused for the update after its text changes.
      Element name = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
         .createElementNS("urn:org.miletix.ping.record", "rec:Name");
      name.setTextContent("Ada");
      System.out.println("Added " + client.addElement(ticket, pingId, "/rec:PingRecord", name).getAny().getTextContent());
      name.setTextContent("Ada Lovelace");
      System.out.println("Updated to " + client.updateElement(ticket, pingId, "/rec:PingRecord/rec:Name", name).getAny().getTextContent());
      
      // Fully qualified because the record package's ObjectFactory is imported under the same
      // simple name.
      Cddm cddm = new org.miletix.ping.xml.cddm.ObjectFactory().createCddm();
      cddm.setValue("example");
      System.out.println("Added CDDM " + client.addCddm(ticket, pingId, cddm).getCddm().getValue());
      
      System.out.println("Query found " + client.query(ticket, "/rec:PingRecord[rec:Name = 'Ada Lovelace']").getPingId());
   }
}
