package org.dalrolio.enrich.client.S530;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.StringTokenizer;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.sf.saxon.xpath.XPathFactoryImpl;

import org.apache.poi.hssf.usermodel.HSSFHyperlink;
import org.dalrolio.enrich.errors.UnexpectedException;
import org.dalrolio.enrich.server.common.ChampDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Manipule les rowset XML pour la copie et la transformation dans le modèle Row
 *
 *
 */
public class XmlRowHelper {

	private final static Logger logger = LoggerFactory.getLogger(XmlRowHelper.class);

	private static XPathFactory xpf = new XPathFactoryImpl();
	private static NamespaceContext ns = new NamespaceContext() {

		@Override
		public String getNamespaceURI(String prefix) {
			// Every prefix, whatever it is, resolves to the docbudgetaire namespace.
			return "http://www.minefi.gouv.fr/cp/demat/docbudgetaire";
		}

		@Override
		public String getPrefix(String namespaceURI) {
			if ("http://www.minefi.gouv.fr/cp/demat/docbudgetaire".equals(namespaceURI)) {
				return "n";
			}
			return "";
		}

		@Override
		public Iterator getPrefixes(String namespaceURI) {
			// The Scanner serves as an Iterator yielding the single token "n".
			return new Scanner("n");
		}

	};

	/**
	 * convert XML to Row objects
	 *
	 * @param xpath (in the XSLT document, of the main tag of the rowset)
	 */
	public static ArrayList<PnlTable.Row> convertXmlToRows(String xpath, List<ChampDTO> champs, Document doc) {
		return convertXmlToRows(xpath, null, champs, doc);
	}

