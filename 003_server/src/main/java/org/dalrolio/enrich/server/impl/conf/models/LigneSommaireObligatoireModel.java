package org.dalrolio.enrich.server.impl.conf.models;

import fr.gouv.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.gouv.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.gouv.finances.cp.utils.xml.marshal.XmlOutputter;

import java.util.ArrayList;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Ligne de sommaire obligatoire, avec ses annexes utilisées.
 *
 */
public class LigneSommaireObligatoireModel extends LigneSommaireModel implements XmlMarshallable {


    /**
     * This class reuses the Ligne element name inherited from LigneSommaireModel; its QN and
     * getQName are the parent's.
     */
    private ArrayList<AnnexeUtiliseeModel> annexes = new ArrayList<AnnexeUtiliseeModel>();


    /**
     * Constructeur.
     */
    public LigneSommaireObligatoireModel(QName qn){
        super(qn);
    }

    public ArrayList<AnnexeUtiliseeModel> getAnnexes() {
        return annexes;
    }

    public void setAnnexes(ArrayList<AnnexeUtiliseeModel> annexes) {
        this.annexes = annexes;
    }


    @Override
    public void addCharacterData(String data) throws SAXException {

    }

    @Override
    public void addChild(XmlMarshallable child, QName qname) throws SAXException {
        // The Ligne lines of a plain Sommaire are built as this class too, so a child other than an
        // AnnexeUtiliseeModel is taken as the inherited description.
        if (child instanceof AnnexeUtiliseeModel) {
            annexes.add((AnnexeUtiliseeModel)child);
        } else {
            super.addChild(child, qname);
        }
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

    /**
     * Writes the description, if any, then the annexes in the order they were added.
     */
    @Override
    public void marshall(XmlOutputter output) {
        output.startTag(QN);
        output.addAttribute("code", code);
        output.addAttribute("libelle", libelle);
        output.addAttribute("obligatoire", obligatoire);
        if (getDescription() != null) {
            getDescription().marshall(output);
        }

        for(AnnexeUtiliseeModel am : annexes){
            am.marshall(output);
        }

        output.endTag(QN);
    }

    @Override
    public void validate() throws InvalidXmlDefinition {
    }


    @Override
    public LigneSommaireObligatoireModel clone() {
        // Returns this same instance.
        return this;
    }

}
