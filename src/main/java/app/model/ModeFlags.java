/*
 * Three mode values on distinct bits 1, 2 and 4; TransactionContext starts in modeSingle.
 */
package app.model;

public class ModeFlags {
    public static int modeSingle = 1;
    public static int modeDouble = 2;
    public static int modeBatch = 4;
}