	/**
	 * convert XML to Row objects
	 *
	 * @param xpath (in the XSLT document, of the main tag of the rowset)
	 * @param xpathCritere critère XPath si le document contient plusieurs rowset
	 */
	public static ArrayList<PnlTable.Row> convertXmlToRows(String xpath, String xpathCritere,
		List<ChampDTO> champs, Document doc) {
		ArrayList<PnlTable.Row> ret = new ArrayList<PnlTable.Row>();

		// nom de l'element correspondant au rowset
		String elementName = getElementName(xpath);
		XPath xp = xpf.newXPath();
		xp.setNamespaceContext(getNamespaceContext());
		try {
			String rowsetXpath = elementName;

			if (xpathCritere != null && !"".equals(xpathCritere)) {
				rowsetXpath += "[" + xpathCritere + "]";
			}
			Object xpRet =
				xp.evaluate("//" + rowsetXpath, doc, XPathConstants.NODESET);
			// The node-set result is handled both as a java.util.List and as a DOM NodeList (what
			// Saxon 9.1 returns). Both branches keep HSSFHyperlink fields as text; only this one
			// always uses the long pattern for "datetime".
			if (xpRet instanceof List) {
				List<Element> lignes = (List<Element>) xpRet;
				for (Element ligne : lignes) {
					PnlTable.Row row = new PnlTable.Row();

					// path de base, de la forme <element>/@ID
					// le début est à supprimer pour ne conserver que la suite du chemin
					int start = elementName.length() + 2;
					for (ChampDTO champ : champs) {
						String path = champ.getPath().substring(start);
						// A STRING evaluation yields "" for a missing node. An empty value
						// therefore gives null for numbers and dates, "" for String and FALSE for
						// Boolean.
						String read = (String) xp.evaluate(path, ligne, XPathConstants.STRING);
						// definition d'un objet de la classe du champ
						Object value = null;
						if (read != null) {
							if (champ.getClasseChamp().equals(String.class)
								|| champ.getClasseChamp().equals(HSSFHyperlink.class)) {
								value = read;
							} else if (champ.getClasseChamp().equals(BigDecimal.class)
								&& read.length() > 0) {
								value = new BigDecimal(read);
							} else if (champ.getClasseChamp().equals(Integer.class)
								&& read.length() > 0) {
								value = new Integer(Integer.valueOf(read));
							} else if (champ.getClasseChamp().equals(Date.class)
								&& read.length() > 0) {
								String pattern = null;
								if (champ.getDatatype().equals("gYearMonth")) {
									pattern = YM_FORMATTER_PATTERN;
								} else if (champ.getDatatype().equals("datetime")) {
									pattern = LONG_FORMATTER_PATTERN;
								} else {
									// Only a 10-character value matches the "yyyy-MM-dd" pattern;
									// anything else is parsed as date and time.
									if (read.length() == 10) {
										pattern = SHORT_FORMATTER_PATTERN;
									} else {
										pattern = LONG_FORMATTER_PATTERN;
									}
								}
								SimpleDateFormat sdf =
									new SimpleDateFormat(pattern);
								// A parse error here, or a bad number above, ends the whole
								// conversion in the catch below.
								value = sdf.parse(read);
							} else if (champ.getClasseChamp().equals(Boolean.class)) {
								if ("yes".equals(read.toString())
									|| "true".equals(read.toString())
									|| "1".equals(read.toString())) {
									value = Boolean.TRUE;
								} else {
									value = Boolean.FALSE;
								}
							}
						}
						row.setValue(champ.getCode(), value);
					}
					// Freshly loaded rows carry no edit flags.
					row.setStatus(ScrollableHeaderedTable.HeaderedTableModel.ROW_STATUS_NONE);
					ret.add(row);
				}
			} else {
				NodeList nl = (NodeList) xpRet;
				for (int i = 0; i < nl.getLength(); i++) {
					Element ligne = (Element) nl.item(i);
					PnlTable.Row row = new PnlTable.Row();

					// path de base, de la forme <element>/@ID
					// le début est à supprimer pour ne conserver que la suite du chemin
					int start = elementName.length() + 2;
					for (ChampDTO champ : champs) {
						String path = champ.getPath().substring(start);
						String read = (String) xp.evaluate(path, ligne, XPathConstants.STRING);
						// definition d'un objet de la classe du champ
						Object value = null;
						if (read != null) {
							if (champ.getClasseChamp().equals(String.class)
								|| champ.getClasseChamp().equals(HSSFHyperlink.class)) {
								value = read;
							} else if (champ.getClasseChamp().equals(BigDecimal.class)
								&& read.length() > 0) {
								value = new BigDecimal(read);
							} else if (champ.getClasseChamp().equals(Integer.class)
								&& read.length() > 0) {
								value = new Integer(Integer.valueOf(read));
							} else if (champ.getClasseChamp().equals(Date.class)
								&& read.length() > 0) {
								String pattern = null;
								if (champ.getDatatype().equals("gYearMonth")) {
									pattern = YM_FORMATTER_PATTERN;
								} else {
									if (read.length() == 10) {
										pattern = SHORT_FORMATTER_PATTERN;
									} else {
										pattern = LONG_FORMATTER_PATTERN;
									}
								}
								SimpleDateFormat sdf =
									new SimpleDateFormat(pattern);
								value = sdf.parse(read);
							} else if (champ.getClasseChamp().equals(Boolean.class)) {
								if ("yes".equals(read.toString())
									|| "true".equals(read.toString())
									|| "1".equals(read.toString())) {
									value = Boolean.TRUE;
								} else {
									value = Boolean.FALSE;
								}
							}
						}
						row.setValue(champ.getCode(), value);
					}
					row.setStatus(ScrollableHeaderedTable.HeaderedTableModel.ROW_STATUS_NONE);
					ret.add(row);
				}
			}
		} catch (Exception ex) {
			// Any failure stops the conversion: no row is returned, rather than the rows before
			// the failing one.
			throw new UnexpectedException(ex);
		}
		return ret;
	}

	/** date/time simple pattern */
	private static final String LONG_FORMATTER_PATTERN = "yyyy-MM-dd'T'HH:mm:ss" ;
		
	/** date simple pattern */
	private static final String SHORT_FORMATTER_PATTERN = "yyyy-MM-dd" ;
	
	/** only  month/year simple pattern */
	private static final String YM_FORMATTER_PATTERN = "yyyy-MM" ;
	
