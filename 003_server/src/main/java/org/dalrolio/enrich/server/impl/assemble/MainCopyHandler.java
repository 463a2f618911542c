package org.dalrolio.enrich.server.impl.assemble;

import java.io.File;
import java.util.ArrayList;

import javax.xml.namespace.QName;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.dalrolio.enrich.server.common.AnnexeDTO;
import org.dalrolio.enrich.server.impl.conf.models.FluxConfigModel;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Copies the main document through the inherited handler and splices in content parsed from the
 * data files given by the FluxConfigModel.
 */
public class MainCopyHandler extends CopyHandler {
	private XPathStack budget ;
	private XPathStack blocBudget ;
	private XPathStack annexes ;
	private SAXParserFactory saxFactory ;
	private FluxConfigModel fcm ;
	private boolean annexesRun = false ;
	ArrayList<AnnexeDTO> annexesPossibles; 
	
	public MainCopyHandler(TransformerHandler tHandler, SAXParserFactory saxFactory, FluxConfigModel fcm, ArrayList<AnnexeDTO> annexesPossibles) {
		super(tHandler, null, null) ;
		this.saxFactory = saxFactory ;
		this.fcm = fcm ;
		this.annexesPossibles = annexesPossibles;
		
		budget = new XPathStack() ;
		budget.push(new QName("http://www.minefi.gouv.fr/cp/demat/docbudgetaire", "DocumentBudgetaire")) ;
		budget.push(new QName("http://www.minefi.gouv.fr/cp/demat/docbudgetaire", "Budget")) ;
		
		// Each path is cloned from budget, so pushing onto blocBudget or annexes leaves budget as
		// /DocumentBudgetaire/Budget. The results are /DocumentBudgetaire/Budget/BlocBudget and
		// /DocumentBudgetaire/Budget/Annexes.
		blocBudget = budget.clone() ;
		blocBudget.push(new QName("http://www.minefi.gouv.fr/cp/demat/docbudgetaire", "BlocBudget")) ;
		annexes = budget.clone() ;
		annexes.push(new QName("http://www.minefi.gouv.fr/cp/demat/docbudgetaire", "Annexes")) ;
	}
	
	public void endElement(String uri, String localName, String qName) throws SAXException {
		
		// This is evaluated before super.endElement, so it reflects the path of the element now
		// closing.
		boolean finBlocBudget = getCurrentPath().equals(blocBudget) ;
		
		if("http://www.minefi.gouv.fr/cp/demat/docbudgetaire".equals(uri) && "BlocEditeur".equals(localName)){
			//Pour sauter ce qui se trouve entre les deux blocs Editeurs
			//Et passer éventuellement à la gestion du contenu.
			setHandlingText(false) ;
		}
		else if(getCurrentPath().equals(budget) && !annexesRun){
			//On a un Budget sans annexe
			
			//On démarre un élément annexe
			runAnnexes(true) ;
		}		
		// The Annexes element built in the branch above is emitted before this call closes Budget,
		// so it stays inside Budget.
		super.endElement(uri, localName, qName);

		//L'élément BlocBudget vient de se terminer.
		if(finBlocBudget){
			//On vient de se terminer la sécion dans le fichier rempli. 
			//A ce moment, on recopie le data d'infoGene.
			if(fcm.getInfosGenesFile() != null && fcm.getInfosGenesFile().exists()){
				// InformationsGenerales is copied only when its file exists, while LigneBudget
				// below is always parsed. Both land right after the closing BlocBudget tag, with
				// InformationsGenerales first.
				XPathStack infoGene = new XPathStack() ;
				infoGene.push(new QName("http://www.minefi.gouv.fr/cp/demat/docbudgetaire", "data")) ;
				infoGene.push(new QName("http://www.minefi.gouv.fr/cp/demat/docbudgetaire", "InformationsGenerales")) ;
				CopyHandler infoGeneHandler = new CopyHandler(gettHandler(), infoGene, infoGene) ;
				try {
					SAXParser saxParser = saxFactory.newSAXParser();
					saxParser.parse( fcm.getInfosGenesFile(), infoGeneHandler);
				} 
				catch (Exception ex) {
					// Any failure while parsing a data file aborts the main parse as a
					// SAXException.
					throw new SAXException(ex) ;
				}
			}
			
			
			XPathStack lignesBudget = new XPathStack() ;
			lignesBudget.push(new QName("http://www.minefi.gouv.fr/cp/demat/docbudgetaire", "data")) ;
			lignesBudget.push(new QName("http://www.minefi.gouv.fr/cp/demat/docbudgetaire", "LigneBudget")) ;
			CopyHandler lignesBudgetHandler = new CopyHandler(gettHandler(), lignesBudget, lignesBudget) ;
			try {
				SAXParser saxParser = saxFactory.newSAXParser();
				saxParser.parse( fcm.getLignesBudgetFile(), lignesBudgetHandler);
			} 
			catch (Exception ex) {
				throw new SAXException(ex) ;
			}
		}		
	}
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// This runs first so that the current path already includes the element being opened.
		super.startElement(uri, localName, qName, attributes);
		
