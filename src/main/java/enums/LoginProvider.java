/*
 * Sign-in providers: Google, Facebook, or both together.
 */
package enums;

public enum LoginProvider {
	google, facebook, google_facebook
}
