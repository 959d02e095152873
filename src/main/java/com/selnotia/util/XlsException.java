package com.selnotia.util;

/**
 * The engine's exception. It carries a short error code, and may carry the descriptor of the
 * error: the resource table that holds its message, the message id and the code.
 */
public class XlsException extends com.selnotia.core.BookException {

	/**
	 * Names an error: the class of the resource table that holds its message, the message id in
	 * that table, and the error code reported to callers.
	 */
	public static class ErrorDescriptor {

		private final Class resourceClass;
		private final int messageId;
		private final short code;

		public ErrorDescriptor(Class resourceClass, int messageId) {
			this(resourceClass, messageId, (short) 0);
		}

		public ErrorDescriptor(Class resourceClass, int messageId, short code) {
			this.resourceClass = resourceClass;
			this.messageId = messageId;
			this.code = code;
		}

		public Class getResourceClass() {
			return resourceClass;
		}

		public int getMessageId() {
			return messageId;
		}

		public short getCode() {
			return code;
		}

		@Override
		public String toString() {
			return resourceClass.getSimpleName() + "#" + Integer.toHexString(messageId) + " (" + code + ")";
		}
	}

	private final ErrorDescriptor descriptor;

	public XlsException(short code) {
		this(code, null);
	}

	public XlsException(short code, Throwable cause) {
		super(code, "error " + code, cause);
		this.descriptor = null;
	}

	public XlsException(Throwable cause) {
		this((short) 0, cause);
	}

	public XlsException(ErrorDescriptor descriptor) {
		super(descriptor.getCode(), descriptor.toString(), null);
		this.descriptor = descriptor;
	}

	public ErrorDescriptor getDescriptor() {
		return descriptor;
	}
}
