package org.dalrolio.enrich.server.errors;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

/** The error messages come from the French resource, the only one shipped. */
public class ErrorMessagesProviderTest {

    @Test
    public void aLocaleWithoutItsOwnResourceGetsTheFrenchMessages() {
        assertEquals("Aucune erreur.", ErrorMessagesProvider.getErrorMessage(0, Locale.US));
        assertEquals(ErrorMessagesProvider.getErrorMessage(4, Locale.FRANCE), ErrorMessagesProvider.getErrorMessage(4, Locale.US));
    }
}
