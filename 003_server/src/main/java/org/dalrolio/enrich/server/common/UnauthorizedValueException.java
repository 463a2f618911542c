/*
 * A TotemException subtype with no state of its own; each constructor passes its arguments
 * straight to the parent.
 */
package org.dalrolio.enrich.server.common;

import org.dalrolio.enrich.errors.TotemException;

public class UnauthorizedValueException extends TotemException {

    public UnauthorizedValueException () {
        super();
    }

    public UnauthorizedValueException(String msg) {
        super(msg);
    }

    public UnauthorizedValueException(String message, Throwable cause) {
        super(message, cause);
    }
}
