/*
 * Maps an AnnexeUtilisee element of the enrichment norm XML to an object and back. The parser sets
 * the code through getAttributes, then hands each Champ child to addChild, which indexes it by its
 * own code. marshall writes the element back from those fields.
 */
package org.dalrolio.enrich.server.impl.conf.models;

import fr.gouv.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.gouv.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.gouv.finances.cp.utils.xml.marshal.XmlOutputter;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * <p>Représente une annexe utilisée par l'enrichissement.</p>
 * 
 * 
 */
public class AnnexeUtiliseeModel implements XmlMarshallable {

   public final static QName QN = new QName("odm:enrichissement", "AnnexeUtilisee");

   /**
    * <p><strong>obligatoire</strong>, contient le code de la nomenclature définie comme catégorie d'annexe.</p>
    * 
    */
   private String code;
   
   /**
    * Champ children are keyed by their code. A second Champ with the same code replaces the first,
    * and a Champ whose code is null makes Hashtable.put throw NullPointerException.
    */
   private Hashtable<String,ChampModel> champs = new Hashtable<String,ChampModel>(); 

   public AnnexeUtiliseeModel(QName qn) {
       // ligne non utilisée
   }

   public void addCharacterData(String text) throws SAXException {
       // ligne non utilisée
   }

   public void addChild(XmlMarshallable xm, QName qname) throws SAXException {
        ChampModel cm = (ChampModel) xm;
        champs.put(cm.getCode(), cm);
   }

   public XmlMarshallable getAttributes(XmlAttributes xa) throws SAXException {
       // Only the code attribute is read, so any other attribute on the element is dropped and
       // never written back by marshall.
       code = xa.getValue("code");
       return this;
   }

   public XmlMarshallable getChildToModify(String uri, String localName, String qName, Attributes atts) {
       // ligne non utilisée
       return null;
   }

   public void marshall(XmlOutputter xo) {
       xo.startTag(QN);
       xo.addAttribute("code", code);
       // enfants
       ChampModel cm;
       // Hashtable enumeration order is unspecified, so children are written in no guaranteed
       // order, not necessarily the order in which they were read.
       Enumeration<ChampModel> en = champs.elements();
       while (en.hasMoreElements()) {
           cm = en.nextElement();
           cm.marshall(xo);
       }
       xo.endTag(QN);
   }

   public void validate() throws InvalidXmlDefinition {
       // ligne non utilisée
   }

   public QName getQName() {
       return QN;
   }

   public AnnexeUtiliseeModel clone() {
       return this;
   }

   /**
    * @return code de la nomenclature définie comme catégorie d'annexe.
    */
   public String getCode() {
       return code;
   }

}
