package com.selnotia.peer;

/**
 * The widget of a form (a group of form controls) made by a view host; see
 * ComponentBase.createForm.
 */
public interface FormPeer {
}
