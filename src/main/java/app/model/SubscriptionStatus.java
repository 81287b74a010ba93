/*
 * Four constants with no fields; none is first, so its ordinal is 0.
 */
package app.model;

public enum SubscriptionStatus {
	none, atual, antiga, promocional
}
