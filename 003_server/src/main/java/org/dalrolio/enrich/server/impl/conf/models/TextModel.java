package org.dalrolio.enrich.server.impl.conf.models;

import fr.gouv.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.gouv.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.gouv.finances.cp.utils.xml.marshal.XmlOutputter;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Ce modèle sert à stocker des données textuelles d'une balise.
 * 
 *
 */
public class TextModel implements XmlMarshallable {

    /**
     * Le QName associé à la balise. Le QN est soumis à la fourniture à la construction
     * puisque cette classe sert à plusieurs balises similaires
     */
    private QName qn;
    /**
     * le buffer qui reçoit les données texte issues du parsing
     */
    private StringBuffer sb;

    /**
     * constructeur
     * @param qn le QName de la balise concernée
     */
    public TextModel(QName qn) {
        this.qn = qn;
        // The buffer starts empty so that successive SAX chunks can be appended to it.
        this.sb = new StringBuffer();
    }

    /**
     * Retourne une copie de l'objet. La valeur des caractères associé et le QName
     * ont été copiés. 
     */
    @Override
    public TextModel clone() {
        TextModel other = new TextModel(qn);
        // The copy gets its own buffer, so appending to one does not change the other.
        other.sb.append(this.sb.toString());
        return other;
    }

    @Override
    public void addCharacterData(String text) throws SAXException {
        // dans le cadre de l'interprétation SAX du parser il faut utiliser
        // un buffer car dans le cas d'une valeur trop grosse l'objet text 
        // reçu IS NOT THE ENTIRE OBJECT CONTENT !
        sb.append(text);
    }

    @Override
    public void addChild(XmlMarshallable child, QName qname) throws SAXException {
        // seules des données texte sont attendues : on ignore les enfants
    }

    @Override
    public XmlMarshallable getAttributes(XmlAttributes atts) throws SAXException {
        // rien à faire ici aussi
        return this;
    }

    @Override
    public XmlMarshallable getChildToModify(String namespaceUri, String localName, String qualifiedName, Attributes atts) {
        return null;
    }

    @Override
    public void marshall(XmlOutputter out) {
        out.startTag(qn);
        // A single "<" sends the whole text as CDATA; text without one goes through
        // addCharacterData instead.
        if (sb.toString().indexOf("<") >= 0) {
            // si le texte contient du XML, on le sort en CDATA
            // pour ne pas perdre ces informations
            out.addCData(sb.toString());
        } else {
            out.addCharacterData(sb.toString());
        }
        out.endTag(qn);
    }

    @Override
    public void validate() throws InvalidXmlDefinition {
        // nothing to do
    }

    @Override
    public QName getQName() {
        return qn;
    }

    /**
     * @return the text
     */
    public String getText() {
        // Returns everything appended so far, so the value is complete only after the whole
        // element has been parsed.
        return sb.toString();
    }

    /**
     * @param text the text to set
     */
    public void setText(String text) {
        // Replaces the buffer, so any data appended before is dropped. A null text makes the
        // StringBuffer constructor throw NullPointerException.
        this.sb = new StringBuffer(text);
    }

}
