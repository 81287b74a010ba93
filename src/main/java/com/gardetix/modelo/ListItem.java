/*
 * List row that holds an id, title, subtitle, kind and count, all set in the constructor and read
 * through getters.
 */
package com.gardetix.modelo;

import enums.ItemKind;
import enums.ListEntryType;
import interfaces.ListEntry;

public class ListItem implements ListEntry {
	
	protected int id;
	
	protected String title;
	protected String subtitle;
	
	protected Integer count;
	
	protected ItemKind kind;
	
	public ListItem(int id, String title,String subtitle, ItemKind kind,
			Integer count){
		this.id = id;
		this.title = title;
		this.subtitle = subtitle;
		this.kind = kind;
		this.count = count;
	}
	
	public String getSubtitle(){
		return this.subtitle;
	}
	
	public Integer getCount(){
		return this.count;
	}
	
	public ItemKind getKind(){
		return this.kind;
	}
	
	public String getTitle(){
		return this.title;
	}
	
	/**
	 * Fixed to the item entry type, unlike TypedItem, whose type comes from its constructor.
	 */
	@Override
	public ListEntryType getType() {
		return ListEntryType.item;
	}
	
}
