/*
 * Collects an ordered list of arbitrary XmlMarshallable children under a Liste element and writes
 * each back, in the order added, through its own marshall. Children come from the parser through
 * addChild with a QName, or from code through the one-argument addChild; both append to the same
 * list.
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

/**
 * Modèle de liste de données.
 *
 */
public class ListModel implements XmlMarshallable{


	    public static final QName QN = new QName("odm:enrichissement","Liste");
		/**
		 * Typed as the interface, so the list may mix model types, and each element decides its
		 * own output.
		 */
		private ArrayList<XmlMarshallable> data = new ArrayList<XmlMarshallable>();


		public ListModel(){
		}
		public ListModel(QName qn){
		    this();
		}

		@Override
		public void addCharacterData(String data) throws SAXException {
			
		}

		@Override
		public void addChild(XmlMarshallable child, QName qname) throws SAXException {
			data.add(child);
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
			for (XmlMarshallable child : data) {
			    child.marshall(output);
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
        /**
         * Returns the live list, so changes made through it appear in the next marshall.
         */
        public ArrayList<XmlMarshallable> getData() {
            return data;
        }

        /**
         * Same effect as the parser's addChild, without needing a QName.
         */
        public void addChild(XmlMarshallable child) {
            this.data.add(child);
        }
        
        @Override
        public ListModel clone() {
            return this;
        }

}
