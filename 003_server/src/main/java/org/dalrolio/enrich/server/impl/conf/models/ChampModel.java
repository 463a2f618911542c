/*
 * Holds one Champ element of an annex: its code and a present flag. getAttributes reads both from
 * attributes and marshall writes them back as attributes, with no children or text.
 * AnnexeModel.isChampPresent reads the flag.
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
 * <p>Représente un champ existant dans une annexe.</p>
 * 
 * 
 */
public class ChampModel implements XmlMarshallable {

	public final static QName QN = new QName("odm:enrichissement", "Champ");

	private String code;
	/**
	 * Starts true, but getAttributes overwrites it from the present attribute, so the default only
	 * holds for instances built without parsing.
	 */
	private boolean present = true;
	
	public ChampModel(QName qn) {
       // ligne non utilisée
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isPresent() {
        return present;
    }

    public void setPresent(boolean present) {
        this.present = present;
    }

    public void addCharacterData(String text) throws SAXException {
       // ligne non utilisée
    }

    public void addChild(XmlMarshallable xm, QName qname) throws SAXException {
       // ligne non utilisée
    }

    public XmlMarshallable getAttributes(XmlAttributes xa) throws SAXException {
        code = xa.getValue("code");
        // Unlike AnnexeModel's presente, this does not first check whether the attribute exists.
        // The result for a missing attribute depends on XmlAttributes.getBooleanValue.
        present = xa.getBooleanValue("present");
        return this;
    }

    public XmlMarshallable getChildToModify(String uri, String localName, String qName, Attributes atts) {
        // ligne non utilisée
        return null;
    }

    public void marshall(XmlOutputter xo) {
        xo.startTag(QN);
        xo.addAttribute("code", code);
        xo.addAttribute("present", present);
        // pas d'enfants
        xo.endTag(QN);
    }

    public void validate() throws InvalidXmlDefinition {
       // ligne non utilisée
    }

    public QName getQName() {
        return QN;
    }

    /**
     * Returns the same instance, so changes made through the result show on the original.
     */
    public ChampModel clone() {
       return this;
    }
}
