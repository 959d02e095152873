package com.selnotia.biff;

/**
 * The list of a list or drop-down control as its view reads it (the model of the control).
 */
public interface ListModel extends com.selnotia.view.ViewModel {

	/** The number of lines the list shows at once (the drop-down's height in lines). */
	int getVisibleCount();
}
