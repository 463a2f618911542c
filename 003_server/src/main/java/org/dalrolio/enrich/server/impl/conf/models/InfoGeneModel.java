/*
 * Models one general-information entry of an enrichment norm: a code, plus an optional short label
 * and an optional description, both kept as TextModel. The parser sets the code from attributes
 * and hands over the two text children, telling them apart by their QName. marshall writes the
 * element back with the code first and then each text that is present. clone copies the entry
 * along with its texts.
 */
package org.dalrolio.enrich.server.impl.conf.models;

import fr.gouv.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.gouv.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.gouv.finances.cp.utils.xml.marshal.XmlOutputter;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class InfoGeneModel 
        implements XmlMarshallable, Serializable {
    
    public static final QName QN = new QName("odm:enrichissement", "InformationGenerale");
    
    private TextModel libelleCourt;
    private TextModel description;
    private String code;

    /**
     * The QName argument is not kept; QN is always the element name.
     */
    public InfoGeneModel(QName qn){}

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

    /**
     * @return the description
     */
    public TextModel getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(TextModel description) {
        this.description = description;
    }

    /**
     * @return the libelleCourt
     */
    public TextModel getLibelleCourt() {
        return libelleCourt;
    }

    /**
     * @param libelleCourt the libelleCourt to set
     */
    public void setLibelleCourt(TextModel libelleCourt) {
        this.libelleCourt = libelleCourt;
    }

    public void addCharacterData(String text) throws SAXException {
    }

    /**
     * Children are matched on the QNames defined by NormesParser, and any other child is ignored.
     * A second child with the same name replaces the first.
     */
    public void addChild(XmlMarshallable child, QName qName) throws SAXException {
        if(qName.equals(NormesParser.LIBELLE_COURT_QN)) {
            this.libelleCourt = (TextModel)child;
        }
        else if(qName.equals(NormesParser.DESCRIPTION_QN)) {
            this.description = (TextModel)child;
        }
    }

    public XmlMarshallable getAttributes(XmlAttributes xmla) throws SAXException {
        this.code = xmla.getValue("code");
        return this;
    }

    public XmlMarshallable getChildToModify(String uri, String localName, String qName, Attributes atts) {
        return null;
    }

    @Override
    public void marshall(XmlOutputter xo) {
        xo.startTag(QN);
        // The code is written even when it is null, unlike the two texts, which are skipped when
        // absent.
        xo.addAttribute("code",  code);
        if(this.libelleCourt != null)
            this.libelleCourt.marshall(xo);
        if(this.description != null)
            this.description.marshall(xo);
        xo.endTag(QN);
    }

    public void validate() throws InvalidXmlDefinition {
    }

    public QName getQName() {
        return QN;
    }

    @Override
    public InfoGeneModel clone(){
        InfoGeneModel other = new InfoGeneModel(QN);
        other.code = code;
        // Each text is copied through TextModel.clone, so editing the copy's texts leaves this
        // entry's texts alone.
        other.libelleCourt = libelleCourt != null ? libelleCourt.clone() : null;
        other.description = description != null ? description.clone() : null;
        return other;
    }
}
