/*
 * Reads the server configuration XML. The root element becomes a ServerConfigurationModel, and
 * each property element becomes a PropertyModel that the root stores by name in addChild.
 */
package org.dalrolio.enrich.server.impl.conf.models;

import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshalParser;

import java.util.HashMap;

import javax.xml.namespace.QName;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * SAX parser for the server configuration.
 * 
 *
 */
public class ServerConfigParser
        extends XmlMarshalParser {

    public ServerConfigParser(SAXParserFactory saxFactory)
            throws SAXException, ParserConfigurationException, FactoryConfigurationError {
        super(new Mapping(), true, saxFactory);
    }

    /**
     * Only these two QNames are mapped, so the configuration is read as the root plus its
     * properties.
     */
    private static class Mapping extends HashMap<QName, Class> {

        private Mapping() {
            put(ServerConfigurationModel.QN, ServerConfigurationModel.class);
            put(PropertyModel.QN, PropertyModel.class);
        }
    }

}
