package org.dalrolio.enrich.server.impl;

import org.dalrolio.enrich.errors.TotemException;

/**
 * Les données d'un flux ne peuvent être traitées (norme inconnue, schéma absent, document invalide).
 */
public class InvalidDataException extends TotemException {

    public InvalidDataException(String msg) {
        super(msg);
    }
}
