package org.dalrolio.enrich.auth;

import org.dalrolio.enrich.errors.TotemException;

/**
 * L'utilisateur n'a pas les droits nécessaires à la fonction demandée.
 */
public class UnauthorizedException extends TotemException {

    public UnauthorizedException(String msg) {
        super(msg);
    }
}
