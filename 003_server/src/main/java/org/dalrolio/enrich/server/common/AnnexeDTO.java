/*
 * Describes one annex by its code, label, description, line count, XPath and optional type, and
 * travels between client and server as Java-serialized or XML data. The QName constructor leaves
 * every field unset so getAttributes can fill it from an XML element, and marshall writes the same
 * attributes back. Equality and ordering look only at the code, with ordering reversed.
 */
package org.dalrolio.enrich.server.common;

import fr.gouv.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.gouv.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.gouv.finances.cp.utils.xml.marshal.XmlOutputter;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** décrit une annexe identifiée par le code. */
public class AnnexeDTO implements Serializable, Comparable<AnnexeDTO>, XmlMarshallable {

  public static final QName QN = new QName("odm:enrichissement", "annexeDto");

  private String code;

  private String libelle;

  private String description;

  private int nbLignes;

  /** le type de l'annexe, peut etre null */
  private String type;

  private String xpath;

  public AnnexeDTO(String code, String libelle, int nbLignes, String xpath) {
    // Delegates to the QName constructor, which sets nothing, so description and type stay null
    // here.
    this(QN);
    this.code = code;
    this.libelle = libelle;
    this.nbLignes = nbLignes;
    this.xpath = xpath;
  }

  public AnnexeDTO(QName qname) {
  }

  /**
   * le code
   *
   * @return
   */
  public String getCode() {
    return this.code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  /**
   * le libelle
   *
   * @return
   */
  public String getLibelle() {
    return this.libelle;
  }

  public void setLibelle(String libelle) {
    this.libelle = libelle;
  }

  public int getNbLignes() {
    return nbLignes;
  }

  public void setNbLignes(int nbLignes) {
    this.nbLignes = nbLignes;
  }

  /**
   * @return the type
   */
  public String getType() {
    return type;
  }

  /**
   * @param type the type to set
   */
  public void setType(String type) {
    this.type = type;
  }

  /**
   * @return the description
   */
  public String getDescription() {
    return description;
  }

  /**
   * @param description the description to set
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * @return the xpath
   */
  public String getXpath() {
    return xpath;
  }

  /**
   * @param xpath the xpath to set
   */
  public void setXpath(String xpath) {
    this.xpath = xpath;
  }

  /**
   * Compares by code alone; both codes must be non-null, or the call throws NullPointerException.
   */
  public boolean equals(AnnexeDTO obj) {
    return obj.getCode().equals(this.getCode());
  }

  @Override
  public int compareTo(AnnexeDTO o) { // ordre inverse du code
    // Arguments are swapped to reverse the natural order: with codes "A1" and "B2", sorting puts
    // "B2" first.
    return o.getCode().compareTo(this.getCode());
  }

  /**
   * utilisation du code comme methode toString
   *
   * @return le code
   */
  @Override
  public String toString() {
    return this.code;
  }

  @Override
  public void addCharacterData(String text) throws SAXException {
  }

  @Override
  public void addChild(XmlMarshallable childObject, QName qname) throws SAXException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public XmlMarshallable getAttributes(XmlAttributes attributes) throws SAXException {
    code = attributes.getValue("code");
    libelle = attributes.getValue("libelle");
    description = attributes.getValue("description");
    xpath = attributes.getValue("xpath");
    // Type is only overwritten when the attribute is present, so a value set earlier survives an
    // element without it.
    if (attributes.getValue("type") != null) {
      type = attributes.getValue("type");
    }
    nbLignes = attributes.getIntValue("nbLignes");
    return this;
  }

  @Override
  public XmlMarshallable getChildToModify(String namespaceURI, String localName, String qName,
      Attributes attributes) {
    return null;
  }

  @Override
  public void marshall(XmlOutputter out) {
    out.startTag(QN);
    out.addAttribute("code", code);
    out.addAttribute("libelle", libelle);
    out.addAttribute("description", description);
    out.addAttribute("xpath", xpath);
    out.addAttribute("nbLignes", Integer.toString(nbLignes));
    // Type is written only when set, matching the null check in getAttributes, so a round trip
    // keeps a null type null.
    if (type != null) {
      out.addAttribute("type", type);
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
  public AnnexeDTO clone() {
    // Goes through the four-argument constructor, then copies the two fields it does not take, so
    // all six fields match the original.
    AnnexeDTO o = new AnnexeDTO(code, libelle, nbLignes, xpath);
    o.description = description;
    o.type = type;
    return o;
  }
}
