/*
 * A key/label pair that can be shown as text, compared, and read from or written to XML as a pair
 * element with key and libelle attributes. Identity rests on the key alone: equals and hashCode
 * look only at key, while compareTo sorts by label first and key second. toString unescapes XML
 * entities and hides a key equal to TotemUtils.NULL_VALUE.
 */
package org.dalrolio.enrich.server.common;

import fr.gouv.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.gouv.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.gouv.finances.cp.utils.xml.marshal.XmlOutputter;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringEscapeUtils;
import org.dalrolio.enrich.auth.TotemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Classe pour stocker n'importe quoi en couple clé/ libelle
 *
 */
public class Pair implements Comparable, Serializable, XmlMarshallable {

    // ------------------------------------------------------------------------------------------------------------------------------------------------- //
    //  Membres et attributs                                                                                                                             //
    //                                                                                                                                                   //
    // ------------------------------------------------------------------------------------------------------------------------------------------------- //    
    public static final QName QN = new QName("odm:enrichissement", "pair");
    /**
     * Per-instance logger, used only to trace equals calls made with other types.
     */
    private Logger logger = LoggerFactory.getLogger(Pair.class);
    /**
     * key alone drives equals and hashCode; either field may be null.
     */
    public String key;
    public String libelle;
    // ------------------------------------------------------------------------------------------------------------------------------------------------- //
    //  Constructeurs et Initialisateurs                                                                                                                 //
    //                                                                                                                                                   //
    // ------------------------------------------------------------------------------------------------------------------------------------------------- //    

    public Pair(String key, String libelle) {
        this.key = key;
        this.libelle = libelle;
    }

    public Pair() {
    }

    public Pair(QName qn) {
        this();
    }

    /**
     * Retourne le libelle si la clé vaut la valeur nulle, sinon la clé suivie du libellé s'il est renseigné
     */
    @Override
    public String toString() {
        // A NULL_VALUE key shows only the libelle. Example: key "611" with libelle "A &amp; B"
        // gives "611 - A & B"; with an empty or null libelle the result is just "611".
        if (TotemUtils.NULL_VALUE.equals(key)) {
            return StringEscapeUtils.unescapeXml(libelle);
        }

        if (libelle != null && libelle.length() > 0) {
            return StringEscapeUtils.unescapeXml(key + " - " + libelle);
        }

        return StringEscapeUtils.unescapeXml(key);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o instanceof Pair) {
            Pair other = (Pair) o;
            // Two null keys count as equal, and labels are never compared, so ("1","A") equals
            // ("1","B").
            return key != null ? key.equals(other.key) : other.key == null;
        } else if (o instanceof String) {
            // A Pair also equals a String that matches its key; a Pair with a null key never
            // equals a String.
            return key != null && key.equals(o);
        }
        logger.trace("Comparing a Pair with a " + o.getClass().getName());
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Only the key feeds the hash, matching equals; a null key hashes to 43 * 7 = 301.
        hash = 43 * hash + (this.key != null ? this.key.hashCode() : 0);
        return hash;
    }

    @Override
    public int compareTo(Object o) {
        if (o instanceof Pair) {
            Pair other = (Pair) o;
            int ret = 0;

            // Labels are compared only when both are non-null; if either is null, ret stays 0 and
            // the key decides.
            if (libelle != null && other.libelle != null) {
                ret = this.libelle.compareTo(other.libelle);
            }

            // Keys break ties: ("2","Loyer") against ("1","Loyer") gives 0 on the labels, then
            // "2".compareTo("1") = 1. If a key is also null, the result is 0.
            if (ret == 0 && key != null && other.key != null) {
                ret = key.compareTo(other.key);
            }


            return ret;
        }
        // Any object that is not a Pair, null included, sorts as -1.
        return -1;

    }

    public boolean isFull() {
        // True only when both fields are non-null; an empty string still counts as set.
        return key != null && libelle != null;
    }

    @Override
    public void addCharacterData(String chars) throws SAXException {
        // A pair element carries only attributes, so text content makes parsing throw, as nested
        // elements do in addChild.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void addChild(XmlMarshallable xm, QName qname) throws SAXException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public XmlMarshallable getAttributes(XmlAttributes xa) throws SAXException {
        // Reads back the two attribute names that marshall writes.
        this.key = xa.getValue("key");
        this.libelle = xa.getValue("libelle");
        return this;
    }

    @Override
    public XmlMarshallable getChildToModify(String namespaceURI, String localName, String qName, Attributes attributes) {
        return null;
    }

    @Override
    public void marshall(XmlOutputter xo) {
        xo.startTag(QN);
        xo.addAttribute("key", key);
        // libelle is written only when it is non-null, while key is always written.
        if (libelle != null) {
            xo.addAttribute("libelle", libelle);
        }
        xo.endTag(QN);
    }

    @Override
    public void validate() throws InvalidXmlDefinition {
    }

    @Override
    public QName getQName() {
        return QN;
    }

 
    @Override
    public Pair clone() {
       // The copy shares the same strings, which are immutable, so reassigning a field on either
       // Pair leaves the other unchanged.
       return new Pair(key,libelle);
    }
}
