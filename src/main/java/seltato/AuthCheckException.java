/*
 * Checked exception that carries only a message, passed straight to Exception.
 */
package seltato;

public class AuthCheckException extends Exception {

   public AuthCheckException(String text) {
      super(text);
   }
}
