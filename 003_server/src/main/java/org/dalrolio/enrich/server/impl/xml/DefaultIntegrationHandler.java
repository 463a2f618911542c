package org.dalrolio.enrich.server.impl.xml;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler SAX de base : accumule le texte lu jusqu'à ce que la sous-classe vide le tampon.
 */
public class DefaultIntegrationHandler extends DefaultHandler {

    protected StringBuilder buffer = new StringBuilder();

    @Override
    public void characters(char[] ch, int start, int length) {
        buffer.append(ch, start, length);
    }

    protected void clearBuffer() {
        buffer.setLength(0);
    }
}
