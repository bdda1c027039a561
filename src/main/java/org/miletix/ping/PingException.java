/*
 * Checked exception built from either a message or a wrapped cause.
 */
package org.miletix.ping;

public class PingException
   extends Exception
{
   public PingException (String message)
   {
      super(message);
   }
   
   public PingException (Throwable cause)
   {
      super(cause);
   }
}
