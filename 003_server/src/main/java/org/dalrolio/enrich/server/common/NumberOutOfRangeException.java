/*
 * A TotemException subclass with one constructor, which hands its message to the parent.
 */
package org.dalrolio.enrich.server.common;

import org.dalrolio.enrich.errors.TotemException;

public class NumberOutOfRangeException extends TotemException {

    public NumberOutOfRangeException(String msg) {
        super(msg);
    }
}
