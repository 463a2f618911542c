/*
 * Represents one Ligne element of a summary with its code, label, a textual required flag and an
 * optional description. getAttributes copies the three attributes and addChild stores the
 * description. marshall writes the attributes, followed by the description when there is one.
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
 * Une ligne de sommaire.
 *
 */
public class LigneSommaireModel implements XmlMarshallable {

    public static final QName QN = new QName("odm:enrichissement","Ligne");

    /**
     * Protected so that LigneSommaireObligatoireModel can fill and write these fields directly;
     * the description stays private and is reached there through its getter.
     */
    protected String code;
    protected String libelle;
    /**
     * Kept as the raw attribute text; isObligatoire turns it into a boolean.
     */
    protected String obligatoire;
    private TextModel description;

    /**
     * Constructeur.
     */
    public LigneSommaireModel(QName qn){
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public TextModel getDescription() {
        return description;
    }

    public void setDescription(TextModel description) {
        this.description = description;
    }

    public String getLibelle() {
        return libelle;
    }

    public void setLibelle(String libelle) {
        this.libelle = libelle;
    }

    public String getObligatoire() {
        return obligatoire;
    }

    public void setObligatoire(String obligatoire) {
        this.obligatoire = obligatoire;
    }

    public boolean isObligatoire() {
        // Exact, case-sensitive match against three spellings: "true", "1" and "O" give true,
        // while "TRUE", "o", "false" or null give false.
        return "true".equals(obligatoire) || "1".equals(obligatoire) || "O".equals(obligatoire);
    }

    @Override
    public void addCharacterData(String data) throws SAXException {

    }

    @Override
    public void addChild(XmlMarshallable child, QName qname) throws SAXException {
        // Any child is cast to TextModel, so another type raises ClassCastException, and a second
        // child replaces the first.
        description = (TextModel)child;
    }

    @Override
    public XmlMarshallable getAttributes(XmlAttributes attrs) throws SAXException {
        code =  attrs.getValue("code");
        libelle =  attrs.getValue("libelle");
        obligatoire =  attrs.getValue("obligatoire");
        return this;
    }

    @Override
    public XmlMarshallable getChildToModify(String uri, String localName, String qName, Attributes attts) {
        return null;
    }


    @Override
    public void marshall(XmlOutputter output) {
        output.startTag(QN);
        // These attributes are written unconditionally, whereas the description is skipped when
        // absent.
        output.addAttribute("code", code);
        output.addAttribute("libelle", libelle);
        output.addAttribute("obligatoire", obligatoire);
        if(description != null){
            description.marshall(output);
        }
        output.endTag(QN);
    }

    @Override
    public void validate() throws InvalidXmlDefinition {
    }

    @Override
    public QName getQName() {
        return QN;
    }
    @Override
    public LigneSommaireModel clone() {
        return this;
    }

}
