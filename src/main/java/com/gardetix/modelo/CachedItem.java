/*
 * Wraps one EventKind given at construction and returns it from getItem; its list and type fields
 * start out null.
 */
package com.gardetix.modelo;

import java.util.List;

import enums.EventKind;

public class CachedItem {

	private EventKind item;
	
	private List list;
	
	private Class type;
	
	public CachedItem(EventKind en){
		this.item = en;
		this.list = null;
		this.type = null;
	}
	
	public EventKind getItem(){
		return this.item;
	}
	
}
