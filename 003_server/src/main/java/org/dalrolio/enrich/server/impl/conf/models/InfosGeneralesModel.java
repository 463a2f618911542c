/*
 * Groups InfoGeneModel entries under one "InformationsGenerales" element. The parser passes each
 * nested entry to addChild, which appends it in document order, and marshall writes the entries
 * back in that order. The element itself has no attributes.
 */
package org.dalrolio.enrich.server.impl.conf.models;

import fr.gouv.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.gouv.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.gouv.finances.cp.utils.xml.marshal.XmlOutputter;

import java.util.ArrayList;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class InfosGeneralesModel 
        implements XmlMarshallable {
    
    public static final QName QN = new QName("odm:enrichissement", "InformationsGenerales");
    
    /**
     * Created empty by the constructor and never replaced, so it is never null.
     */
    private ArrayList<InfoGeneModel> infosGene;

    public InfosGeneralesModel(QName qn){
        this.infosGene = new ArrayList<InfoGeneModel>();
    }

    /**
     * @return the infosGene
     */
    public ArrayList<InfoGeneModel> getInfosGene() {
        // Returns the live list, so callers adding or removing entries change what marshall will
        // write.
        return infosGene;
    }

    public void addCharacterData(String text) throws SAXException {
    }

    public void addChild(XmlMarshallable child, QName qName) throws SAXException {
        // Every child is cast to InfoGeneModel, so a child of any other type throws
        // ClassCastException.
        this.infosGene.add((InfoGeneModel)child);
    }

    public XmlMarshallable getAttributes(XmlAttributes xmla) throws SAXException {
        return this;
    }

    public XmlMarshallable getChildToModify(String uri, String localName, String qName, Attributes atts) {
        return null;
    }

    @Override
    public void marshall(XmlOutputter xo) {
        xo.startTag(QN);
        for(InfoGeneModel ig:this.infosGene) {
            ig.marshall(xo);
        }
        xo.endTag(QN);
    }

    public void validate() throws InvalidXmlDefinition {
    }

    public QName getQName() {
        return QN;
    }

    @Override
    public InfosGeneralesModel clone(){
        return this;
    }
}
