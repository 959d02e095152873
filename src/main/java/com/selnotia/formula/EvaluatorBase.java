package com.selnotia.formula;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.CopySource;
import com.selnotia.util.Copyable;

/**
 * The base of the engine's evaluators: like the other parts of a workbook they answer the copy
 * protocol, an evaluator by refusing it, since its state lives only during a calculation.
 */
public abstract class EvaluatorBase {

    public abstract Copyable newInstance(CopyInfo copyInfo);

    public abstract void copy(CopySource source, CopyInfo copyInfo);
}
