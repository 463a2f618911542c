/*
 * Collects the VersionOutil elements of a SAX stream into a map keyed by their "outil" attribute.
 * startElement builds the object from the element's attributes and endElement stores it, so each
 * element needs both calls in that order. A later element with the same "outil" value replaces the
 * earlier one in the map.
 */
package org.dalrolio.enrich.server.impl.xml;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dalrolio.enrich.server.impl.xml.element.VersionOutil;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FluxLightHandler extends DefaultIntegrationHandler {

    public static final String TAG_ELEMENT = "VersionOutil";

    /**
     * Liste d'objet
     */
    private HashMap<String, VersionOutil> listeElement = new HashMap<String, VersionOutil>();
    /**
     * Objet en cours tant que le parser lit ses données
     */
    private VersionOutil currentObjet = null;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (TAG_ELEMENT.equals(qName)) {
            try {
                // Creates the object by reflection; if that fails, the error is only logged and
                // parsing goes on.
                currentObjet = VersionOutil.class.newInstance();
                currentObjet.setOutil(attributes.getValue("outil"));
                currentObjet.setVersion(attributes.getValue("version"));
            } catch (InstantiationException ex) {
                Logger.getLogger(FluxLightHandler.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalAccessException ex) {
                Logger.getLogger(FluxLightHandler.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        try {
            if (TAG_ELEMENT.equals(qName)) {
                // Any exception raised while storing the object is wrapped in a SAXException,
                // which stops the parse.
                listeElement.put(currentObjet.getOutil(), currentObjet);
                currentObjet = null;
            }
        } catch (Exception ex) {
            throw new SAXException("Erreur de parsing", ex);
        } finally {
            // Runs on every end tag, matched or not, and also when the put throws.
            clearBuffer();
        }
    }

    /**
     * @return the listeElement
     */
    public HashMap<String, VersionOutil> getListeElement() {
        return listeElement;
    }
}
