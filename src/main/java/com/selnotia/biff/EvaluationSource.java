/*
 * Holds one current Evaluation that callers can read and replace.
 */
package com.selnotia.biff;

public interface EvaluationSource {
    Evaluation getCurrent();
    void replaceCurrent(Evaluation current);
}
