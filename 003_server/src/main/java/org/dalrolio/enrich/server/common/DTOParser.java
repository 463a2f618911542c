/*
 * Builds a SAX-based XML parser for the enrichment DTOs. It gives XmlMarshalParser a table from
 * element QName to class, so each mapped element met in the document is read into an instance of
 * its class.
 */
package org.dalrolio.enrich.server.common;

import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshalParser;

import java.util.HashMap;

import javax.xml.namespace.QName;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.dalrolio.enrich.server.impl.conf.models.ListModel;
import org.xml.sax.SAXException;

/**
 * Parseur XML des DTO d'enrichissement.
 */
public class DTOParser extends XmlMarshalParser {

	/**
	 * @param saxFactory
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws FactoryConfigurationError
	 */
	public DTOParser(SAXParserFactory saxFactory) throws SAXException,
			ParserConfigurationException, FactoryConfigurationError {
		// Each parser gets its own mapping instance.
		super(new Mapping(), saxFactory);
	}

	/**
	 * Mapping entre QName et classes des DTO
	 */
	private static class Mapping extends HashMap<QName, Class> {
		private Mapping() {
			super();
			this.put( AnnexeDTO.QN, AnnexeDTO.class);
			this.put( ListModel.QN, ListModel.class);
			this.put( Pair.QN, Pair.class);
			this.put( AnnexeDefDTO.QN, AnnexeDefDTO.class);
			this.put( ChampDTO.QN, ChampDTO.class);
			this.put( FluxInfoDTO.QN, FluxInfoDTO.class );
		}// Mapping

	}// Mapping

}
