/*
 * Builds the editing window for one flux: a split pane whose left side holds four task panes of
 * link actions and whose right side shows the editing, control, visualisation or sealing panel
 * that the last action opened. Each action first asks checkValidityRightComponent whether the
 * current right panel may be left, then builds its panel from the shared flux, facade and user and
 * swaps it in. The public methods let other code refresh line counts, toggle editability or start
 * polling. A Swing timer polls the server for the visualisation status. Once generation is over,
 * it reloads and saves the flux, merges the generation results into the sommaire data and
 * refreshes the visible panel.
 */
package org.dalrolio.enrich.client.S510;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

import org.jdesktop.swingx.JXHyperlink;
import org.jdesktop.swingx.JXTaskPane;
import org.jdesktop.swingx.JXTaskPaneContainer;
import org.dalrolio.enrich.Constants;
import org.dalrolio.enrich.auth.EnrichUser;
import org.dalrolio.enrich.auth.UnauthorizedException;
import org.dalrolio.enrich.client.S530.PnlEditAnnexe;
import org.dalrolio.enrich.client.S530.PnlS520;
import org.dalrolio.enrich.client.S530.PnlTable;
import org.dalrolio.enrich.client.S530.XmlRowHelper;
import org.dalrolio.enrich.client.S531.PnlEditInfosGenes;
import org.dalrolio.enrich.client.S532.PnlEditSommaire;
import org.dalrolio.enrich.client.S540.PnlGeneratingRapport;
import org.dalrolio.enrich.client.S540.PnlTableSommaireGeneration;
import org.dalrolio.enrich.client.S540.PnlVisualisation;
import org.dalrolio.enrich.client.S560.PnlVoter;
import org.dalrolio.enrich.client.common.ClientUtils;
import org.dalrolio.enrich.client.facade.ServerFacade;
import org.dalrolio.enrich.errors.TotemException;
import org.dalrolio.enrich.errors.UnexpectedException;
import org.dalrolio.enrich.server.common.AnnexeDTO;
import org.dalrolio.enrich.server.common.AnnexeDefDTO;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.dalrolio.enrich.server.impl.conf.models.LigneSommaireGenerationModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class FrmEditFlux extends JFrame implements EditFlux {

	private static final Logger logger = LoggerFactory.getLogger(FrmEditFlux.class);
	/**
	 * Keys under which each EditableAction stores its bare label and its line count in the Action
	 * value table, so getLibelle can rebuild the displayed text.
	 */
	private static final String KEY_SHORT_LIB = "lib.short";
	private static final String KEY_NB_LINES   = "nb.lines";

	private Frame parent;
	/**
	 * Several actions and the timer replace this with a fresh copy from the server, and every
	 * panel built afterwards gets the reloaded object.
	 */
	private FluxModel flux;
	private ServerFacade facade;
	private EnrichUser user;
	private Action actImportFlux;
	private EditableAction actInfosGene;
	private EditableAction actSommaire;
	private Action actErrors;
	private Action actVisu;
	private Action actSceller;
	/**
	 * Maps each annexe action to the component its task pane created for it, so that counts and
	 * the enabled state can be changed on the link itself.
	 */
	private Hashtable<AnnexeAction, JComponent> actAnnexes;
	private JComponent cpInfosGene = null;
	private JComponent cpSommaire = null;
	/**
	 * Last file chosen in the download dialog, reused as the starting location of the next one.
	 */
	private File currentDirectory = null;
	/**
	 * Built in the constructor, but only started by observeStatutVisualisationChange.
	 */
	private Timer visuTimer;
	private ActionListener actOnVisuTimerTick;


	/**
	 * Components are built before the actions, because the actions are added to the task panes and
	 * refer to the splitter. A TotemException from fetching line counts ends construction; an
	 * UnauthorizedException from initActions is only shown, and the window is still built.
	 */
	public FrmEditFlux(FluxModel flux, ServerFacade facade, EnrichUser user,
			Frame parent) throws TotemException, UnauthorizedException {
		this.parent = parent;


		this.flux = flux;
		this.facade = facade;
		this.user = user;
		setPreferredSize(new Dimension(1024, 768));
		setTitle("Enrichissement du flux XML de "
				+ flux.getShortLibelle());
		initComponents();
		// Set after initComponents, so closing this window disposes it instead of using the exit
		// operation set there.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		try {
			initActions();
		} catch	(UnauthorizedException ex) {
			ClientUtils.displayExpectedException(ex, this);
		}
		// Created after initActions because the tick listener is built there. The server gives the
		// period in seconds, so 5 becomes 5000 ms. With no initial delay, the first poll runs as
		// soon as the timer is started.
		visuTimer = new Timer(facade.getTimeForRefreshVisualisationflux()*1000, actOnVisuTimerTick);
		visuTimer.setInitialDelay(0);
		setLocationRelativeTo(parent);
		logger.debug("<init> ended");
	}

	/**
	 * Creates one action per link and adds it to its task pane; JXTaskPane.add(Action) returns the
	 * created component, which is kept wherever its text must change later. Import, general
	 * information and sommaire are enabled only while the flux is in progress.
	 */
	private void initActions() throws UnauthorizedException, TotemException {
		actImportFlux = new AbstractAction("Importer un flux existant") {
			public void actionPerformed(ActionEvent e) {
				if (checkValidityRightComponent()) {
					PnlS520 pnl =
							new PnlS520(FrmEditFlux.this,
									flux, facade, user);
					// The divider position is read before the right panel is swapped and put back
					// afterwards, so the new panel's preferred size does not move it.
					int pos = splitter.getDividerLocation();
					splitter.setRightComponent(pnl);
					splitter.setDividerLocation(pos);
				}
			}
		};
		if (flux.getStatut() != FluxModel.STATUS_EN_COURS) {
			actImportFlux.setEnabled(false);
		}
		pnlInfosFi.add(actImportFlux);
		if (flux.getStatut()==FluxModel.STATUS_SCELLE) {
			actImportFlux.setEnabled(false);
		}

		// The label starts as the name followed by the current count, e.g. "Informations générales
		// (3)". Fetching the count can throw TotemException, which leaves initActions.
		actInfosGene = new EditableAction("Informations générales", facade.getInfosGeneNbLignes(flux, user), splitter) {
			public void actionPerformed(ActionEvent e) {
				if (checkValidityRightComponent()) {
					try {
						PnlEditInfosGenes pnl =
							new PnlEditInfosGenes(FrmEditFlux.this,
									facade, user, flux);
						int pos = splitter.getDividerLocation();
						splitter.setRightComponent(pnl);
						splitter.setDividerLocation(pos);
					} catch (TotemException ex) {
						ClientUtils.displayExpectedException(ex, FrmEditFlux.this);
					}
				}
			};
		};
		cpInfosGene = (JComponent) pnlInfosFi.add(actInfosGene);
		if (flux.getStatut() != FluxModel.STATUS_EN_COURS) {
			actInfosGene.setEnabled(false);
		}

		actSommaire = new EditableAction("Sommaire", facade.getSommaireNbLignes(flux, user), splitter) {
			public void actionPerformed(ActionEvent e) {
				if (checkValidityRightComponent()) {
					try {
						PnlEditSommaire pnl =
							new PnlEditSommaire(FrmEditFlux.this,
									facade, user, flux);
						int pos = splitter.getDividerLocation();
						splitter.setRightComponent(pnl);
						splitter.setDividerLocation(pos);
					} catch (TotemException ex) {
						ClientUtils.displayExpectedException(ex, FrmEditFlux.this);
					}
				}
			};
		};
		if (flux.getStatut() != FluxModel.STATUS_EN_COURS) {
			actSommaire.setEnabled(false);
		}
		cpSommaire = (JComponent) pnlInfosFi.add(actSommaire);

		actErrors = new AbstractAction("Contrôler les données du flux") {
			public void actionPerformed(ActionEvent e) {
				try {
					if (checkValidityRightComponent()) {
						// Reloads the flux first so the report check sees the latest server state.
						// Without a ready report, the generating panel is shown instead of opening
						// one.
						flux = facade.getFluxModel(
								flux.getId(), user);
						facade.getNbLignesBudget(flux, user);
						if (! (facade.isRapportAvailable(flux, user))) {
							int pos = splitter.getDividerLocation();
							splitter.setRightComponent(
									new PnlGeneratingRapport(
											facade, flux, user));
							splitter.setDividerLocation(pos);
						} else {
							// The wait cursor covers the call that opens the report, and is put back
							// when it fails.
							setCursor(
									Cursor.getPredefinedCursor(
											Cursor.WAIT_CURSOR));
							facade.openRapport(flux, user);
							setCursor(
									Cursor.getPredefinedCursor(
											Cursor.DEFAULT_CURSOR));
						}
					}
				} catch (TotemException ex) {
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					ClientUtils.displayExpectedException(ex,
							FrmEditFlux.this);
				}
			};
		};
		pnlErrors.add(actErrors);

		actVisu = new AbstractAction ("Visualiser le flux") {
			public void actionPerformed(ActionEvent e) {
				if (checkValidityRightComponent()) {
					try {
						// Reloads the flux so the visualisation panel reflects the latest status.
						flux = facade.getFluxModel(
								flux.getId(), user);
						PnlVisualisation pnl =
							new PnlVisualisation (flux,
									facade, user, FrmEditFlux.this);
						int pos = splitter.getDividerLocation();
						splitter.setRightComponent(pnl);
						splitter.setDividerLocation(pos);

					} catch (UnauthorizedException ex) {
						ClientUtils.displayExpectedException(ex,
								FrmEditFlux.this);
					}
				}
			};
		};
		pnlVisu.add(actVisu);



		// Each tick first notes whether the visualisation or sealing panel is showing; those
		// screens are redrawn instead of getting a dialog. While the status stays at generating,
		// only that redraw happens and the timer keeps running.
		actOnVisuTimerTick = new ActionListener(){
			public void actionPerformed (ActionEvent e) {
				boolean screenMustBeRefreshed = false;
				if (splitter.getRightComponent() instanceof PnlVisualisation){
					screenMustBeRefreshed = true;
				}
				else if (splitter.getRightComponent() instanceof PnlVoter){
					screenMustBeRefreshed = true;
				}

				try {
					flux.setStatutVisualisation(facade.getStatutVisualisation(flux, user));
					if (flux.getStatutVisualisation()!= Constants.VISU_GENERATING){
						// Generation is over, finished or failed: reload the flux, then set the
						// version suffix, merge the generation results, save and stop polling. The
						// dialog below reads the status of this reloaded flux.
						flux = facade.getFluxModel(flux.getId(), user);
						String version = facade.getVersionRemat(flux, user);
						// Keeps only the part after the first underscore: "R1_05" gives "_05". A
						// version without an underscore, or none at all (no REMAT VersionOutil, as in
						// a flux created by hand), falls back to "_" plus the exercice.
						if (version == null || version.split("_").length == 1) {
							version = "_"+flux.getExercice();
						}
						else{
							// Only the second segment is kept: "R1_05_B" gives "_05". A version
							// whose only underscore is at the end, such as "R1_", splits into one
							// part and takes the exercice branch.
							version = "_"+version.split("_")[1];
						}
						flux.setConserverPlanCompte(version);
						updateSommaireGeneration(flux);
						// The état map has been merged into the sommaire by now, so it is cleared
						// before the flux is saved.
						flux.setListCodeEtat(null);
						facade.saveFlux(flux, user);
						visuTimer.stop();
						if (!screenMustBeRefreshed){
							if (flux.getStatutVisualisation()==Constants.VISU_ERROR){
								JOptionPane.showMessageDialog(getParent(), "La visualisation du flux s'est terminée avec une erreur.", "Erreur", JOptionPane.ERROR_MESSAGE);
							}
							else{
								JOptionPane.showMessageDialog(getParent(), "La visualisation du flux est disponible.", "Information", JOptionPane.INFORMATION_MESSAGE);
							}
						}
					}
					// Re-running the action with a null event rebuilds the panel from a reloaded
					// flux. This happens on each tick, whether or not generation is over, unless a
					// server call failed.
					if (splitter.getRightComponent() instanceof PnlVisualisation){
						actVisu.actionPerformed(null);
					}
					else if (splitter.getRightComponent() instanceof PnlVoter){
						actSceller.actionPerformed(null);
					}
				} catch (UnauthorizedException e1) {
					ClientUtils.displayExpectedException(e1, FrmEditFlux.this);
				}
			}

			// Merges the per-annexe generation results held in the flux's état map into the stored
			// sommaire table and sends the table back. It is called with the current flux, so fm
			// and flux are the same object here. Nothing happens when the map is null or empty.
			// Any failure is logged and shown, and the tick then goes on to save the flux.
			private void updateSommaireGeneration(FluxModel fm){
				try {
					if (fm.getListCodeEtat()==null || fm.getListCodeEtat().isEmpty()) return;
					AnnexeDefDTO champsSommaire = facade.getChampsGenerationSommaire(flux);
					PnlTable.AnnexeTableModel model = new    PnlTable.AnnexeTableModel(champsSommaire.getChamps());
					ArrayList<PnlTable.Row> rows;
					Document dom = facade.getSommaireGenerationData(flux, user);
					// With no stored data the table is empty, so both loops below do nothing and
					// an empty table is written back.
					if (dom != null) {
						dom.getDocumentElement().removeAttribute("empreinte");
						rows = XmlRowHelper.convertXmlToRows("DATA_SOMMAIRE/SOMMAIRE", model.getChamps(), dom);
						model.setData(rows);
					} else {
						model.setData(new ArrayList<PnlTable.Row>());
					}
					// First pass: copies the dates, error, generate flag, links and status of each
					// map entry into the row whose CodeAnnexe matches its key. Rows with no entry
					// keep their values.
					for(PnlTable.Row row : model.getData()){
						String code  = (String)row.getValue("DATA_SOMMAIRE.SOMMAIRE.CodeAnnexe.@V");

						if (fm.getListCodeEtat().containsKey(code)){
							LigneSommaireGenerationModel ligne = fm.getListCodeEtat().get(code);

							row.setValue("DATA_SOMMAIRE.SOMMAIRE.DateDerniereGeneration.@V", ligne.getDateDerniereGeneration());
							row.setValue("DATA_SOMMAIRE.SOMMAIRE.DateDemandeGeneration.@V", ligne.getDateDemandeGeneration());
							row.setValue("DATA_SOMMAIRE.SOMMAIRE.Erreur.@V", ligne.getErreur());
							row.setValue("DATA_SOMMAIRE.SOMMAIRE.Generer.@V", ligne.getGenerer());
							row.setValue("DATA_SOMMAIRE.SOMMAIRE.LienVisuHtml.@V", ligne.getLienVisuHtml());
							row.setValue("DATA_SOMMAIRE.SOMMAIRE.LienVisuPdf.@V", ligne.getLienVisuPdf());
							row.setValue("DATA_SOMMAIRE.SOMMAIRE.Statut.@V", ligne.getStatut());
						}
					}
					// Second pass over the same rows: each matching line is adjusted by its
					// status, then PnlTableSommaireGeneration.modifyRow applies it to the row.
					for(PnlTable.Row row : model.getData()) {
						String code  = (String)row.getValue("DATA_SOMMAIRE.SOMMAIRE.CodeAnnexe.@V");

						if (flux.getListCodeEtat()!=null && flux.getListCodeEtat().containsKey(code)){
							int statut = flux.getListCodeEtat().get(code).getStatut().intValue();
							LigneSommaireGenerationModel ligne = flux.getListCodeEtat().get(code);

						    // An error status clears the generation date and links and flags the
						    // line for regeneration. Any other status clears the error and stamps
						    // the generation date with the current time.
						    if (statut == Constants.VISU_ERROR) {
							    ligne.setDateDerniereGeneration(null);
							    ligne.setLienVisuHtml(null);
							    ligne.setLienVisuPdf(null);
	    					    ligne.setGenerer(true);
						    }
						    else {
							    ligne.setErreur(null);
							    ligne.setDateDerniereGeneration(new Date());
							    ligne.setGenerer(false);
						    }

						    PnlTableSommaireGeneration.modifyRow(row, ligne);
						}
					}
					// Cleared after the last read, so a later call returns at once.
					fm.setListCodeEtat(null);
					dom = XmlRowHelper.convertRowsToXml("DATA_SOMMAIRE/SOMMAIRE", model.getChamps(), model.getData());
					facade.setSommaireGenerationData(flux, dom, null, user);
				} catch (Exception e) {
					logger.error("Erreur lors de la mise à jour du sommaire", e);
					ClientUtils.displayExpectedException(e, FrmEditFlux.this);
				}
			}
		};

		// A flux with a sealing date gets a download link; any other flux gets the sealing action.
		// actSceller is only created in that second branch.
		if (flux.getDateScellement() != null) {
			Action actTelecharger =
				new AbstractAction ("Télécharger le flux") {
				public void actionPerformed(ActionEvent e) {
					JFileChooser jfc = new JFileChooser ();
					jfc.addChoosableFileFilter(new FileFilter () {
						public boolean accept(File f) {
							// Directories stay visible so the user can navigate through them.
							return f.isDirectory() || f.getName().endsWith(".xml");
						}
						public String getDescription() {
							return "Fichiers XML";
						}
					});
					jfc.setMultiSelectionEnabled(false);
					jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
					if (getCurrentDirectory() != null) {
						jfc.setCurrentDirectory(getCurrentDirectory());
					}
					if (jfc.showSaveDialog(FrmEditFlux.this)
							== JFileChooser.APPROVE_OPTION) {
						File target = jfc.getSelectedFile();
						// The chosen file is remembered; JFileChooser uses the parent of a
						// non-directory as its starting folder next time.
						setCurrentDirectory(target);
						// The suffix is added only when the XML filter is active and the name
						// lacks ".xml" in any case: "flux" becomes "flux.xml", while "flux.XML" is
						// kept.
						if (jfc.getFileFilter()
								!= jfc.getAcceptAllFileFilter()) {
							if (! target.getName().toUpperCase().endsWith(".XML")) {
								target = new File (
										target.getAbsolutePath()
										+".xml");
							}
						}
						try {
							// The file is opened only once the server has given its content, and
							// is closed on every path.
							byte[] data = facade.getFichierGenere(flux, user);
							try (FileOutputStream fos =
								new FileOutputStream (target)) {
								fos.write(data);
								fos.flush();
							}
						} catch (IOException ioEx) {
							throw new UnexpectedException (ioEx);
						} catch (TotemException ex) {
							ClientUtils.displayExpectedException(ex,
									FrmEditFlux.this);
						}
					}
				};
			};
			pnlVisu.add(actTelecharger);
		} else {
			actSceller = new AbstractAction ("Valider et sceller le flux") {
				public void actionPerformed(ActionEvent e) {
					if (checkValidityRightComponent()) {
						try {
							// Reloads the flux before building the vote panel so that it reflects
							// the latest status.
							flux = facade.getFluxModel(
									flux.getId(), user);
							PnlVoter pnl =
								new PnlVoter(FrmEditFlux.this, flux,
										facade, user);
							int pos = splitter.getDividerLocation();
							splitter.setRightComponent(pnl);
							splitter.setDividerLocation(pos);
						} catch (UnauthorizedException ex) {
							ClientUtils.displayExpectedException(ex,
									FrmEditFlux.this);
						}
					}
				};
			};
			pnlVisu.add(actSceller);
		}

		// In the voting status, only the DATA_SIGNATURE and DATA_SIGNATAIRE annexes get a link; in
		// any other status, each annexe returned gets one, with its description as tooltip.
		List<AnnexeDTO> annexes = facade.getAnnexes(flux, user);
		actAnnexes = new Hashtable<AnnexeAction, JComponent> ();
		for (AnnexeDTO annexe: annexes) {
			if (flux.getStatut()==FluxModel.STATUS_EN_VOTE && !annexe.getCode().equals("DATA_SIGNATURE") && !annexe.getCode().equals("DATA_SIGNATAIRE")) {
				continue;
			}
			AnnexeAction act = new AnnexeAction (annexe, splitter);
			JComponent c = (JComponent) pnlAnnexes.add(act);
			c.setToolTipText(annexe.getDescription());
			actAnnexes.put(act, c);
		}

	}

	/**
	 * Decides whether the right panel may be replaced. Only an annexe panel with unsaved edits
	 * asks the user: Yes saves and goes on, No goes on without saving, and Cancel or closing the
	 * dialog keeps the panel. Any other panel, or no panel, lets the caller go on.
	 */
	private final boolean checkValidityRightComponent () {
		Component comp = splitter.getRightComponent();
		if (comp == null) { return true; }

		if (comp instanceof PnlEditAnnexe) {
			PnlEditAnnexe pnl = (PnlEditAnnexe) comp;
			if (pnl.isEdited()) {
				int choice = JOptionPane.showConfirmDialog(this, "Vous avez des données non enregistrées. Voulez-vous les enregistrer avant de continuer ?");
				if (choice == JOptionPane.NO_OPTION) { return true; }
				if (choice == JOptionPane.YES_OPTION) { pnl.save(); return true; }
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Starts polling, or restarts it if it is already running; restart drops the pending tick and,
	 * since the initial delay is 0, polls again right away.
	 */
	public void observeStatutVisualisationChange() {
		if (visuTimer.isRunning()){
			visuTimer.restart();
		}
		else{
			visuTimer.start();
		}
	}

	public void setCurrentDirectory (File currentDirectory) {
		this.currentDirectory = currentDirectory;
	}

	public File getCurrentDirectory () {
		return currentDirectory;
	}

	/**
	 * Updates the stored count of each action whose code matches and, when its component is a
	 * JXHyperlink, relabels it, e.g. "Budget" with 12 gives "Budget (12)". An unknown code changes
	 * nothing.
	 */
	public void setAnnexeNbLignes (String annexeCode, int nbLignes) {
		for (Iterator<AnnexeAction> iterator = actAnnexes.keySet().iterator(); iterator
				.hasNext();) {
			AnnexeAction act = iterator.next();
			if (act.getCode().equals(annexeCode)) {
				act.putValue(KEY_NB_LINES, new Integer(nbLignes));
				JComponent c = actAnnexes.get(act);
				if (c instanceof JXHyperlink) {
					JXHyperlink hl = (JXHyperlink) c;
					hl.setText(act.getLibelle());
				}
			}
		}
	}

	/**
	 * Toggles each annexe link except the two signature annexes, plus the import, general
	 * information and sommaire actions. Returns true when at least one annexe link was toggled,
	 * and false when there are none besides the signature ones. The status checks made in
	 * initActions are not repeated here.
	 */
	public boolean setAnnexesEditable(boolean editable) {
		boolean ret = false;
		for (AnnexeAction act: actAnnexes.keySet()) {
			if (!act.getCode().equals("DATA_SIGNATURE") && !act.getCode().equals("DATA_SIGNATAIRE")) {
				actAnnexes.get(act).setEnabled(editable);
				ret = true;
			}
		}
		actImportFlux.setEnabled(editable);
		actInfosGene.setEnabled(editable);
		actSommaire.setEnabled(editable);
		return ret;
	}

	/**
	 * Takes effect only for a sealed flux; the control, visualisation, and download or sealing
	 * links are left as they are.
	 */
	public void disableAll() {
		if (flux.getStatut() == FluxModel.STATUS_SCELLE){
			for (AnnexeAction act: actAnnexes.keySet()) {
				actAnnexes.get(act).setEnabled(false);
			}
			actSommaire.setEnabled(false);
			actInfosGene.setEnabled(false);
			actImportFlux.setEnabled(false);
		}
	}

	/**
	 * Stores the new count and relabels the link that was built from this action.
	 */
	public void setInfosGeneNbLignes (int nbLignes) {
		actInfosGene.putValue(KEY_NB_LINES, new Integer(nbLignes));
		if (cpInfosGene instanceof JXHyperlink) {
			JXHyperlink hl = (JXHyperlink) cpInfosGene;
			hl.setText(actInfosGene.getLibelle());
		}
	}

	/**
	 * Only the count changes and the short label stays, so the text becomes, e.g., "Sommaire (7)".
	 */
	public void setSommaireNbLignes (int nbLignes) {
		actSommaire.putValue(KEY_NB_LINES, new Integer(nbLignes));
		if (cpSommaire instanceof JXHyperlink) {
			JXHyperlink hl = (JXHyperlink) cpSommaire;
			hl.setText(actSommaire.getLibelle());
		}
	}

	/**
	 * Asks the server again for every count: one call each for general information and sommaire,
	 * and one per annexe action.
	 */
	public void updateNbLignes() throws TotemException {
		setInfosGeneNbLignes(facade.getInfosGeneNbLignes(flux, user));
		setSommaireNbLignes(facade.getSommaireNbLignes(flux, user));
		for (AnnexeAction aa: actAnnexes.keySet()) {
			setAnnexeNbLignes(aa.getCode(), facade.getAnnexeNbLignes(flux, aa.getCode(), user));
		}
	}

	/**
	 * Action whose displayed name carries a line count. The count and the bare label are stored
	 * separately so that getLibelle can rebuild the text when the count changes. nbLignes must not
	 * be null, since its toString is called.
	 */
	private abstract class EditableAction extends AbstractAction {

		protected JSplitPane splitter;

		public EditableAction(String libelle, Integer nbLignes, JSplitPane splitter) {
			super(libelle + " ("+nbLignes.toString()+")");
			this.splitter = splitter;
			putValue(KEY_SHORT_LIB, libelle);
			putValue(KEY_NB_LINES, nbLignes);
		}

		public String getLibelle () {
			return getValue(KEY_SHORT_LIB) + " ("+getValue(KEY_NB_LINES)+")";
		}
	}

	/**
	 * Opens the editing panel for one annexe and is identified by the annexe code through getCode.
	 */
	private class AnnexeAction extends EditableAction {

		private AnnexeDTO dto;

		public AnnexeAction (AnnexeDTO dto, JSplitPane splitter) {
			super(dto.getLibelle(), dto.getNbLignes(), splitter);
			this.dto = dto;
			putValue(KEY_SHORT_LIB, dto.getLibelle());
			putValue(KEY_NB_LINES, new Integer(dto.getNbLignes()));
		}

		public void actionPerformed(ActionEvent e) {
			try{
				if (checkValidityRightComponent()) {
					PnlEditAnnexe pnl = new PnlEditAnnexe (FrmEditFlux.this,
							facade, user, flux, dto);
					int pos = splitter.getDividerLocation();
					splitter.setRightComponent(pnl);
					splitter.setDividerLocation(pos);
				}
			}
			catch (TotemException ex){
				ClientUtils.displayExpectedException(ex, FrmEditFlux.this);
			}

		}
		public String getCode () {
			return dto.getCode();
		}

		public boolean equals(AnnexeAction obj) {
			return dto.getCode().equals(obj.dto.getCode());
		}

	}


	/**
	 * Builds the static layout: task panes stacked in a scrolling container on the left, and on
	 * the right an empty placeholder panel until an action replaces it, with the divider at 300
	 * pixels. The splitter fills the content pane in both directions.
	 */
	private void initComponents ()
	{
		splitter = new JSplitPane ();
		jPanel1 = new JPanel ();
		jScrollPane1 = new JScrollPane ();
		jXTaskPaneContainer1 = new JXTaskPaneContainer ();
		pnlInfosFi = new JXTaskPane ();
		pnlAnnexes = new JXTaskPane ();
		pnlErrors = new JXTaskPane ();
		pnlVisu = new JXTaskPane ();

		setDefaultCloseOperation (javax.swing.WindowConstants.EXIT_ON_CLOSE);

		splitter.setDividerLocation (300);
		splitter.setOneTouchExpandable (true);

		GroupLayout jPanel1Layout = new GroupLayout (jPanel1);
		jPanel1.setLayout (jPanel1Layout);
		jPanel1Layout.setHorizontalGroup (
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGap (0, 714, Short.MAX_VALUE)
		);
		jPanel1Layout.setVerticalGroup (
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGap (0, 511, Short.MAX_VALUE)
		);

		splitter.setRightComponent (jPanel1);

		pnlInfosFi.setTitle ("Informations financières");
		jXTaskPaneContainer1.add (pnlInfosFi);

		pnlAnnexes.setTitle ("Annexes");
		jXTaskPaneContainer1.add (pnlAnnexes);

		pnlErrors.setTitle ("Contrôle des données");
		jXTaskPaneContainer1.add (pnlErrors);

		pnlVisu.setTitle ("Visualisation");
		jXTaskPaneContainer1.add (pnlVisu);

		jScrollPane1.setViewportView (jXTaskPaneContainer1);

		splitter.setLeftComponent (jScrollPane1);

		GroupLayout layout = new GroupLayout (getContentPane ());
		getContentPane ().setLayout (layout);
		layout.setHorizontalGroup (
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent (splitter, GroupLayout.DEFAULT_SIZE, 1020, Short.MAX_VALUE)
		);
		layout.setVerticalGroup (
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent (splitter, GroupLayout.DEFAULT_SIZE, 511, Short.MAX_VALUE)
		);

		pack ();
	}


	private JPanel jPanel1;
	private JScrollPane jScrollPane1;
	private JXTaskPaneContainer jXTaskPaneContainer1;
	private JXTaskPane pnlAnnexes;
	private JXTaskPane pnlErrors;
	private JXTaskPane pnlInfosFi;
	private JXTaskPane pnlVisu;
	private JSplitPane splitter;

}
