package org.dalrolio.enrich.errors;

/**
 * Une exception inattendue
 */
public class UnexpectedException extends RuntimeException {

    /**
     * Creates a new instance of <code>UnexpectedException</code> wrapping the given cause.
     */
    public UnexpectedException(Throwable ex) {
        // Unchecked wrapper; its message defaults to the cause's toString().
        super(ex);
    }
}
