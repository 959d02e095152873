/*
 * Declares a keyed item that can be marked used, checked for dependency and evaluated in a
 * BiffBook.
 */
package com.selnotia.biff;

public interface Dependent extends FormatApplier {
    
    void setUsed();
    
    boolean isDependentOn(Dependent other);
    
    Evaluation evaluateIn(BiffBook sheet);
    
    String getKey();
}
