/*
 * Parses a small schema with XSOM and checks the datatype Noeud.Type derives for list and union
 * simple types, which must be "string".
 */
package org.dalrolio.enrich.server.impl.xsomSchema;

import static org.junit.Assert.assertEquals;

import com.sun.xml.xsom.XSSchemaSet;
import com.sun.xml.xsom.parser.XSOMParser;

import java.io.StringReader;

import javax.xml.XMLConstants;

import org.junit.Test;

/** The Type of a field is read from the facets of its XSOM simple type. */
public class NoeudTest {

    @Test
    public void listAndUnionTypesAreTakenAsText() throws Exception {
        XSOMParser parser = new XSOMParser();
        // Codes is a list of int and Annee a union of date and gYear, both in namespace urn:t.
        parser.parse(new StringReader("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:t'>"
                + "<xs:simpleType name='Codes'><xs:list itemType='xs:int'/></xs:simpleType>"
                + "<xs:simpleType name='Annee'><xs:union memberTypes='xs:date xs:gYear'/></xs:simpleType></xs:schema>"));
        XSSchemaSet schemas = parser.getResult();

        assertEquals("string", new Noeud.Type(schemas.getSimpleType("urn:t", "Codes")).getDatatype());
        assertEquals("string", new Noeud.Type(schemas.getSimpleType("urn:t", "Annee")).getDatatype());
        // NMTOKENS is looked up in the XML Schema namespace of the same result, as a built-in list
        // type.
        assertEquals("string", new Noeud.Type(schemas.getSimpleType(XMLConstants.W3C_XML_SCHEMA_NS_URI, "NMTOKENS")).getDatatype());
    }
}
