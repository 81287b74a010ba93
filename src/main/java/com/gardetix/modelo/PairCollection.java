/*
 * Keeps ListPair values in an ArrayList; getPairs returns that live list, and setPairs replaces it
 * outright.
 */
package com.gardetix.modelo;

import java.util.ArrayList;
import java.util.List;

public class PairCollection{
	
	List pairs;
	
	public PairCollection(){
		this.pairs = new ArrayList();
	}
	
	public void addPair(ListPair list){
		this.pairs.add(list);
	}
	
	public List getPairs(){
		return this.pairs;
	}
	
	public void setPairs(List pairs){
		this.pairs = pairs;
	}
	
}
