/*
 * Three fixed integer identifiers held as compile-time constants, which are inlined into any class
 * that uses them.
 */
package app.resource.ids;

public final class ResourceIds {
  public static final int firstId = 2131165300;
  public static final int secondId = 2131165302;
  public static final int thirdId = 2131165304;
}
