package org.dalrolio.enrich.server.common;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The example value of a field with a pattern matches that pattern. */
public class ChampDTOTest {

    @Test
    public void exampleMatchesThePattern() {
        ChampDTO champ = new ChampDTO();
        champ.setDatatype("string");
        champ.setPattern("[A-Z]{2}[0-9]{3}(-[a-z]+)?");
        for (int i = 0; i < 20; i++) {
            String example = (String) champ.getXmlExample();
            assertTrue(example, example.matches("[A-Z]{2}[0-9]{3}(-[a-z]+)?"));
        }
    }
}
