/*
 * Checked exception with no fields or methods of its own.
 */
package jp.elbeza.cap.internal.security;

public class CapBase32String {

  public static class DecodingException extends Exception {
  }
}
