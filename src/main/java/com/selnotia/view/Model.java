package com.selnotia.view;

/*
 * An interface that defines the behaviour of data models.
 */

public interface Model {

}
