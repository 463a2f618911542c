/*
 * Stand-in written for this project for the fr.gouv.finances.cp.utils.xml.marshal library
 * (which no package registry serves). Only the members the project uses are provided.
 */
package fr.gouv.finances.cp.utils.xml.marshal;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * An object that XmlMarshalParser builds from one XML element and that can write itself back
 * through an XmlOutputter. Mapped classes must have a public constructor taking a QName.
 */
public interface XmlMarshallable {

    /** Receives text content of the element (never whitespace-only); may be called several times. */
    void addCharacterData(String text) throws SAXException;

    /** Receives a fully built child object together with the child element's name. */
    void addChild(XmlMarshallable child, QName qname) throws SAXException;

    /** Reads the start tag's attributes; the returned object stands for the element from then on. */
    XmlMarshallable getAttributes(XmlAttributes attributes) throws SAXException;

    /** May return an existing object to stand for a child element; null lets the parser create one. */
    XmlMarshallable getChildToModify(String namespaceUri, String localName, String qName, Attributes atts);

    /** Writes this object as XML. */
    void marshall(XmlOutputter out);

    /** Checks the object; the parser never calls it. */
    void validate() throws InvalidXmlDefinition;

    /** The element name of this object. */
    QName getQName();
}
