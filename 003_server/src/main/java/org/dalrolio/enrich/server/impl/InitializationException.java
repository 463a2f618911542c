package org.dalrolio.enrich.server.impl;

import org.dalrolio.enrich.errors.TotemException;

/**
 * Le serveur n'a pu être initialisé. The cause is kept so its trace prints with this one.
 */
public class InitializationException extends TotemException {

    public InitializationException(String msg) {
        super(msg);
    }

    public InitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
