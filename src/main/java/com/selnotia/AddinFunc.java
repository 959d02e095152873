package com.selnotia;

import com.selnotia.formula.BaseFunction;
import com.selnotia.formula.FormulaInterpreter;

/**
 * <code>AddinFunc</code> is the base class for user-defined worksheet
 * functions that can be called from a <code>Cell</code>'s formula.
 * <p>Derive your own function classes and implement
 * <code>evaluate(AddinFuncContext)</code> to do the calculation.
 */
public abstract class AddinFunc extends BaseFunction {
	/**
	 * Construct a function with the given name and the allowed
	 * range of argument counts.
	 */
	protected AddinFunc( String nameUS, int min, int max ) {
		// Only the name and the argument count range come from the caller. The other base settings
		// are fixed for every add-in function.
		super( nameUS, -1, true, 255, min, max, (short) -1 );
		// A new add-in function recalculates on every calculation until setDeterminant is called.
		m_bAlwaysCalc = true;
	}
	
	/**
	 * Evaluate the function given addin functions interpreter.
	 */
	protected abstract void evaluate(AddinFuncContext context) throws Throwable;
	

	/**
	 * Marks the function as determinant, so that it is not recalculated
	 * on every calculation.
	 * @see #setReferenceArgument
	 */
	public void setDeterminant() {
		// After this call the function is no longer recalculated on every calculation.
		m_bAlwaysCalc=false;
	}
	
	/**
	 * This method represents that the passed argument is a reference.
	 * The refArgIndex starts from 0.
	 * @see #setDeterminant
	 */
	public void setReferenceArgument(int refArgIndex) {
		//call BaseFunction method
		setRefArg(refArgIndex+1);
	}
		
	
	/**
	 * Store the argument count in the calculation context,
	 * and call evaluate to do the calculation.
	 */
	@Override
	public void evaluate(FormulaInterpreter context, int argCount) {
		try {
			// The count is stored before evaluate so that the subclass can read how many arguments
			// it was given.
			context.argumentCount=argCount;
			// The context is expected to be an AddinFuncContext. A failed cast is caught below
			// like any other throwable.
			evaluate((AddinFuncContext)context);
        } catch (Throwable e) {
            // Any throwable, errors included, becomes error value 7 on the stack top. Nothing is
            // rethrown.
            context.stackTop.setError((short) 7);
        }
	}

}
