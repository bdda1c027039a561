/*
 * Stand-in for the JDK's old JSSE provider class, which the JDK no longer has. It is a
 * java.security.Provider under the JDK's own TLS provider name, so Security.addProvider
 * leaves the installed provider in place and TLS stays the JDK's.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider
   extends java.security.Provider
{
   public Provider ()
   {
      super("SunJSSE", System.getProperty("java.specification.version"), "Stand-in for the JDK's JSSE provider");
   }
}
