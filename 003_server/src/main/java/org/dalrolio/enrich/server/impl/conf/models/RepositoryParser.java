/*
 * Reads the flux repository XML with an XmlMarshalParser that is given a table from element QName
 * to model class. The parser creates the class matching each element. RepositoryModel is the root,
 * and the FluxModel children it receives are stored and indexed by ID through its addChild.
 */
package org.dalrolio.enrich.server.impl.conf.models;

import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshalParser;

import java.util.HashMap;

import javax.xml.namespace.QName;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.dalrolio.enrich.errors.BasicExceptionDTO;
import org.dalrolio.enrich.server.ServerError;
import org.xml.sax.SAXException;

/**
 * SAX parser for the flux repository.
 * 
 *
 */
public class RepositoryParser extends XmlMarshalParser {

    public RepositoryParser(SAXParserFactory saxFactory) throws SAXException, ParserConfigurationException, FactoryConfigurationError {
        super(new Mapping(), true, saxFactory);
    }

    /**
     * Each key must be the same QN constant that the receiving model tests in its addChild. A new
     * element type needs an entry here before it can be turned into its model class.
     */
    private static class Mapping extends HashMap<QName, Class> {

        private Mapping() {
            put(RepositoryModel.QN, RepositoryModel.class);
            put(FluxModel.QN, FluxModel.class);
            put(PropertyModel.QN, PropertyModel.class);
            put(LigneSommaireGenerationModel.QN, LigneSommaireGenerationModel.class);
            put(ServerError.QN, ServerError.class);
            put(BasicExceptionDTO.QN, BasicExceptionDTO.class);
            put(InfosGeneralesMoyNatModel.QN, InfosGeneralesMoyNatModel.class);
            put(InfoGeneMoyNatModel.QN, InfoGeneMoyNatModel.class);
        }
    }

}
