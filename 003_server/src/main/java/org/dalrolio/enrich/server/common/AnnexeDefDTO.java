/*
 * Lists the field definitions (ChampDTO) of an annex and whether several entries are allowed, and
 * moves to and from XML. Reading starts from the QName constructor with an empty list and true,
 * then getAttributes sets the flag and addChild appends each child in document order. marshall
 * writes the flag, then each field in list order.
 */
package org.dalrolio.enrich.server.common;

import fr.gouv.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.gouv.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.gouv.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.gouv.finances.cp.utils.xml.marshal.XmlOutputter;

import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AnnexeDefDTO implements Serializable, XmlMarshallable {

  public static final QName QN = new QName("odm:enrichissement", "annexeDef");

  /**
   * Order matters: marshall and addChild both keep list order.
   */
  private ArrayList<ChampDTO> champs;

  private boolean multiChildrenAllowed = true;

  public AnnexeDefDTO(ArrayList<ChampDTO> champs, boolean multiChildrenAllowed) {
    // The caller's list is stored as given, so later changes to it show up here.
    this.champs = champs;
    this.multiChildrenAllowed = multiChildrenAllowed;
  }

  public AnnexeDefDTO(QName qn) {
    // An empty list is needed here because addChild appends to it while reading XML.
    this.champs = new ArrayList<ChampDTO>();
    this.multiChildrenAllowed = true;
  }

  public ArrayList<ChampDTO> getChamps() {
    return champs;
  }

  public void setChamps(ArrayList<ChampDTO> champs) {
    this.champs = champs;
  }

  /**
   * @return the multiChildrenAllowed
   */
  public boolean isMultiChildrenAllowed() {
    return multiChildrenAllowed;
  }

  /**
   * @param multiChildAllowed the multiChildrenAllowed to set
   */
  public void setMultiChildrenAllowed(boolean multiChildAllowed) {
    this.multiChildrenAllowed = multiChildAllowed;
  }

  @Override
  public void addCharacterData(String text) throws SAXException {
  }

  @Override
  public void addChild(XmlMarshallable childObject, QName qname) throws SAXException {
    // Every child is cast to ChampDTO whatever its name, so any other child type would fail with
    // ClassCastException.
    champs.add((ChampDTO) childObject);
  }

  @Override
  public XmlMarshallable getAttributes(XmlAttributes attributes) throws SAXException {
    // A missing attribute means true, the same default as the QName constructor.
    multiChildrenAllowed =
        attributes.getValue("multiChildrenAllowed") != null ? attributes.getBooleanValue("multiChildrenAllowed") : true;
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
    // Always written explicitly, so the reader never has to fall back on the default.
    out.addAttribute("multiChildrenAllowed", multiChildrenAllowed ? "true" : "false");
    for (ChampDTO champ : champs) {
      champ.marshall(out);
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

  /**
   * The copy has its own field list; the fields in it are shared.
   */
  @Override
  public AnnexeDefDTO clone() {
    return new AnnexeDefDTO(new ArrayList<ChampDTO>(champs), multiChildrenAllowed);
  }
}
