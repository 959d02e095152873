package com.selnotia.util;

/**
 * The descriptors of errors (see XlsException.ErrorDescriptor) that classes of resource keys
 * declare.
 */
public final class Descriptors {

	/**
	 * An error of a resource table: the table's class and the message id, with code 0.
	 */
	public static class ErrorDescriptor extends XlsException.ErrorDescriptor {
		public ErrorDescriptor(Class resourceClass, int messageId) {
			super(resourceClass, messageId);
		}
	}

	private Descriptors() {
	}
}
