package org.dalrolio.enrich.server;

import org.dalrolio.enrich.errors.TotemException;

/**
 * Les données ont été modifiées par ailleurs depuis leur lecture (l'empreinte ne correspond plus).
 */
public class ConcurrentAccessException extends TotemException {

    public ConcurrentAccessException() {
        super();
    }

    public ConcurrentAccessException(String msg) {
        super(msg);
    }
}
