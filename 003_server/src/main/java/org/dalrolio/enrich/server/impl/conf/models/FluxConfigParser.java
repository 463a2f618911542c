/*
 * Builds the SAX-based parser that turns a FluxConfig document into a FluxConfigModel holding its
 * nested FileModel annexes.
 */
package org.dalrolio.enrich.server.impl.conf.models;

import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshalParser;

import java.util.HashMap;

import javax.xml.namespace.QName;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class FluxConfigParser extends XmlMarshalParser
{
  /**
   * Tells the base parser which class to instantiate for each element name. Only the root and file
   * elements are mapped.
   */
  private static class Mapping extends HashMap<QName, Class>
  {
    private Mapping()
    {
      // Racine
      put(FluxConfigModel.QN, FluxConfigModel.class);
      
      // Fichier
      put(FileModel.QN, FileModel.class);
    }
  }
  
  public FluxConfigParser(SAXParserFactory saxFactory) throws SAXException, ParserConfigurationException, FactoryConfigurationError
  {
    super(new Mapping(), true, saxFactory);
  }
}