		// When an Annexes element is met in the input, annexesRun is set so that closing Budget
		// does not add a second one. The annex data is then copied right after its start tag.
		if("http://www.minefi.gouv.fr/cp/demat/docbudgetaire".equals(uri) && "BlocEditeur".equals(localName)){
			//Pour sauter ce qui se trouve entre les deux blocs Editeurs
			//Et passer éventuellement à la gestion du contenu.
			setHandlingText(true) ;
		}
		else if(getCurrentPath().equals(annexes)){
			//On arrive au niveau de la balise Annexes
			annexesRun = true ;
			
			//On skippe la balise des annexes.
			runAnnexes(false) ;
		}

	}	

	
	
	/**
	 * With true, only the Annexes start and end tags are emitted here. The annex data is still
	 * copied, because the start tag goes through this.startElement, which matches the Annexes path
	 * and calls runAnnexes(false).
	 */
	private void runAnnexes(boolean includeAnnexeTag) throws SAXException {
		//On doit rejouré le début de la balise annexe
		if(includeAnnexeTag){
			this.startElement("http://www.minefi.gouv.fr/cp/demat/docbudgetaire", "Annexes", "Annexes", new AttributesImpl()) ;
		}
		
		//Pour chaque fichier d'annexe remontré par les méthodes getCode/getFileNbLignes/getAnnexeFile
		if (!includeAnnexeTag)
		for (AnnexeDTO annexe : annexesPossibles) {
			
			//On ne rejoue les balise Data de l'annexe que si son nombre de lignes est > 0
			
			annexe.getCode();
			// DATA_SOMMAIRE takes its line count and its file from the sommaire settings, and
			// every other code is looked up by its code. A null or zero count skips the annex.
			Integer nbLignes = annexe.getCode().equals("DATA_SOMMAIRE")?fcm.getSommaireNbLignes():fcm.getFileNbLignes(annexe.getCode());
			
			if(nbLignes != null && nbLignes.intValue()>0){
				//On dit : je copie tout ce qui se trouve dans data/$code
				XPathStack xp ;

				xp = new XPathStack() ;
				// The path is data/<code>, for example data/DATA_SOMMAIRE.
				xp.add(new QName("http://www.minefi.gouv.fr/cp/demat/docbudgetaire", "data"));
				xp.add(new QName("http://www.minefi.gouv.fr/cp/demat/docbudgetaire", annexe.getCode()));
				CopyHandler handler = new CopyHandler(gettHandler(), xp, xp) ;
				try {
					SAXParser saxParser = saxFactory.newSAXParser();
					File f = annexe.getCode().equals("DATA_SOMMAIRE")?fcm.getSommaireFile():fcm.getAnnexeFile(annexe.getCode());
					saxParser.parse(f, handler);
				} 
				catch (Exception ex) {
					throw new SAXException(ex) ;
				}
			}
		}

		//On doit rejouré la balise annexe en close.
		if(includeAnnexeTag){
			this.endElement("http://www.minefi.gouv.fr/cp/demat/docbudgetaire", "Annexes", "Annexes") ;
		}		
	}
}
