package org.dalrolio.enrich.client.facade;

/**
 * An Exception occurring if the application level raises an error
 * Useful for code exceptions
 * 
 */
public class InternalServerError extends RuntimeException {
	
	/**
	 * Unchecked, so callers need not declare it. Only the message is kept, with no cause.
	 */
	public InternalServerError(String message) {
		super(message);
	}

}
