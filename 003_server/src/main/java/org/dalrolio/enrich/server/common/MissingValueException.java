/*
 * A TotemException subclass that can be thrown with a message or without one.
 */
package org.dalrolio.enrich.server.common;

import org.dalrolio.enrich.errors.TotemException;

public class MissingValueException extends TotemException {

    public MissingValueException () {
        super();
    }

    public MissingValueException(String msg) {
        super(msg);
    }
}
