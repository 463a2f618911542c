/*
 * Models one "InformationGeneraleMoyNat" entry as a code and a value, both taken from element
 * attributes. The entry has no children and no text content: getAttributes fills both fields, and
 * marshall writes them back as the same two attributes.
 */
package org.dalrolio.enrich.server.impl.conf.models;

import fr.gouv.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.gouv.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.gouv.finances.cp.utils.xml.marshal.XmlOutputter;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class InfoGeneMoyNatModel
        implements XmlMarshallable {
    
    public static final QName QN = new QName("odm:enrichissement", "InformationGeneraleMoyNat");
    
    private String code;
    private String valeur;

    public InfoGeneMoyNatModel(QName qn) {
    }

    /**
     * @return the code
     */
    public String getCode() {
        return code;
    }

    /**
     * @param code the code to set
     */
    public void setCode(String code) {
        this.code = code;
    }

    

    public void addCharacterData(String text) throws SAXException {
    }

    public void addChild(XmlMarshallable child, QName qName) throws SAXException {
    }

    /**
     * Both fields are overwritten from the attributes, and either is null when its attribute is
     * missing.
     */
    public XmlMarshallable getAttributes(XmlAttributes xmla) throws SAXException {
        this.code = xmla.getValue("code");
        this.valeur = xmla.getValue("valeur");
        return this;
    }

    public XmlMarshallable getChildToModify(String uri, String localName, String qName, Attributes atts) {
        return null;
    }

    @Override
    public void marshall(XmlOutputter xo) {
        xo.startTag(QN);
        xo.addAttribute("code",  code);
        xo.addAttribute("valeur",  valeur);
        xo.endTag(QN);
    }

    public void validate() throws InvalidXmlDefinition {
    }

    public QName getQName() {
        return QN;
    }

    @Override
    public InfoGeneMoyNatModel clone(){
        return this;
    }

    /**
     * @return the valeur
     */
    public String getValeur() {
        return valeur;
    }

    /**
     * @param valeur the valeur to set
     */
    public void setValeur(String valeur) {
        this.valeur = valeur;
    }
}
