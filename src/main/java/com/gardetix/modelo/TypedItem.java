/*
 * List entry that reports whatever entry type it was built with and carries nothing else.
 */
package com.gardetix.modelo;

import enums.ListEntryType;
import interfaces.ListEntry;

public class TypedItem implements ListEntry {

	private ListEntryType tp;
	
	public TypedItem(ListEntryType tp){
		this.tp = tp;
	}
	
	@Override
	public ListEntryType getType() {
		return this.tp;
	}

}
