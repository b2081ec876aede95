/*
 * Two fixed integer identifiers held as compile-time constants, which are inlined into any class
 * that uses them.
 */
package app.resource.ids;

public final class StringResIds {
  public static final int firstId = 2131034156;
  public static final int secondId = 2131034157;
}
