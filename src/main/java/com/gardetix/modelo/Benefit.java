/*
 * Holds a benefit's title and description, set only in the constructor and read back through
 * getters.
 */
package com.gardetix.modelo;

public class Benefit {

	private String title;
	private String description;

	public Benefit(String title, String description) {
		this.title = title;
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
