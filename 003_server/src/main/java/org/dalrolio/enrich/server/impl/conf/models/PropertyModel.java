/*
 * Reads a name/value pair from the name and value attributes of a property element and exposes
 * both through getters. It accepts no children and no text.
 */
package org.dalrolio.enrich.server.impl.conf.models;

import fr.gouv.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.gouv.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.gouv.finances.cp.utils.xml.marshal.XmlOutputter;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Une propriété nom / valeur.
 *
 */
public class PropertyModel implements XmlMarshallable {

    /**
     * Empty namespace, unlike the odm:enrichissement elements.
     */
    public static final QName QN = new QName("property");

    private String name;
    private String value;

    public PropertyModel(){
    }

    public PropertyModel(QName qname) {
        this();
    }

    @Override
    public void addCharacterData(String data) throws SAXException {
    }

    @Override
    public void addChild(XmlMarshallable child, QName qname) throws SAXException {
    }

    @Override
    public XmlMarshallable getAttributes(XmlAttributes attrs) throws SAXException {
        // A missing attribute leaves the corresponding field null, and both fields are overwritten
        // on each call.
        name = attrs.getValue("name");
        value = attrs.getValue("value");
        return this;
    }

    @Override
    public XmlMarshallable getChildToModify(String uri, String localName, String qName, Attributes attributes) {
        return null;
    }

    @Override
    public void marshall(XmlOutputter output) {
    }

    @Override
    public void validate() throws InvalidXmlDefinition {
    }

    @Override
    public QName getQName() {
        return QN;
    }
    @Override
    public PropertyModel clone() {
        return this;
    }

    /**
     * There are no setters, so the pair can only be filled through getAttributes.
     */
    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

}
