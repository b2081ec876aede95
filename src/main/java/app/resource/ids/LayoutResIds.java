/*
 * Three fixed integer identifiers held as compile-time constants, which are inlined into any class
 * that uses them.
 */
package app.resource.ids;

public final class LayoutResIds {
  public static final int firstId = 2130903081;
  public static final int secondId = 2130903203;
  public static final int thirdId = 2130903231;
}
