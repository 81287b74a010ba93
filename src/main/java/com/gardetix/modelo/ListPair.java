/*
 * Holds two lists as a pair and returns the same references it was built with.
 */
package com.gardetix.modelo;

import java.util.List;

public class ListPair {

	List first;
	List second;
	
	public ListPair(List first, List second){
		this.first = first;
		this.second  = second;
	}

	public List getFirst() {
		return first;
	}

	public List getSecond() {
		return second;
	}
	
}
