/*
 * Analytics event names whose numeric value is their declaration position.
 */
package enums;

public enum AnalyticsEvent {
	assinatura_comprada, erro_comprar_assinatura, logout, visualizar_assinaturas, visualizar_compra_asinatura, visualizar_reward_ad;

	/**
	 * Values follow declaration order, e.g. logout gives 2, so inserting a constant shifts every
	 * later value.
	 */
	public Integer getValue() {
		return ordinal();
	}
}
