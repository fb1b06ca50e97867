/*
 * An AWT event that carries a selected value, which getValue reads back with an unchecked cast to
 * the caller's type.
 */
package br.com.pellario.event;

import java.awt.AWTEvent;
import java.awt.Event;

public class SelectEvent extends AWTEvent {

	private final Object obj;
	
	public <T> SelectEvent(Object source, int id, T obj) {
		super(new Event(source, id, obj));
		this.obj = obj;
	}

	@SuppressWarnings("unchecked")
	public <T> T getValue() {
		return (T) obj;
	}
}
