package com.selnotia.biff;

/**
 * What evaluates a formula through an engine and is called back for the functions it provides
 * itself (add-in functions of the caller).
 */
public interface FormulaCaller {
}
