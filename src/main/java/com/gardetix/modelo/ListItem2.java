/*
 * Mutable holder for one ItemAdapter2 row: a bitmap, a title, a subtitle and a description.
 * ItemAdapter2 reads the fields directly, which works because both classes share this package.
 */
package com.gardetix.modelo;

import android.graphics.Bitmap;

public class ListItem2 {
    protected Bitmap image;
    protected String title;
    protected String subtitle;
    protected String description;
    
    /**
     * Every field starts as null until its setter is called.
     */
    public ListItem2() {
    	image = null;
    	title = null;
    	subtitle = null;
    	description = null;
    }
    public String getDescription() {
        return description;
    }
    public void setSubtitle(String subtitle) {
    	this.subtitle = subtitle;
    }
    public void setImage(Bitmap image) {
		this.image = image;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setDescription(String description) {
		this.description = description;
	}
}
