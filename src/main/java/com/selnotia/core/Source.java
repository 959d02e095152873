package com.selnotia.core;

/**
 * An object that another object of its kind can take its state from in a copy.
 */
public interface Source
{
}
