/*
 * Checked exception whose message names the user verification requirement string that was not
 * supported.
 */
package app.parcel;

public final class UnsupportedUserVerificationException extends Exception {
    public UnsupportedUserVerificationException(String requirement) {
        super(String.format("User verification requirement %s not supported", requirement));
    }
}
