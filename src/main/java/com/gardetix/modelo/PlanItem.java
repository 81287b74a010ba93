/*
 * Holds the display texts, price string and product id of one plan offered to the user. All of
 * them are fixed at construction except the public info text, which starts empty and which any
 * caller can overwrite.
 */
package com.gardetix.modelo;

public class PlanItem {

	private String title;
	private String description;
	private String subtitle;
	private String price;
	private String productId;
	public String info = "";

	public PlanItem(String title, String description, String subtitle, String price, String productId) {
		this.title = title;
		this.description = description;
		this.subtitle = subtitle;
		this.price = price;
		this.productId = productId;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getPrice() {
		return price;
	}

	public String getProductId() {
		return productId;
	}
}