	/**
	 * retourne le document DOM avec les lignes correspondantes
	 */
	public static Document convertRowsToXml(String xpath, List<ChampDTO> champs, ArrayList<PnlTable.Row> rows) {
		try {
			Document ret = null;

			String rootPath = "/" + getElementName(xpath);
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setNamespaceAware(true);
			DocumentBuilder parser = domFactory.newDocumentBuilder();
			ret = parser.newDocument(); // the future returned XMLof the modified Rows model
			
			// The output is data > root element > one element per row, all in the docbudgetaire
			// namespace.
			Element elData = ret.createElementNS("http://www.minefi.gouv.fr/cp/demat/docbudgetaire", "data");
			ret.appendChild(elData);
			// creation of the root XML fragment
			String[] names = xpath.split("/");
			// The path must contain at least "root/row". These segments are used without the "n:"
			// prefix as the local names of the created elements.
			String rootElementName = names[0];
			String rowElementName = names[1];
			
			Element parentElement = ret.createElementNS("http://www.minefi.gouv.fr/cp/demat/docbudgetaire", rootElementName);
			elData.appendChild(parentElement);
			
			for (PnlTable.Row row : rows) {
								
				if((row.getStatus() & ScrollableHeaderedTable.HeaderedTableModel.ROW_STATUS_DELETED)>0) {
					continue;	// delete rows are not stored in XML
				}
				if((row.getStatus() & ScrollableHeaderedTable.HeaderedTableModel.ROW_NEVER_EDITED) > 0) {
					// last edited row, no data to copy
					// set this row as deleted!
					row.setStatus(ScrollableHeaderedTable.HeaderedTableModel.ROW_STATUS_DELETED);
					continue;
				}
				Element rowElement = ret.createElementNS("http://www.minefi.gouv.fr/cp/demat/docbudgetaire", rowElementName);
				
				for (ChampDTO champ : champs) {
					Object value = row.getValue(champ.getCode());
					if (value != null) {			
						if (champ.getPath().startsWith(rootPath)) {
							// The extra 1 skips the "/" that follows the root path.
							String nodePath = champ.getPath().substring(rootPath.length() + 1);
							
							setDomValueAt(rowElement, nodePath, champ.formatValue(value));
						} else {
							// part of the path is not in the main rowset!
							// it will be handled with root element declared at the top of the method
							// path may or may not have a root element in it! care!
							setDomValueAt(elData, champ.getPath(), champ.formatValue(value));
						}
					}
				}
				parentElement.appendChild(rowElement);
			}
			return ret;
		} catch (XPathExpressionException ex) {
			throw new UnexpectedException(ex);
		} catch (ParserConfigurationException pe) {
			throw new UnexpectedException(pe);
		} 
	}

	/**
	 * Affecte la valeur au bon element en respectant les namespace
	 *
	 * @param xpath path to set, relative to base element
	 * @throws XPathExpressionException
	 */
	private static void setDomValueAt(Element base, String xpath, String xmlValue) throws XPathExpressionException {
		// A null formatted value leaves the node and attribute uncreated.
		if (xmlValue == null) {
			return;
		}

		StringTokenizer tok = new StringTokenizer(xpath, "/");
		XPath xp = xpf.newXPath();
		xp.setNamespaceContext(getNamespaceContext());

		Element current = base;
		while (tok.hasMoreTokens()) {
			String node = tok.nextToken();
			// An attribute token is treated as the last step of the path; the value is set on the
			// element reached so far.
			if (node.startsWith("@")) {
				// the next node is the final attribute
				current.setAttribute(node.substring(1), xmlValue);
				continue;
			}
			if ("text()".equals(node)) {
				continue;
			}
			// The first matching existing child is reused; otherwise a child is created. Its
			// prefix is dropped: "n:Foo" becomes local name "Foo".
			Element el = (Element) xp.evaluate(node, current, XPathConstants.NODE);
			if (el == null) {
				String nodeName = node.substring(node.indexOf(":") + 1);
				el =
					current
						.getOwnerDocument()
						.createElementNS("http://www.minefi.gouv.fr/cp/demat/docbudgetaire", nodeName);
				current.appendChild(el);
			}
			current = el;

		}
	}

	/**
	 * @param xpath
	 * @return le nom de l'element dans l'xpath
	 */
	private static String getElementName(String xpath) {
		StringBuffer sb = new StringBuffer();
		StringTokenizer t = new StringTokenizer(xpath, "/");
		while (t.hasMoreTokens()) {
			String s = t.nextToken();
			// Each segment is prefixed with "n:". For example, "A/B" becomes "n:A/n:B", and an
			// empty path gives "".
			sb.append("n:").append(s).append("/");
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	/** provides a XPath namespace context adapted for handling nodes in the docbudgetaire namespace
	 */
	private static NamespaceContext getNamespaceContext() {

		return ns;

	}

}
