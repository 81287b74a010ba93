/*
 * An ArrayList that keeps a cursor, index, over its elements: current reads it, and next advances
 * it, wrapping from the last element back to the first. get also wraps any position by the list
 * size. Insertions and removals move the cursor so that it stays on the same element where
 * possible.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collection;

public class RotatingList extends ArrayList {

	private static final long serialVersionUID = -2573855929861889907L;

	private transient int index = 0;

	public RotatingList(){
		super();
	}

	@SuppressWarnings("unchecked")
	public void add(int location, Object object){
		// Inserting at or before the cursor shifts the current element right. Example: with index
		// 2, add(1, x) makes index 3. Into an empty list the cursor stays 0, on the new element.
		if(location <= this.index && !this.isEmpty()) this.index++;
		super.add(location, object);
	}
	
	@SuppressWarnings("unchecked")
	public boolean addAll(int location, Collection collection){
		// Inserting a collection at or before the cursor shifts it by the collection's size: with
		// index 1, addAll(0, three items) gives index 4.
		if(location <= this.index && !this.isEmpty()) this.index += collection.size();
		return super.addAll(location, collection);
	}
	
	public Object current(){
		return super.get(this.index);
	}
	
	public Object next(){
		if(this.index == this.size() - 1)
			this.index = 0;
		else
			this.index++;
		return super.get(this.index);
	}
	
	public void clear(){
		this.index = 0;
		super.clear();
	}

	/**
	 * Positions wrap around: with size 3, get(4) returns element 1, and an empty list throws
	 * ArithmeticException from the modulo.
	 */
	public Object get(int index){
		return super.get(index % this.size());
	}
	
	public Object remove(int location){
		Object element = super.remove(location);
		if(location == this.index)
			this.index = 0;
		else if(location < this.index)
			this.index--;
		return element;
	}
	
	public boolean removeAll(Collection c){
		// The new cursor is the number of surviving elements before the current one. Example:
		// index 3 with elements 0 and 2 removed gives 1; if the current element itself is removed,
		// the cursor goes to 0.
		int newIndex = 0;
		if(!c.contains(current())){
			for(int i = 0; i < this.index; i++)
				if(c.contains(super.get(i))) newIndex++;
			newIndex = this.index - newIndex;
		}
		boolean removed = super.removeAll(c);
		if(removed)
			this.index = newIndex;
		return removed;
	}
	
	public boolean remove(Object o){
		// This returns false when the removed element was null.
		return this.remove(indexOf(o)) != null;
	}

}
