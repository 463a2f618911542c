/*
 * Builds a budget XML document entirely in its constructor. The general file of the flux
 * configuration is parsed with SAX through a MainCopyHandler, which feeds a Saxon
 * TransformerHandler whose output is an in-memory DOM. Unless the flux is sealed, header values
 * from the FluxModel are then written into V attributes along fixed namespaced paths, and missing
 * elements are created on the way. The edited DOM is finally serialised, indented, into a byte
 * buffer that getBaos returns, so each instance holds one finished result.
 */
package org.dalrolio.enrich.server.impl.assemble;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.dom.DocumentBuilderFactoryImpl;

import org.dalrolio.enrich.server.Server;
import org.dalrolio.enrich.server.common.AnnexeDTO;
import org.dalrolio.enrich.server.impl.ServerProvider;
import org.dalrolio.enrich.server.impl.conf.models.FluxConfigModel;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Assembler {
	
	private FluxModel fm ;
	private FluxConfigModel fcm;
	TransformerHandler tHandler ;
	ByteArrayOutputStream baos ;
	private XPathFactory xpf;
	private NamespaceContext nsCtx;
	
	
	/**
	 * annexesPossibles and server are used only during construction: the first goes to
	 * MainCopyHandler, the second supplies the schema version.
	 */
	public Assembler(	FluxModel fm, 	FluxConfigModel fcm, 	ArrayList<AnnexeDTO> annexesPossibles,
			XPathFactory xpf,
			NamespaceContext nsCtx,
			Server server) throws Exception {
		super();
		this.fm = fm;
		this.fcm = fcm;
		this.xpf = xpf;
		this.nsCtx = nsCtx;
		
		TransformerFactoryImpl tFactory = new TransformerFactoryImpl();
		tHandler=tFactory.newTransformerHandler();
		baos = new ByteArrayOutputStream();
		DOMResult  domResult = new DOMResult (
				DocumentBuilderFactoryImpl.newInstance().newDocumentBuilder().newDocument()
				);

		// The handler writes into a fresh empty DOM document, so the copied content can be edited
		// through XPath before serialisation.
		tHandler.setResult(domResult);
		Transformer t = tHandler.getTransformer();
		t.setOutputProperty(OutputKeys.METHOD, "xml");
		t.setOutputProperty(OutputKeys.INDENT, "yes");

		SAXParserFactory saxFactory = SAXParserFactory.newInstance();
		saxFactory.setNamespaceAware(true);

		MainCopyHandler mch = new MainCopyHandler(tHandler,saxFactory, fcm, annexesPossibles);


		SAXParser parser = saxFactory.newSAXParser();
		// Registering the copy handler as lexical handler makes the parser pass comments to it as
		// well as content events.
		parser.getXMLReader().setProperty("http://xml.org/sax/properties/lexical-handler", mch);
		parser.parse( fcm.getGeneralFile() , mch);

		// Headers are rewritten for every status except sealed; a sealed flux is serialised
		// exactly as copied.
		if (fm.getStatut() != FluxModel.STATUS_SCELLE ) {
			Document dom = (Document) domResult.getNode();
			if (dom != null) {
				setDomValue(dom, "/n:DocumentBudgetaire/n:VersionSchema/@V", server.getLastPublishedSchemaVersion());
				setDomValue(dom, "/n:DocumentBudgetaire/n:Budget/n:BlocBudget/n:Exer/@V", fm.getExercice().toString());
				setDomValue(dom, "/n:DocumentBudgetaire/n:Budget/n:EnTeteBudget/n:CodBud/@V", fm.getCodeBudget());
				setDomValue(dom, "/n:DocumentBudgetaire/n:Budget/n:EnTeteBudget/n:CodColl/@V",fm.getCodeCollectivite());
				setDomValue(dom, "/n:DocumentBudgetaire/n:EnTeteDocBudgetaire/n:IdPost/@V",fm.getCodePoste());
				setDomValue(dom, "/n:DocumentBudgetaire/n:EnTeteDocBudgetaire/n:LibellePoste/@V",fm.getLibellePoste());
				setDomValue(dom, "/n:DocumentBudgetaire/n:Budget/n:EnTeteBudget/n:LibelleEtab/@V",fm.getLibelleBudget());
				setDomValue(dom, "/n:DocumentBudgetaire/n:EnTeteDocBudgetaire/n:LibelleColl/@V",fm.getLibelleCollectivite());
				setDomValue(dom, "/n:DocumentBudgetaire/n:Budget/n:EnTeteBudget/n:Nomenclature/@V",fm.getNorme());
				setDomValue(dom, "/n:DocumentBudgetaire/n:Budget/n:BlocBudget/n:NatDec/@V",
						ServerProvider.convertNatDecToSchema(fm.getNatDec()));

				// A decision number is written only for a DM, where getNumDM must be non-null.
				// Other natures remove the whole NumDec element.
				if (fm.getNatDec().equals("DM"))
					setDomValue(dom, "/n:DocumentBudgetaire/n:Budget/n:BlocBudget/n:NumDec/@V", fm.getNumDM().toString());
				else {
					removeDomValue (dom, "/n:DocumentBudgetaire/n:Budget/n:BlocBudget/n:NumDec/@V");
				}				

				setDomValue(dom, "/n:DocumentBudgetaire/n:Budget/n:BlocBudget/n:NatFonc/@V",fm.getNatVote());
				//placement de PresentationSimplifiee juste apres NatFonc
				if ("true".equals(fm.getPresentationSimplifie()) || "1".equals(fm.getPresentationSimplifie()) ) {
					setDomValue(dom, "/n:DocumentBudgetaire/n:Budget/n:BlocBudget/n:PresentationSimplifiee/@V", "true",
							getElement("/n:DocumentBudgetaire/n:Budget/n:BlocBudget/n:NatFonc", dom),
							Boolean.FALSE);
				} else {
					setDomValue(dom, "/n:DocumentBudgetaire/n:Budget/n:BlocBudget/n:PresentationSimplifiee/@V", "false",
							getElement("/n:DocumentBudgetaire/n:Budget/n:BlocBudget/n:NatFonc", dom),
							Boolean.FALSE);
				}
			}
			// The REMAT VersionOutil entry is written only when getConserverPlanCompte is
			// non-null, and that value becomes its version.
			if (fm.getConserverPlanCompte()!=null){
				setVersionOutilRemat(dom,fm.getConserverPlanCompte());				
			}
			
		}

		// A second, plain transformer serialises the edited DOM into baos. The output properties
		// set on the handler's transformer belong to another object, so they are set again here.
		Transformer trans = tFactory.newTransformer();
		trans.setOutputProperty(OutputKeys.METHOD, "xml");
		trans.setOutputProperty(OutputKeys.INDENT, "yes");
		trans.transform (new DOMSource(domResult.getNode()), new StreamResult(baos));
		baos.flush();
		
	}



	private void setDomValue(Document dom, String xpath, String value) throws XPathExpressionException {
		setDomValue( dom, xpath, value, null, null);
	}

	private void setDomValue(Document xdom, String xpath, String value, Element element, Boolean before) throws XPathExpressionException {
		if (! xpath.endsWith("@V"))
			throw new IllegalArgumentException("pour le moment, ne sait traiter que les chemins pointants vers un attribut V");
		String xp = xpath.substring(0, xpath.length()-3);
		StringTokenizer st = new StringTokenizer(xp, "/");
		XPath xpRunner = xpf.newXPath();
		xpRunner.setNamespaceContext(nsCtx);
		Element el = xdom.getDocumentElement();
		st.nextToken();
		while ( st.hasMoreTokens() ) {
			String token = st.nextToken();
			Element it = (Element) xpRunner.evaluate(token, el, XPathConstants.NODE);
			if (it == null) {
				it = xdom.createElementNS( "http://www.minefi.gouv.fr/cp/demat/docbudgetaire",  clean(token) );
				// Every missing step is placed relative to the anchor: before it when before is
				// TRUE, otherwise just after it. insertBefore with a null next sibling appends.
				// The anchor must be a child of the element the step is created under.
				if ( element != null) {
					if (Boolean.TRUE.equals(before)) {
						el.insertBefore(it, element);
					} else {
						el.insertBefore(it, element.getNextSibling());
					}
				} else {
					el.appendChild( it );
				}
			}
			el = it;
		}
		el.setAttribute("V",value);
	}	
	
//fonction permettant de retourner l'element EnTeteDocBudgetaire
	private Element getElementEnTeteDocBudgetaire(Document xdom) throws XPathExpressionException {
		String xp = "/n:DocumentBudgetaire/n:EnTeteDocBudgetaire/";
		StringTokenizer st = new StringTokenizer(xp, "/");
		XPath xpRunner = xpf.newXPath();
		xpRunner.setNamespaceContext(nsCtx);
		Element el = xdom.getDocumentElement();
		st.nextToken();
		while ( st.hasMoreTokens() ) {
			String token = st.nextToken();
			Element it = (Element) xpRunner.evaluate(token, el, XPathConstants.NODE);
			if (it == null) {
				it = xdom.createElementNS( "http://www.minefi.gouv.fr/cp/demat/docbudgetaire",  clean(token) );
				el.appendChild( it );
			}
			el = it;
		}
		return el;
	}	
//fonction permettant de retourner l'element 
	private Element getElement(String xp, Document xdom) throws XPathExpressionException {
		StringTokenizer st = new StringTokenizer(xp, "/");
		XPath xpRunner = xpf.newXPath();
		xpRunner.setNamespaceContext(nsCtx);
		Element el = xdom.getDocumentElement();
		st.nextToken();
		while ( st.hasMoreTokens() ) {
			String token = st.nextToken();
			Element it = (Element) xpRunner.evaluate(token, el, XPathConstants.NODE);
			if (it == null) {
				it = xdom.createElementNS( "http://www.minefi.gouv.fr/cp/demat/docbudgetaire",  clean(token) );
				el.appendChild( it );
			}
			el = it;
		}
		return el;
	}	
	
//fonction positionnant la version de l'outil REMAT
	private void setVersionOutilRemat(Document dom, String value)
			throws XPathExpressionException {
		String xpath = "/n:DocumentBudgetaire/n:VersionOutil[@outil='REMAT']/@version";
		String xp = "/n:DocumentBudgetaire/n:VersionOutil[@outil='REMAT']/";
		StringTokenizer st = new StringTokenizer(xp, "/");
		XPath xpRunner = xpf.newXPath();
		xpRunner.setNamespaceContext(nsCtx);
		Element el = dom.getDocumentElement();
		st.nextToken();
		boolean find = false;
		while ( st.hasMoreElements() ) {
			String token = st.nextToken();
			Element it = (Element) xpRunner.evaluate(token, el, XPathConstants.NODE);
			if (it != null && "REMAT".equals(it.getAttribute("outil"))){
				el = it;
				find = true;
			}
		}
		if( ! find) {
			// creation de VersionOutil avant EnTeteDocBudgetaire
			Element it = dom.createElementNS( "http://www.minefi.gouv.fr/cp/demat/docbudgetaire",  "VersionOutil" );
			it.setAttribute("outil", "REMAT");
			el.insertBefore(it, getElementEnTeteDocBudgetaire(dom) );
			el = it;
		}
		el.setAttribute("version",value);
	}

	/**
	 * Deletes the whole element that carries V, not only the attribute. If any step on the path is
	 * missing, the document is left unchanged.
	 */
	private void removeDomValue(Document dom, String xpath) throws XPathExpressionException {
		if (! xpath.endsWith("@V"))
			throw new IllegalArgumentException("pour le moment, ne sait traiter que les chemins pointants vers un attribut V");
		String xp = xpath.substring(0, xpath.length()-3);
		StringTokenizer st = new StringTokenizer(xp, "/");
		XPath xpRunner = xpf.newXPath();
		xpRunner.setNamespaceContext(nsCtx);
		Element el = dom.getDocumentElement();
		st.nextToken();
		while ( st.hasMoreTokens() ) {
			String token = st.nextToken();
			Element it = (Element) xpRunner.evaluate(token, el, XPathConstants.NODE);
			if (it == null) {
				// si un element n'existe pas, on s'arrête et on ne fait pas la suppression
				return;
			}
			el = it;
		}
		el.getParentNode().removeChild(el);
	}

	/**
	 * Strips a namespace prefix to get a local name for createElementNS: n:NumDec gives NumDec,
	 * and a token without a colon is returned unchanged.
	 */
	private String clean(String s) {
		int ix = s.indexOf(":");
		if (ix < 0)
			return s;
		return s.substring(ix+1);
	}
	
	/**
	 * The stream holds the serialised document once the constructor has finished, and the same
	 * stream is returned on every call.
	 */
	public ByteArrayOutputStream getBaos() {
		return baos;
	}

}
