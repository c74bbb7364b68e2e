/*
 * Exposes one shared array of six integer values in fixed order.
 */
package app.auth;

public final class ThemeAttrs {

  public static final int[] attrs = { 2130771981, 2130771982, 2130771983, 2130771984, 2130771985, 2130771986 };
}
