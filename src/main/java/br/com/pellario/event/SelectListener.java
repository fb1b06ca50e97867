/*
 * Callback interface that receives a SelectEvent when a value is selected.
 */
package br.com.pellario.event;

import java.util.EventListener;

public interface SelectListener extends EventListener {

	void onSelected(SelectEvent event);
	
}
