/*
 * Holds the list of InfoGeneMoyNatModel entries read under an InformationsGeneralesMoyNat element
 * and writes them back out. During parsing, each child passed to addChild is appended in document
 * order. Callers then walk the list or look an entry up by code, and marshall emits the entries in
 * that same order.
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

public class InfosGeneralesMoyNatModel implements XmlMarshallable{

	
	    public static final QName QN = new QName("odm:enrichissement","InformationsGeneralesMoyNat");
		private ArrayList<InfoGeneMoyNatModel> infosGeneMoyNat = new ArrayList<InfoGeneMoyNatModel>();

		/**
		 * Constructeur.
		 */
		public InfosGeneralesMoyNatModel(QName qn){
		}

		/**
		 * Returns the live list, so entries added through it are also written by marshall.
		 */
		public ArrayList<InfoGeneMoyNatModel> getInfosGeneMoyNat() {
			return infosGeneMoyNat;
		}

		/**
		 * Linear scan that returns the first entry whose code equals the argument, so with
		 * duplicate codes the earliest added wins; a null argument or no match gives null.
		 */
		public InfoGeneMoyNatModel getInfoGeneMoyNat(String code) {
			InfoGeneMoyNatModel result = null;
			for (InfoGeneMoyNatModel moyNat : infosGeneMoyNat) {
				if (moyNat.getCode() != null && moyNat.getCode().equals(code)) {
					result = moyNat;
					break;
				}
			}
			return result;
		}

		@Override
		public void addCharacterData(String data) throws SAXException {
			
		}

		@Override
		public void addChild(XmlMarshallable child, QName qname) throws SAXException {
			// Every child is cast without a check, so an element of any other type here raises
			// ClassCastException.
			infosGeneMoyNat.add((InfoGeneMoyNatModel)child);
		}

		@Override
		public XmlMarshallable getAttributes(XmlAttributes attributes)
				throws SAXException {
			return this;
		}

		@Override
		public XmlMarshallable getChildToModify(String uri, String localName,
				String qName, Attributes attributes) {
			return null;
		}

		@Override
		public void marshall(XmlOutputter output) {
			output.startTag(QN);
			for (InfoGeneMoyNatModel ig : infosGeneMoyNat) {
				ig.marshall(output);
			}
			output.endTag(QN);
		}

		@Override
		public void validate() throws InvalidXmlDefinition {
		}

		@Override
		public QName getQName() {
			return QN;
		}
		@Override
		public InfosGeneralesMoyNatModel clone() {
		    return this;
		}

}
