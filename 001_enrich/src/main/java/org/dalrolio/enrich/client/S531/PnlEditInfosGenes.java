/*
 * Edits the general-information annex of a flux: a table of code/value rows sits above a
 * single-row editor in a splitter. The inner table loads the rows from the server as XML and keeps
 * the root's fingerprint attribute in the outer field. On save, it sends that fingerprint back
 * with the serialized rows, and a ConcurrentAccessException leads to a warning and a reload. A
 * save is refused while any code appears on more than one non-deleted row. For norms not starting
 * with "M4", a button can fill in or create rows from the national averages, which are fetched
 * once when the buttons are built. The table can also write a random XML sample to a file and open
 * an import dialog.
 */
package org.dalrolio.enrich.client.S531;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.TransformerFactoryImpl;

import org.dalrolio.enrich.auth.EnrichUser;
import org.dalrolio.enrich.auth.UnauthorizedException;
import org.dalrolio.enrich.client.S510.EditFlux;
import org.dalrolio.enrich.client.S530.PnlEditAnnexe;
import org.dalrolio.enrich.client.S530.PnlEditRow;
import org.dalrolio.enrich.client.S530.PnlTable;
import org.dalrolio.enrich.client.S530.ScrollableHeaderedTable.HeaderedTableModel;
import org.dalrolio.enrich.client.S530.XmlRowHelper;
import org.dalrolio.enrich.client.S550.DlgImport;
import org.dalrolio.enrich.client.common.ClientUtils;
import org.dalrolio.enrich.client.facade.ServerFacade;
import org.dalrolio.enrich.errors.TotemException;
import org.dalrolio.enrich.errors.UnexpectedException;
import org.dalrolio.enrich.server.ConcurrentAccessException;
import org.dalrolio.enrich.server.ServerLogicException;
import org.dalrolio.enrich.server.common.AnnexeDefDTO;
import org.dalrolio.enrich.server.common.ChampDTO;
import org.dalrolio.enrich.server.common.Pair;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.dalrolio.enrich.server.impl.conf.models.InfoGeneMoyNatModel;
import org.dalrolio.enrich.server.impl.conf.models.InfosGeneralesMoyNatModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class PnlEditInfosGenes extends PnlEditAnnexe {
	
	/**
	 * Fingerprint of the last loaded data. loadData sets it from the root attribute, or to null
	 * when the server returns no document, and save passes it to setInfosGenesData.
	 */
	private String empreinte;
	
	private class PnlTableInfosGene extends PnlTable {
	
				
		/**
		 * Set only by addBottomButtons and stays null for "M4" norms. setMoyennesNationales is
		 * reached only through the button, which exists only when this model is non-null and
		 * non-empty.
		 */
		private InfosGeneralesMoyNatModel moyNatModel;
		
		public PnlTableInfosGene(EditFlux editorFrame, ServerFacade facade, FluxModel flux, AnnexeTableModel model, String title, boolean multiChildrenAllowed, EnrichUser user) {
			super(editorFrame, facade, flux, model, multiChildrenAllowed, user);
			this.title = title;
			createTable();
			// Fixes the table height at 105 while keeping its width, and uses that size as the
			// viewport size so the scroll pane shows that height.
			getTable().setSize(getTable().getSize().width, 105);
			getTable().setPreferredScrollableViewportSize(getTable().getSize());
			initPanel();
			addBottomButtons();
			getButtonPane().setActionListener(this);
			// Runs last, after the button pane listener is wired, so the model is filled from the
			// server as soon as the panel is built.
			loadData();
		}
		
		protected void addBottomButtons() {
			JPanel bottomPanel = getBottomPanel();
			FlowLayout flowLayout = new FlowLayout(FlowLayout.TRAILING);
			bottomPanel.setLayout(flowLayout);
			// Norms beginning with "M4" get no national-averages button and make no server call
			// for them.
			if (!getFlux().getNorme().startsWith("M4")) {
				moyNatModel = getMoyennesNationales();
				// When the fetch failed, getMoyennesNationales has already shown the error and
				// returned null, so no button is added; an empty list adds none either.
				if (moyNatModel != null && moyNatModel.getInfosGeneMoyNat().size() > 0) {
					JButton recupValBtn = new JButton("Récupérer les valeurs nationales des ratios");
					bottomPanel.add(recupValBtn);
					recupValBtn.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							setMoyennesNationales();
						}
					});
				}
			}
			// Marks the layout stale because a button may have just been added.
			bottomPanel.invalidate();
		}
		
		protected InfosGeneralesMoyNatModel getMoyennesNationales() {
			InfosGeneralesMoyNatModel result = null;
			try {
				result = getFacade().getMoyennesNationales(getFlux(), getUser());
			} catch (ServerLogicException ex) {
				// The exception is shown to the user and null is returned instead of rethrowing.
				ClientUtils.displayExpectedException(ex, SwingUtilities.getWindowAncestor(this));
			}
			return result;
		}
		
		protected void setMoyennesNationales() {
			// mettre à jour ou créer les lignes pour les moyennes nationales
			for (InfoGeneMoyNatModel moyNat : moyNatModel.getInfosGeneMoyNat()) {
				boolean moyNatFound = false;
				for (Row row : model.getData()) {
					// Only rows whose status equals ROW_STATUS_DELETED exactly are skipped.
					if (row.getStatus() == HeaderedTableModel.ROW_STATUS_DELETED)
						continue;
					String code = (String)row.getValue("InformationsGenerales.Information.@Code");
					if (code.equals(moyNat.getCode())) {
						// mettre à jour la ligne existante
						row.setValue("InformationsGenerales.Information.@V", moyNat.getValeur());	
						int status = row.getStatus();
						// Clears the ROW_NEVER_EDITED bit by subtraction only when it is set, then
						// ORs in MODIFIED. For example, NEVER_EDITED|X becomes X|MODIFIED.
						if ((status & HeaderedTableModel.ROW_NEVER_EDITED) >0)
							status -= HeaderedTableModel.ROW_NEVER_EDITED;
						row.setStatus(status | HeaderedTableModel.ROW_STATUS_MODIFIED);
						row.setModel(model);
						if (row.getModel() == null)
							logger.error("model is null !");
						row.getModel().fireTableDataChanged();
						moyNatFound = true;
						// Only the first row with this code is updated; any duplicates stay for
						// save to report.
						break;
					}
				}
				if (!moyNatFound) {
					// créer une ligne pour la information	
					Row newRow = new Row();
					newRow.setStatus(HeaderedTableModel.ROW_STATUS_MODIFIED);
					newRow.setModel(model);
					newRow.setValue("InformationsGenerales.Information.@Code", moyNat.getCode());
					newRow.setValue("InformationsGenerales.Information.@V", moyNat.getValeur());
					model.getData().add(newRow);	
					newRow.getModel().fireTableDataChanged();
				}
			}
			
		}
		
		protected void save() {
			// vérifier les doublons
			Hashtable<String, Integer> compteurs = new Hashtable<String, Integer>();
			Integer val;
			// Counts each code over non-deleted rows. For example, codes A, B, A give A→2 and B→1.
			for (Row row : model.getData()) {
				if (row.getStatus() == HeaderedTableModel.ROW_STATUS_DELETED)
					continue;
				String code = (String)row.getValue("InformationsGenerales.Information.@Code");
				val = compteurs.get(code);
				if (val == null) 
					compteurs.put(code, new Integer(1));
				else
					compteurs.put(code, new Integer(val.intValue() + 1));
			}
			ArrayList<String> errors = new ArrayList<String>();
			// Labels for the error message come from the enumeration pairs of the first field,
			// matched on the pair key.
			ArrayList<Pair> values = model.getChamps().get(0).getEnumerationValues();
			for (String code : compteurs.keySet()) {
				if (compteurs.get(code).intValue() > 1) {
					String libelle= null;
					for (Pair p : values) {
						if (p.key.equals(code)) {
							libelle = p.libelle;
							break;
						}
					}
					errors.add(libelle);
				}
			}
			// Any duplicate stops the save here, before anything is sent to the server.
			if (errors.size() > 0) {
				StringBuffer sb = new StringBuffer("<html><p>Chaque information générale ne doit apparaitre<br/>qu'une fois. Les informations suivantes apparaissent<br/>plusieurs fois :</p><ul>");
				for (String s : errors) {
					sb.append("<li>").append(s).append("</li>");
				}
				sb.append("</ul></html>");
				JOptionPane.showMessageDialog(this, sb.toString(), "Erreur", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// sérialiser les données saisies dans l'arbre XML
			Document dom = XmlRowHelper.convertRowsToXml("InformationsGenerales/Information", model.getChamps(), model.getData());
			// remonter les données au serveur
			int nbLignes = 0;
			try {
				// Sends the fingerprint from the last load together with the new XML.
				nbLignes = getFacade().setInfosGenesData(getFlux(), dom, empreinte, getUser());
				// supprimer les lignes supprimées et remettre à zéro le statut des lignes traitées
				if (nbLignes >= 0) {
					for (int i=model.getData().size()-1; i>=0; i--) {
						Row row = model.getData().get(i);
						if (row.getStatus() == HeaderedTableModel.ROW_STATUS_DELETED)
							model.getData().remove(i);
						else 
							row.setStatus(HeaderedTableModel.ROW_STATUS_NONE);
					}
					model.fireTableDataChanged();
					// indiquer au conteneur le nombre de lignes de données en base
					getEditorFrame().setInfosGeneNbLignes(nbLignes);
				}
			} catch (UnauthorizedException uEx) {
				ClientUtils.displayExpectedException(uEx, SwingUtilities.getWindowAncestor(this));
			} catch (ConcurrentAccessException caEx) {
				JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), 
						"Un autre utilisateur a modifié les données sur lesquelles vous travaillez.\n" +
						"Votre travail n'a pas été enregistré.", "Accès concurrent", JOptionPane.WARNING_MESSAGE);
				// recharger les données sur le poste local
				loadData();
			}
			// Reached after success, after an unauthorized error and after a concurrent-access
			// error, where it is the second reload. Either way, the table and fingerprint match
			// the server.
			loadData();
		}
		
		protected void loadData() {	
			Document dom;
			try {
				dom = getFacade().getInfosGenesData(getFlux(), getUser());
				if (dom != null) {
					// The fingerprint is copied into the field and then removed from the root
					// before the rows are converted.
					empreinte = dom.getDocumentElement().getAttribute("empreinte");
					dom.getDocumentElement().removeAttribute("empreinte");
					ArrayList<Row> rows = XmlRowHelper.convertXmlToRows("InformationsGenerales/Information", model.getChamps(), dom);
					model.setData(rows);
				} else {
					// No document means an empty table and no fingerprint. An
					// UnauthorizedException leaves both unchanged.
					empreinte = null;
					model.setData(new ArrayList<Row>());
				}
			} catch (UnauthorizedException ex) {
				ClientUtils.displayExpectedException(ex, SwingUtilities.getWindowAncestor(this));
			} catch (ParserConfigurationException ex) {
				throw new UnexpectedException(ex);
			}
		}
		
		protected void getXmlExample() {
			// génération d'un exemple XML à l'aide des exemples de chaque colonne
			ArrayList<Row> rows = new ArrayList<Row>();
			// Math.random()*5 lies in [0,5), which rounds to 0..5, so the sample has 1 to 6 rows.
			// For example, 0.73*5=3.65 rounds to 4, giving 5 rows.
			int limit = Math.round((float) (Math.random() * 5)) +1;
			for (int i=0; i<limit ; i++) {
				Row r = new Row();
				for (ChampDTO champ : model.getChamps()) {
					// Required fields are always filled; each optional one is filled with roughly
					// even odds.
					if (champ.isRequired() || Math.random() > 0.5)
						r.setValue(champ.getCode(), champ.getXmlExample());
				}
				rows.add(r);
			}
			Document doc = XmlRowHelper.convertRowsToXml("InformationsGenerales/Information", model.getChamps(), rows);
			// enregistrement de l'arbre XML dans un fichier
			JFileChooser fc = new JFileChooser();
			javax.swing.filechooser.FileFilter fileFilter = new javax.swing.filechooser.FileFilter() {
				public boolean accept(File f) {
					return (f.isDirectory() || f.getName().toUpperCase().endsWith(".XML"));
				}
				public String getDescription() {
					return "Fichiers XML";
				}
			};       
			fc.addChoosableFileFilter(fileFilter); 
			// Opens in the editor frame's remembered directory when one is set.
			if ((editorFrame.getCurrentDirectory()) != null)
				fc.setCurrentDirectory(editorFrame.getCurrentDirectory());
			if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
				File target = fc.getSelectedFile();
				// Add ".xml", whichever filter is selected, when the chosen name does not already
				// end with it, ignoring case.
				if (!target.isDirectory() && !target.getName().toUpperCase().endsWith(".XML"))
					target = new File(target.getAbsolutePath() + ".xml");
				// Remembers the chosen target so the next chooser opens from there.
				editorFrame.setCurrentDirectory(target);
				// The stream is closed by try-with-resources. Transformer and I/O failures are
				// rethrown as UnexpectedException.
				try (FileOutputStream fos = new FileOutputStream(target)) {
					TransformerFactory tf = new TransformerFactoryImpl();
					Transformer t = tf.newTransformer();
					// Saxon's factory is used directly, and the output is declared as ISO-8859-1.
					t.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
					t.transform(new DOMSource(doc), new StreamResult(fos));
					fos.flush();
				} catch (TransformerException ex) {
					throw new UnexpectedException(ex);
				} catch (IOException ex) {
					throw new UnexpectedException(ex);
				}
			}
		}
		
		protected void importFile() throws UnauthorizedException {
			Object ancestor = SwingUtilities.getWindowAncestor(this);
			DlgImport dlgImport = null;
			// The import dialog is parented to the enclosing window: as a JDialog when it is one,
			// otherwise cast to JFrame.
			if (ancestor instanceof JDialog)
				dlgImport = new DlgImport((JDialog)ancestor, getFlux(), "Informations générales", 
					"InformationsGenerales/Information", model, getFacade(), getUser());
			else
				dlgImport = new DlgImport((JFrame)ancestor, getFlux(), "Informations générales", 
						"InformationsGenerales/Information", model, getFacade(), getUser());
			dlgImport.setVisible(true);
		}
		
		protected void loadValeursNationales() {
			logger.debug("Test");
		}
		
	}
	
	private static final Logger logger = LoggerFactory.getLogger(PnlEditInfosGenes.class);

	public PnlEditInfosGenes(EditFlux editorFrame, ServerFacade facade, EnrichUser user, FluxModel flux) throws TotemException {
		super(editorFrame, facade, user, flux);
		// The field definitions are fetched first because the model, the table and the row editor
		// are all built from them.
		AnnexeDefDTO annexeDef = facade.getChampsInfosGene(flux);
		model = new PnlTable.AnnexeTableModel(annexeDef.getChamps());
		// The table's constructor already loads the data, so the model is filled before the
		// splitter is set up.
		table = new PnlTableInfosGene(editorFrame, facade, flux, model, "Informations générales", true, user);
		initSplitter();
		getSplitter().setTopComponent(table);
		// The row editor is editable only when the flux status is not STATUS_SCELLE.
		pnlRow = new PnlEditRow(table, annexeDef.getChamps(), flux.getStatut() != FluxModel.STATUS_SCELLE);
		getSplitter().setBottomComponent(pnlRow);
		// Registered last, so selection changes in the table reach this panel, which drives the
		// row editor.
		table.addTableSelectionListener(this);
	}
	
	
}
