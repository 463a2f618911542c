/*
 * Models an XML Schema as a tree of Noeud elements, each with its attributes (Attribut), its child
 * nodes and a Type that holds the facets read from an XSOM simple type. The nested factory, parser
 * and AnnotationHandler plug into XSOM's annotation parsing. The handler walks each xs:annotation
 * with a stack of qualified names and fills a Documentation object with the libelle, description,
 * properties and path-to-element. Type later reads that Documentation back from enumeration facets
 * to label the allowed values. toString renders the tree, indented by niveau.
 */
package org.dalrolio.enrich.server.impl.xsomSchema;

import com.sun.xml.xsom.XSFacet;
import com.sun.xml.xsom.XSSimpleType;
import com.sun.xml.xsom.parser.AnnotationContext;
import com.sun.xml.xsom.parser.AnnotationParser;
import com.sun.xml.xsom.parser.AnnotationParserFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringEscapeUtils;
import org.dalrolio.enrich.server.common.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Noeud {

	private static final Logger logger = LoggerFactory.getLogger(Noeud.class);

	private String nom = "";
	private String type = "";
	private Type theType = null;
	private int niveau = 0;
	private String path = "";
	private boolean isRepeated = false;
	private Documentation documentation;
	/**
	 * attributs keeps insertion order for listing, and hAttributs indexes the same objects by name
	 * for getAttribut. Only addAttribut fills both, so anything added through getAttributs()
	 * cannot be found by name.
	 */
	private ArrayList<Attribut> attributs;
	private Hashtable<String, Attribut> hAttributs;
	private Vector<Noeud> fils = new Vector<Noeud>();

	public Noeud() {
		super();
		attributs = new ArrayList<Attribut>();
		hAttributs = new Hashtable<String, Attribut>();
	}

	/**
	 * Writes niveau tabs, then the node line; each attribute gets one extra tab. Children print
	 * themselves with their own niveau, so niveau must be set on every child for the indentation
	 * to be right. Example: niveau 2 gives "\t\tNoeud a ( t )\n", and its attributes start with
	 * three tabs.
	 */
	public String toString() {
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < niveau; i++)
			ret.append("\t");
		ret.append("Noeud ").append(nom).append(" ( ").append(type).append(" )\n");

		for (Attribut a : attributs) {
			for (int h = 0; h < niveau; h++) {
				ret.append("\t");
			}
			ret.append("\t");
			ret.append(a.toString());
		}

		for (int i = 0; i < fils.size(); i++)
			ret.append(fils.get(i).toString());
		return ret.toString();
	} // toString()

	public void addAttribut(Attribut a) {
		attributs.add(a);
		// With a duplicate name the list holds both attributes, while the map keeps only the last
		// one.
		hAttributs.put(a.getNom(), a);
	}

	public Attribut getAttribut(String nom) {
		return hAttributs.get(nom);
	}

	public List<Attribut> getAttributs() {
		return attributs;
	}

	/**
	 * Stamps the repeated flag on the child before adding it; adding the same child twice lists it
	 * twice.
	 */
	public void addFils(Noeud n, boolean isRepeated) {
		n.setIsRepeated(isRepeated);
		fils.add(n);
	}

	public Vector<Noeud> getFils() {
		return fils;
	}

	public String getNom() {
		return nom;
	}

	public void setNom(String nom) {
		this.nom = nom;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return niveau de l'element
	 */
	public int getNiveau() {
		return niveau;
	}

	/**
	 * @param niveau
	 */
	public void setNiveau(int niveau) {
		this.niveau = niveau;
	}

	/**
	 * @return path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @param path
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @return true si l'élément est colonne
	 */
	public boolean isRepeated() {
		return isRepeated;
	}

	/**
	 * @param isRepeated est à true si la variable est de type colonne
	 */
	public void setIsRepeated(boolean isRepeated) {
		this.isRepeated = isRepeated;
	}

	/**
	 * @return the theType
	 */
	public Type getTheType() {
		return theType;
	}

	/**
	 * @param theType the theType to set
	 */
	public void setTheType(Type theType) {
		this.theType = theType;
	}

	public static class Type {

		private String nom;
		private String minLength;
		private String maxLength;
		private String totalDigits;
		private String fractionDigits;
		private String pattern;
		private Pair[] allowedValues;
		private String datatype;

		public Type(XSSimpleType t) {

			// Takes the name of the base type, not of this type: a restriction of xs:string gives
			// "string".
			nom = t.getBaseType().getName();
			// Facet values are kept as the schema's text, and an absent facet leaves the field
			// null.
			if (t.getFacet("maxLength") != null) {
				maxLength = t.getFacet("maxLength").getValue().value;
			}
			if (t.getFacet("minLength") != null) {
				minLength = t.getFacet("minLength").getValue().value;
			}
			if (t.getFacet("totalDigits") != null) {
				totalDigits = t.getFacet("totalDigits").getValue().value;
			}

			if (t.getFacet("fractionDigits") != null) {
				fractionDigits = t.getFacet("fractionDigits").getValue().value;
			}

			if (t.getFacet("pattern") != null) {
				pattern = t.getFacet("pattern").getValue().value;
			}

			// Only enumerations declared directly on this restriction are read. A list or union
			// type is no restriction and has none.
			Collection<XSFacet> facets = t.isRestriction() ? t.asRestriction().getDeclaredFacets("enumeration") : Collections.<XSFacet>emptyList();
			// When no enumeration is declared, allowedValues stays null rather than an empty
			// array.
			if (facets.size() > 0) {
				ArrayList<Pair> values = new ArrayList<Pair>();
				for (XSFacet facet : facets) {
					Object value = facet.getValue();
					if (value != null) {
						Documentation documentation = null;
						if (facet.getAnnotation() != null) {
							// The annotation object is whatever the installed annotation parser
							// returned. The cast expects the Documentation produced by
							// MyAnnotationParser.
							Object o = facet.getAnnotation().getAnnotation();
							if (o != null) {
								documentation = (Documentation) o;
							}
						}

						// The key is the enumeration value's text; the label is the Documentation
						// libelle, or null when the facet has no annotation.
						Pair p = new Pair(value.toString(), documentation != null ? documentation.getLibelle() : null);
						values.add(p);
					}
				}
				this.allowedValues = new Pair[values.size()];
				for (int i = 0; i < values.size(); ++i)
					this.allowedValues[i] = values.get(i);
			}

			// A list or union type, or a restriction of one, has no primitive type: its values are
			// taken as text.
			datatype = t.getPrimitiveType() != null ? t.getPrimitiveType().getName() : "string";
			// The check compares text, so only fractionDigits "0" turns decimal into "integer".
			// Example: totalDigits 5 with fractionDigits 0 gives "integer", while fractionDigits 2
			// keeps "decimal".
			if ("decimal".equals(datatype) && "0".equals(fractionDigits)) {
				datatype = "integer";
			}

		}

		/**
		 * Shows the base name, maxLength, totalDigits, fractionDigits and the (key,libelle) pairs;
		 * minLength and pattern are left out.
		 */
		@Override
		public String toString() {
			StringBuffer ret = new StringBuffer();
			ret.append(nom).append(" , ");
			if (maxLength != null) {
				ret.append("maxLength=" + maxLength + " ");
			}
			if (totalDigits != null) {
				ret.append("totalDigits=" + totalDigits + " ");
			}
			if (fractionDigits != null) {
				ret.append("fractionDigits=" + fractionDigits + " ");
			}

			if (allowedValues != null) {
				ret.append("allowedValues=[");
				for (Pair p : allowedValues) {
					ret.append("(").append(p.key).append(",").append(p.libelle).append(") ");
				}
				ret.append("]");
			}

			return ret.toString();
		}

		/**
		 * getter fractionDigits
		 * @return
		 */
		public String getFractionDigits() {
			return fractionDigits;
		}

		/**
		 * setter fractionDigits
		 * @param fractionDigits
		 */
		public void setFractionDigits(String fractionDigits) {
			this.fractionDigits = fractionDigits;
		}

		/**
		 * getter maxLength
		 * @return
		 */
		public String getMaxLength() {
			return maxLength;
		}

		/**
		 * setter maxLength
		 * @param maxLength
		 */
		public void setMaxLength(String maxLength) {
			this.maxLength = maxLength;
		}

		/**
		 * @return getter nom
		 */
		public String getNom() {
			return nom;
		}

		/**
		 * setter nom
		 * @param nom
		 */
		public void setNom(String nom) {
			this.nom = nom;
		}

		/**
		 * getter totalDigits
		 * @return
		 */
		public String getTotalDigits() {
			return totalDigits;
		}

		/**
		 * setter totalDigits
		 * @param totalDigits
		 */
		public void setTotalDigits(String totalDigits) {
			this.totalDigits = totalDigits;
		}

		/**
		 * getter allowedValues
		 * @return
		 */
		public Pair[] getAllowedValues() {
			return allowedValues;
		}

		/**
		 * setter allowedValues
		 * @param allowedValues
		 */
		public void setAllowedValues(Pair[] allowedValues) {
			this.allowedValues = allowedValues;
		}

		/**
		 * getter pattern
		 * @return
		 */
		public String getPattern() {
			return pattern;
		}

		/**
		 * setter pattern
		 * @param pattern
		 */
		public void setPattern(String pattern) {
			this.pattern = pattern;
		}

		/**
		 * getter datatype
		 * @return
		 */
		public String getDatatype() {
			return datatype;
		}

		/**
		 * setter datatype
		 * @param datatype
		 */
		public void setDatatype(String datatype) {
			this.datatype = datatype;
		}

		/**
		 * getter minLength
		 * @return
		 */
		public String getMinLength() {
			return minLength;
		}

		/**
		 * setter minLength
		 * @param minLength
		 */
		public void setMinLength(String minLength) {
			this.minLength = minLength;
		}

	}

	/**
	 * An attribute is described either by a plain type name or by a Type; toString uses theType
	 * when it is set and the name otherwise.
	 */
	public static class Attribut {

		private String nom;
		private String type;
		private Documentation documentation;
		private Type theType;
		private String path;
		private boolean required = false;

		public Attribut() {
			super();
			this.nom = "";
			this.type = "";
			this.theType = null;
			this.path = "";
		}

		/**
		 * theType stays null here, so toString shows the type name.
		 */
		public Attribut(String nom, String type, String path, Documentation documentation) {
			super();
			this.nom = nom;
			this.type = type;
			this.path = path;
			this.documentation = documentation;
		}

		/**
		 * type stays null here, so getType returns null for attributes built this way.
		 */
		public Attribut(String nom, Type theType, String path, Documentation documentation) {
			super();
			this.nom = nom;
			this.theType = theType;
			this.path = path;
			this.documentation = documentation;
		}

		public String toString() {
			String ret = "";
			if (theType == null) {
				ret = "{" + nom + " ( " + type + " ) }\n";
			} else {
				ret = "{" + nom + " ( " + theType.toString() + " ) }\n";
			}
			ret += "{path = " + path + "}\n";
			return ret;
		}

		/**
		 * @return the theType
		 */
		public Type getTheType() {
			return theType;
		}

		/**
		 * @param theType the theType to set
		 */
		public void setTheType(Type theType) {
			this.theType = theType;
		}

		/**
		 * @return getter nom
		 */
		public String getNom() {
			return nom;
		}

		/**
		 * setter nom
		 * @param nom
		 */
		public void setNom(String nom) {
			this.nom = nom;
		}

		/**
		 * getter type
		 * @return
		 */
		public String getType() {
			return type;
		}

		/**
		 * setter type
		 * @param type
		 */
		public void setType(String type) {
			this.type = type;
		}

		/**
		 * getter path
		 * @return
		 */
		public String getPath() {
			return path;
		}

		/**
		 * setter path
		 * @param path
		 */
		public void setPath(String path) {
			this.path = path;
		}

		/**
		 * getter documentation
		 * @return
		 */
		public Documentation getDocumentation() {
			return documentation;
		}

		/**
		 * setter documentation
		 * @param documentation
		 */
		public void setDocumentation(Documentation documentation) {
			this.documentation = documentation;
		}

		/**
		 * @return required or not
		 */
		public boolean isRequired() {
			return required;
		}

		/**
		 * @param required
		 */
		public void setRequired(boolean required) {
			this.required = required;
		}

	}

	/**
	 * Factory for MyAnnotationParser
	 */
	public static class MyAnnotationParserFactory implements AnnotationParserFactory {

		public static MyAnnotationParserFactory newInstance() {
			return new MyAnnotationParserFactory();
		}

		/**
		 * Each call returns a new parser, which owns its own AnnotationHandler.
		 */
		public AnnotationParser create() {
			return new MyAnnotationParser();
		}
	}

	/**
	 * Annotation parser backed by an AnnotationHandler
	 */
	public static class MyAnnotationParser extends AnnotationParser {

		/**
		 * One handler per parser, reused for every annotation that parser sees; getContentHandler
		 * resets it each time.
		 */
		private AnnotationHandler handler = new AnnotationHandler();

		/**
		 * The XSOM context arguments are ignored; the same handler is returned after it gets a
		 * fresh Documentation.
		 */
		public ContentHandler getContentHandler(AnnotationContext ac, String parentElementName, ErrorHandler eh, EntityResolver er) {
			return handler.reset();
		}

		/**
		 * Ignores its argument and returns the Documentation filled by the latest parse.
		 */
		public Object getResult(Object o) {
			return handler.getDocumentation();
		}
	}

	public static class AnnotationHandler extends DefaultHandler {
		/**
		 * Paths are built by getPath as "/{namespace}localName" per open element, counted from the
		 * annotation root; the custom elements sit in the "odm:enrichissement" namespace.
		 */
		private static final String ANNOTATION_PATH = "/{http://www.w3.org/2001/XMLSchema}annotation";
		private static final String DOCUMENTATION_PATH = "/{http://www.w3.org/2001/XMLSchema}annotation/{http://www.w3.org/2001/XMLSchema}documentation";
		private static final String LIBELLE_PATH = "/{http://www.w3.org/2001/XMLSchema}annotation/{http://www.w3.org/2001/XMLSchema}documentation/{odm:enrichissement}libelle";
		private static final String DESCRIPTION_PATH = "/{http://www.w3.org/2001/XMLSchema}annotation/{http://www.w3.org/2001/XMLSchema}documentation/{odm:enrichissement}description";
		private static final String APPINFO_PATH = "/{http://www.w3.org/2001/XMLSchema}annotation/{http://www.w3.org/2001/XMLSchema}appinfo";
		private static final String PROPERTY_PATH = "/{http://www.w3.org/2001/XMLSchema}annotation/{http://www.w3.org/2001/XMLSchema}appinfo/{odm:enrichissement}property";
		private static final String PATH_TO_ELEMENT_PATH = "/{http://www.w3.org/2001/XMLSchema}annotation/{http://www.w3.org/2001/XMLSchema}appinfo/{odm:enrichissement}path-to-element";
		StringBuffer output = null;
		/**
		 * Holds the qualified names of the open elements; startElement pushes and endElement pops
		 * after computing the path.
		 */
		Stack<QName> stack = new Stack<QName>();
		private Documentation documentation;

		/**
		 * Used to save the data of an element
		 */
		private StringBuffer data = new StringBuffer();

		/**
		 * Determine the path of the current element (from its parent nodes) using the stack of QName
		 * @return
		 */
		private String getPath() {
			StringBuffer sb = new StringBuffer();
			for (QName qn : stack) {
				sb.append("/{").append(qn.getNamespaceURI()).append("}").append(qn.getLocalPart());
			}
			return sb.toString();
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Pushed before the path is built, so the path names the element just opened.
			stack.push(new QName(uri, localName));
			String path = getPath();

			// Each annotation gets its own Documentation, replacing the one set by reset.
			if (path.equals(ANNOTATION_PATH)) {
				// everything starts here
				this.documentation = new Documentation();
				this.data = new StringBuffer();
				return;
			}

			// Starts a fresh buffer, so text gathered before a libelle or description child does
			// not leak into it.
			if (path.equals(DOCUMENTATION_PATH) || path.equals(LIBELLE_PATH) || path.equals(DESCRIPTION_PATH) || path.equals(APPINFO_PATH)) {
				this.data = new StringBuffer();
				return;
			}
			if (path.equals(PROPERTY_PATH)) {
				// Example: code="display" value="false" stores "false", so Documentation.isDisplay
				// returns false.
				String code = attributes.getValue("code");
				String value = attributes.getValue("value");
				documentation.setProperty(code, value);
				return;
			}
			if (path.equals(PATH_TO_ELEMENT_PATH)) {
				this.data = new StringBuffer();
				return;
			}

			// only raw XML accumulation from here

			if (data == null) {
				logger.error("data was null when found " + localName);
				return;
			}

			// reconstruct element data
			data.append("<").append(localName);
			// Only local names are kept, so attribute prefixes are dropped; values are
			// XML-escaped.
			for (int i = 0; i < attributes.getLength(); ++i) {
				String attName = attributes.getLocalName(i);
				String attValue = attributes.getValue(i);
				data.append(" ").append(attName).append("=\"").append(StringEscapeUtils.escapeXml(attValue)).append("\"");
			}
			data.append(">");
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Read before the pop, so the path names the closing element.
			String path = getPath();

			// The buffer is dropped after storing, so later text in the same documentation is not
			// collected until another buffer is started.
			if (LIBELLE_PATH.equals(path)) {
				documentation.setLibelle(data.toString());
				data = null;
			} else if (DESCRIPTION_PATH.equals(path)) {
				documentation.setDescription(data.toString());
				data = null;
			} else if (PATH_TO_ELEMENT_PATH.equals(path)) {
				documentation.setPathToElement(data.toString());
				data = null;
			} else if (DOCUMENTATION_PATH.equals(path)) {
				if (data != null) {
					documentation.setLibelle(data.toString());
					data = null;
				}
			} else if (APPINFO_PATH.equals(path)) {
				// do nothing, not used
			} else if (ANNOTATION_PATH.equals(path)) {
				// everything ended here
				data = null;
			} else {
				// Logged when text collection was already closed, for example for an unknown
				// element that comes after a libelle inside documentation.
				if (data == null) {
					logger.error("data was null when closing " + localName);
				} else {
					// reconstruct element data
					data.append("</").append(localName).append(">");
				}
			}
			// Must stay last, after every branch has used the path of the closing element.
			stack.pop();
		}

		/**
		 * SAX may deliver one text run in several calls; each call is appended while a buffer
		 * exists. Text outside the recognised elements is dropped once data is null.
		 */
		public void characters(char[] ch, int start, int length) throws SAXException {
			// concatenate characters, but beware of CDATA sections!
			String s = new String(ch, start, length);
			if (data != null) {
				data.append(s);
			}
		}

		public Documentation getDocumentation() {
			return documentation;
		}

		/**
		 * Called by MyAnnotationParser before each annotation, so getResult gives an empty
		 * Documentation when no annotation element is met.
		 */
		public AnnotationHandler reset() {
			documentation = new Documentation();
			return this;
		}

	}

}
