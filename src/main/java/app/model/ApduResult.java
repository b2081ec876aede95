/*
 * Mutable result holder: a status code, a success flag, and payload bytes that default to null.
 */
package app.model;

public class ApduResult {
	public int code;
	public byte[] data = null;
	public boolean success;
}
