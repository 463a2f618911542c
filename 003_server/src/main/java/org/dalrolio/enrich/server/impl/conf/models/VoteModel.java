package org.dalrolio.enrich.server.impl.conf.models;

import fr.gouv.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.gouv.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.gouv.finances.cp.utils.xml.marshal.XmlOutputter;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Models a Vote element: a nature attribute plus a sommaire, a sommaire obligatoire and annexes,
 * each held as a single child.
 */
public class VoteModel implements XmlMarshallable {

    /**
     * le QName de la balise Vote
     */
    public static final QName QN = new QName("odm:enrichissement", "Vote");
    /**
     * Nature du vote
     */
    private String nature;
    /**
     * le sommaire du vote
     */
    private SommaireModel sommaire;
    /**
     * le sommaire indicatif des obligatoires
     */
    private SommaireObligatoireModel sommaireObligatoire;
    /**
     * la liste des annexes
     */
    private AnnexesModel annexes;

    public VoteModel(QName qn) {
    }

    @Override
    public void addCharacterData(String text) throws SAXException {
        // nothing to do
    }

    @Override
    public void addChild(XmlMarshallable child, QName qname) throws SAXException {
        // Children are told apart by QName. Any other child is ignored, and a repeated child
        // replaces the earlier one.
        if (AnnexesModel.QN.equals(qname)) {
            this.annexes = (AnnexesModel) child;
        } else if (SommaireModel.QN.equals(qname)) {
            this.sommaire = (SommaireModel) child;
        } else if (SommaireObligatoireModel.QN.equals(qname)) {
            this.sommaireObligatoire = (SommaireObligatoireModel) child;
        }
    }

    @Override
    public XmlMarshallable getAttributes(XmlAttributes atts) throws SAXException {
        // on note la nature du vote
        nature = atts.getValue("nature");
        return this;
    }

    @Override
    public XmlMarshallable getChildToModify(String namespaceUri, String localName, String qualifiedName, Attributes atts) {
        return null;
    }

    @Override
    public void marshall(XmlOutputter out) {
        out.startTag(QN);
        out.addAttribute("nature", nature);
        // A child that was not read is left out. The others are always written in this order,
        // whatever their order in the input.
        if (sommaire != null) {
            sommaire.marshall(out);
        }
        if (sommaireObligatoire != null) {
            sommaireObligatoire.marshall(out);
        }
        if (annexes != null) {
            annexes.marshall(out);
        }
        out.endTag(QN);
    }

    @Override
    public void validate() throws InvalidXmlDefinition {
    }

    @Override
    public QName getQName() {
        return QN;
    }

    @Override
    public VoteModel clone() {
        // A new vote is returned. Each child comes from its own clone, which for the sommaire and
        // the annexes is still the same instance.
        VoteModel other = new VoteModel(QN);
        other.nature = nature;
        other.sommaire = sommaire != null ? sommaire.clone() : null;
        other.sommaireObligatoire = sommaireObligatoire != null ? sommaireObligatoire.clone() : null;
        other.annexes = annexes != null ? annexes.clone() : null;
        return other;
    }

    /**
     * @return the nature
     */
    public String getNature() {
        return nature;
    }

    /**
     * @param nature the nature to set
     */
    public void setNature(String nature) {
        this.nature = nature;
    }

    /**
     * @return the sommaire
     */
    public SommaireModel getSommaire() {
        return sommaire;
    }

    /**
     * @param sommaire the sommaire to set
     */
    public void setSommaire(SommaireModel sommaire) {
        this.sommaire = sommaire;
    }

    /**
     * @return the sommaireObligatoire
     */
    public SommaireObligatoireModel getSommaireObligatoire() {
        return sommaireObligatoire;
    }

    /**
     * @param sommaireObligatoire the sommaireObligatoire to set
     */
    public void setSommaireObligatoire(SommaireObligatoireModel sommaireObligatoire) {
        this.sommaireObligatoire = sommaireObligatoire;
    }

    /**
     * @return the annexes
     */
    public AnnexesModel getAnnexes() {
        return annexes;
    }

    /**
     * @param annexes the annexes to set
     */
    public void setAnnexes(AnnexesModel annexes) {
        this.annexes = annexes;
    }

}
