package com.selnotia.base;

/**
 * The model is not in a state the operation can work on: a step found what an earlier step
 * should have ruled out.
 */
public class UnexpectedStateException extends BaseException {

	public UnexpectedStateException() {
		super(UNEXPECTED_STATE);
	}
}
