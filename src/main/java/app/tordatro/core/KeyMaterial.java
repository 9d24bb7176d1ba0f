/*
 * Holds the password bytes that encrypt uses outside dev mode; the getter returns the array
 * itself.
 */
package app.tordatro.core;

public abstract class KeyMaterial {

	private static final byte[] keyBytes = "KEY_PLACEHOLDER".getBytes();

	public static byte[] getKeyBytes() {
		return keyBytes;
	}

}
