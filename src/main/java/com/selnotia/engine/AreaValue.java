package com.selnotia.engine;

/**
 * The value of an area an input refers to, as its host evaluates it.
 */
public class AreaValue extends Value {
}
