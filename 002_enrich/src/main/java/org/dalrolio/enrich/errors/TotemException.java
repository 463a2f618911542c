package org.dalrolio.enrich.errors;

/**
 * Une exception d'invalidité dans la demande de traitement
 */
public class TotemException extends Exception {

    public TotemException() {
    }
    
    public TotemException(final String message) {
        super(message);
    }
    
    /**
     * Keeps the cause so its trace prints with this one.
     */
    public TotemException(final String message, Throwable cause) {
        super(message, cause);
    }
    
    
}
