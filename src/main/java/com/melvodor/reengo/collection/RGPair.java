/*
 * A mutable holder for two values of independent types; both start as null and each is set
 * separately.
 */
package com.melvodor.reengo.collection;

//POJO
public class RGPair<T, E> {
	
	private T car;
	private E cdr;
	
	public T getCar(){
		return car;
	}
	
	public E getCdr(){
		return cdr;
	}
	
	public void setCar(T car){
		this.car = car;
	}
	
	public void setCdr(E cdr){
		this.cdr = cdr;
	}
}
