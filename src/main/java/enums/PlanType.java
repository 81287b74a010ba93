/*
 * Plan tiers: GRATUITA and PRO.
 */
package enums;

public enum PlanType {
	GRATUITA, PRO
}
