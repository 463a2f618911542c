/*
 * Unchecked exception type with the four usual RuntimeException constructors, so callers need not
 * declare it.
 */
package org.dalrolio.enrich.server.impl;

public class ServerSaveException  extends RuntimeException {

	public ServerSaveException() {
	}

	public ServerSaveException(String message) {
		super(message);
	}

	public ServerSaveException(String message, Throwable cause) {
		super(message, cause);
	}

	public ServerSaveException(Throwable cause) {
		super(cause);
	}

}
