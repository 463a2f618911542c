/*
 * Shows the rows of one annexe of a flux in a JXTable, and lets the user edit, import, export and
 * save them. The constructor stores its collaborators, builds the table and components, and then
 * calls loadData. loadData fetches the annexe XML through the ServerFacade, takes out its
 * fingerprint attribute, and turns the rest into Row objects with XmlRowHelper. Button clicks
 * reach actionPerformed, which runs add, delete-marking, save, the file menu or the help menu.
 * AnnexeTableModel keeps a list of Row objects, and the panel also reads and changes that list
 * directly. Each Row holds status bits and a link back to the model, so a change to a row
 * refreshes the table.
 */
package org.dalrolio.enrich.client.S530;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.TransformerFactoryImpl;

import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFHyperlink;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.jdesktop.swingx.JXHyperlink;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.TableColumnExt;
import org.jdesktop.swingx.table.TableColumnModelExt;
import org.dalrolio.enrich.auth.EnrichUser;
import org.dalrolio.enrich.auth.UnauthorizedException;
import org.dalrolio.enrich.client.FrmValeursAutorisees;
import org.dalrolio.enrich.client.S510.EditFlux;
import org.dalrolio.enrich.client.S530.ScrollableHeaderedTable.HeaderedTableModel;
import org.dalrolio.enrich.client.S550.DlgImport;
import org.dalrolio.enrich.client.common.ClientUtils;
import org.dalrolio.enrich.client.facade.ServerFacade;
import org.dalrolio.enrich.errors.TotemException;
import org.dalrolio.enrich.errors.UnexpectedException;
import org.dalrolio.enrich.server.ConcurrentAccessException;
import org.dalrolio.enrich.server.ServerLogicException;
import org.dalrolio.enrich.server.common.AnnexeDTO;
import org.dalrolio.enrich.server.common.ChampDTO;
import org.dalrolio.enrich.server.common.Pair;
import org.dalrolio.enrich.server.common.UnauthorizedValueException;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Panneau d'édition des données sous forme de tableau.
 * 
 */
@SuppressWarnings("serial")
public class PnlTable extends JPanel implements ActionListener {

	private final static Logger logger = LoggerFactory
			.getLogger(PnlTable.class);
	/**
	 * Placed between CSV fields by getCsvExample and tested by csvEscapeString. The trailing
	 * separator is removed by deleting FIELD_SEPARATOR.length() characters, so a separator of
	 * several characters would still be trimmed in full.
	 */
	public static final String FIELD_SEPARATOR = ";";
	/**
	 * Taken from the platform, so the line endings of a sample CSV depend on the system running
	 * the client.
	 */
	public static final String ROW_SEPARATOR = System
			.getProperty("line.separator");

	private JXTable table;
	/**
	 * The JXTable shows this model, and the panel's methods also index model.data directly with
	 * row numbers taken from the table.
	 */
	private AnnexeTableModel model;
	/**
	 * Called by the valueChanged override in createJXTableInstance, after the table has handled
	 * the selection event itself.
	 */
	private ArrayList<ListSelectionListener> listeners;
	/** Titre du panneau */
	protected String title;
	/** Client-métier */
	private ServerFacade facade;
	/** Model du flux */
	private FluxModel flux;
	/** Model de l'annexe concernée */
	private AnnexeDTO annexe;
	/** Empreinte des données */
	private String empreinte;
	/** Fenêtre hôte du panneau */
	protected EditFlux editorFrame = null;
	/** Indicateur de cardinalité de l'objet édité */
	private boolean multiChildrenAllowed = true;
	/** Utilisateurs courant */
	private EnrichUser user;
	/**
	 * These four components are created in initComponents, so they stay null until initPanel has
	 * run.
	 */
	private JPanel bottomPanel;
	private PnlButtons buttonPane;
	private JLabel lblTitle;
	private JScrollPane scroller;

	/**
	 * Constructeur principal
	 * 
	 * @param editorFrame
	 *            frame d'acceuil
	 * @param facade
	 *            Façade métier pour interroger le serveur
	 * @param flux
	 *            Flux associé
	 * @param model
	 *            Model des colonnes & données
	 * @param annexe
	 *            Annexe cible
	 * @param user
	 *            Utilisateur courant
	 */
	public PnlTable(EditFlux editorFrame, ServerFacade facade,
			FluxModel flux, AnnexeTableModel model, AnnexeDTO annexe,
			boolean multiChildrenAllowed, EnrichUser user) {
		// The delegating constructor only stores fields. The order here matters. annexe must be
		// set before title, title before initComponents uses it for the label, and the table must
		// exist before initPanel wraps it in the scroller. Data is loaded last, once the
		// table listens to the model.
		this(editorFrame, facade, flux, model, multiChildrenAllowed, user);
		this.annexe = annexe;
		this.title = annexe.getLibelle();
		createTable();
		initPanel();
		// This is set after initPanel because buttonPane only exists once initComponents has run.
		this.buttonPane.setActionListener(this);
		// When only one row is allowed, the add button is enabled only while the model holds no
		// rows. It is checked on every model event, and once here for the starting state. Example:
		// loading one row disables it, and deleting a new row fires rowsDeleted, the count drops
		// to 0 and the button comes back. Marking a stored row as deleted keeps it in the list, so
		// the count stays at 1.
		if (!multiChildrenAllowed) {
			model.addTableModelListener(new TableModelListener() {

				@Override
				public void tableChanged(TableModelEvent e) {
					AnnexeTableModel model = (AnnexeTableModel) e.getSource();
					buttonPane.getPbAddRow().setEnabled(
							model.getRowCount() == 0);
				}
			});
			buttonPane.getPbAddRow().setEnabled(model.getRowCount() == 0);
		}
		loadData();
	}

	/**
	 * Contrôle par défaut relatif à la cardinalité de l'annexe.
	 * 
	 * @param editorFrame
	 *            frame d'acceuil
	 * @param facade
	 *            Façade métier pour interroger le serveur
	 * @param flux
	 *            Flux associé
	 * @param model
	 *            Model des colonnes & données
	 * @param multiChildrenAllowed
	 *            Indicateur de cardinalité
	 * @param user
	 *            Utilisateur courant
	 */
	public PnlTable(EditFlux editorFrame, ServerFacade facade,
			FluxModel flux, AnnexeTableModel model,
			boolean multiChildrenAllowed, EnrichUser user) {
		// Only stores references: annexe, title, table and components stay null. A caller using
		// this constructor directly must call createTable and initPanel before the panel can be
		// shown.
		this.editorFrame = editorFrame;
		this.model = model;
		this.facade = facade;
		this.flux = flux;
		this.user = user;
		this.multiChildrenAllowed = multiChildrenAllowed;
		listeners = new ArrayList<ListSelectionListener>();
	}

	/**
	 * Méthode pour permettre la surcharge
	 * 
	 * @return Table sous la forme d'un composant JXTable
	 */
	protected JXTable createJXTableInstance() {
		// Overrides JXTable's own selection callback so that every listener added through
		// addTableSelectionListener gets the same event. A subclass that overrides this factory
		// has to keep that forwarding, or those listeners go silent.
		return new JXTable(model) {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				super.valueChanged(e);
				for (ListSelectionListener l : listeners) {
					l.valueChanged(e);
				}
			}
		};
	}

	/**
	 * Création de la table.
	 */
	protected void createTable() {
		this.table = createJXTableInstance();
		// With sorting off, view row indices match model indices, which addRow and deleteRows use
		// directly on model.data.
		table.setSortable(false);
		// The renderer is picked from getColumnClass, which returns each champ's class, so only
		// columns whose champ class is Date, BigDecimal or HSSFHyperlink use these renderers.
		table.setDefaultRenderer(Date.class, new DatetimeRenderer());
		table.setDefaultRenderer(BigDecimal.class, new DecimalRenderer());
		table.setDefaultRenderer(HSSFHyperlink.class, new LinkRenderer());
		table.setAutoscrolls(true);
		table.setColumnControlVisible(true);
		table.getColumnControl().setAutoscrolls(true);
		table.setSearchable(null);

		TableColumnModelExt tableColumnModel = (TableColumnModelExt) table
				.getColumnModel();
		// The loop runs backwards because a hidden column leaves the visible column list and
		// shifts later indexes down. Hiding from the last index first keeps every lower index i
		// matched to champ i.
		for (int i = model.getChamps().size() - 1; i >= 0; i--) {
			ChampDTO ch = model.getChamps().get(i);
			if (!ch.isDisplay()) {
				TableColumnExt col = tableColumnModel.getColumnExt(i);
				col.setVisible(false);
			}
		}
	}

	/**
	 * Chargement des données dépuis le serveur.
	 */
	protected void loadData() {
		try {
			Document dom = facade.getAnnexeData(flux, annexe, user);
			if (dom != null) {
				// The fingerprint is kept for save, which sends it back so the server can refuse a
				// write over data changed in the meantime. The attribute is removed so the row
				// conversion never sees it.
				empreinte = dom.getDocumentElement().getAttribute("empreinte");
				dom.getDocumentElement().removeAttribute("empreinte");
				ArrayList<Row> rows = XmlRowHelper.convertXmlToRows(
						annexe.getXpath(), model.getChamps(), dom);
				model.setData(rows);
			} else {
				// With no document, the table is emptied and no fingerprint is held for the next
				// save.
				empreinte = null;
				model.setData(new ArrayList<Row>());
			}
		} catch (TotemException ex) {
			// Both checked exceptions are rethrown unchecked, so a failed load escapes the
			// constructor or save instead of showing a dialog.
			throw new UnexpectedException(ex);
		} catch (ParserConfigurationException ex) {
			throw new UnexpectedException(ex);
		}
	}

	/**
	 * Récupération de la ligne sélectionnée
	 * 
	 * @return Ligne sélectionnée sous la forme d'un objet Row
	 */
	public Row getSelectedRow() {
		if (table.getSelectedRow() == -1) {
			return null;
		}
		// The view index is converted to a model index before model.data is read.
		return model.data.get(table.convertRowIndexToModel(table
				.getSelectedRow()));
	}

	/**
	 * Ajout d'un écouteur des actions sur la sélection courant de la table.
	 * 
	 * @param l
	 *            Ecouteur souhaitant écouter les actions sur la table
	 */
	public void addTableSelectionListener(ListSelectionListener l) {
		listeners.add(l);
	}

	/**
	 * Suppression d'un écouteur des actions sur la sélection courant de la
	 * table
	 * 
	 * @param l
	 *            Ecouteur souhaitant ne plus écouter les actions sur la table
	 */
	public ListSelectionListener removetableSelectionListener(
			ListSelectionListener l) {
		// Returns the listener when it was registered, and null when it was not in the list.
		if (listeners.remove(l)) {
			return l;
		}
		return null;
	}

	/**
	 * Initialisation des composants.
	 */
	private void initComponents() {
		// The scroll pane is a ScrollableHeaderedTable wrapping the table, and the layout below
		// places it next to the buttons.
		this.scroller = new ScrollableHeaderedTable(table);
		this.buttonPane = new PnlButtons();
		this.lblTitle = new JLabel();

		this.bottomPanel = new JPanel();

		scroller.setAutoscrolls(true);
		lblTitle.setFont(new Font("DejaVu Sans", Font.BOLD, 13));
		lblTitle.setText(this.title);

		// Horizontally, the title sits above, the button column sits left of the table, whose
		// preferred width is 605, and bottomPanel spans the full width underneath.
		GroupLayout contentPanelLayout = new GroupLayout(this);
		setLayout(contentPanelLayout);
		contentPanelLayout
				.setHorizontalGroup(contentPanelLayout
						.createParallelGroup(GroupLayout.LEADING)
						.add(contentPanelLayout
								.createSequentialGroup()
								.addContainerGap()
								.add(contentPanelLayout
										.createParallelGroup(
												GroupLayout.LEADING)
										.add(bottomPanel,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)
										.add(contentPanelLayout
												.createSequentialGroup()
												.add(lblTitle)
												.add(0, 0, Short.MAX_VALUE))
										.add(contentPanelLayout
												.createSequentialGroup()
												.add(buttonPane,
														GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(
														LayoutStyle.RELATED)
												.add(scroller,
														GroupLayout.DEFAULT_SIZE,
														605, Short.MAX_VALUE)))
								.addContainerGap()));
		// Vertically, buttons and table share a non-resizable parallel group. The stretchable gap
		// before bottomPanel pushes it to the bottom, with a fixed 7 pixel margin below it.
		contentPanelLayout
				.setVerticalGroup(contentPanelLayout
						.createParallelGroup(GroupLayout.LEADING)
						.add(GroupLayout.TRAILING,
								contentPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.add(lblTitle)
										.addPreferredGap(
												LayoutStyle.RELATED)
										.add(contentPanelLayout
												.createParallelGroup(
														GroupLayout.LEADING,
														false)
												.add(buttonPane,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.DEFAULT_SIZE,
														Short.MAX_VALUE)
												.add(scroller))
										.addPreferredGap(LayoutStyle.RELATED,
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)
										.add(bottomPanel,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.add(7, 7, 7)));
	}

	/**
	 * Returns the live list, so a subclass that changes it changes who receives selection events.
	 */
	protected ArrayList<ListSelectionListener> getListeners() {
		return listeners;
	}

	protected void initPanel() {
		initComponents();

		// A sealed flux disables all five buttons.
		if (flux.getStatut() == FluxModel.STATUS_SCELLE) {
			this.buttonPane.getPbAddRow().setEnabled(false);
			this.buttonPane.getPbDeleteRows().setEnabled(false);
			this.buttonPane.getPbOpen().setEnabled(false);
			this.buttonPane.getPbHelp().setEnabled(false);
			this.buttonPane.getPbSave().setEnabled(false);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// The source is compared by identity with each button of buttonPane. An event from any
			// other component does nothing.
			if (e.getSource() == buttonPane.getPbAddRow()) {
				addRow();
			} else if (e.getSource() == buttonPane.getPbSave()) {
				save();
			} else if (e.getSource() == buttonPane.getPbOpen()) {
				open();
			} else if (e.getSource() == buttonPane.getPbHelp()) {
				help();
			} else if (e.getSource() == buttonPane.getPbDeleteRows()) {
				deleteRows();
			}
		} catch (TotemException ex) {
			// TotemException raised by any of these actions is shown to the user here and not
			// rethrown.
			ClientUtils.displayExpectedException(ex, this);
		}
	}

	/**
	 * Récuperation de la table.
	 * 
	 * @return Table sous la forme d'un composant JXTable
	 */
	public JXTable getTable() {
		return table;
	}

	/**
	 * Ajout d'une ligne.
	 */
	protected void addRow() {
		// The status is set before setModel, so it fires no event of its own. The single
		// rowsInserted event below tells the table about the new last row.
		Row row = new Row();
		row.setStatus(9);
		model.data.add(row);
		row.setModel(model);
		int lastRow = model.data.size() - 1;
		model.fireTableRowsInserted(lastRow, lastRow);
		// Clears the selection over every row, including the new one, and then selects only the
		// new last row and its first column.
		table.removeRowSelectionInterval(0, model.data.size() - 1);
		table.addRowSelectionInterval(lastRow, lastRow);
		table.addColumnSelectionInterval(0, 0);
		table.requestFocus();
	}

	/**
	 * Enregistrer les données sur le serveur.
	 */
	protected void save() throws ServerLogicException {
		// All rows are converted, whatever their status, and sent with the fingerprint from the
		// last load.
		Document doc = XmlRowHelper.convertRowsToXml(annexe.getXpath(),
				model.getChamps(), model.getData());
		try {
			int nbLignes = facade.setAnnexeData(flux, annexe, doc, empreinte,
					user);
			// A result of 0 or more means the server stored the data. Only then is the local list
			// pruned and the row count sent to the host frame.
			if (nbLignes >= 0) {
				// The loop walks backwards so that remove(i) does not shift the rows still to
				// visit.
				for (int i = model.getData().size() - 1; i >= 0; i--) {
					Row row = model.getData().get(i);
					// Rows whose status equals exactly one of these two values are dropped, and
					// every other row is reset to the unchanged status.
					if (row.getStatus() == HeaderedTableModel.ROW_STATUS_DELETED
							| row.getStatus() == HeaderedTableModel.ROW_NEVER_EDITED) {
						model.getData().remove(i);
					} else {
						row.setStatus(HeaderedTableModel.ROW_STATUS_NONE);
					}
				}
				model.fireTableDataChanged();
				editorFrame.setAnnexeNbLignes(annexe.getCode(), nbLignes);
			}
			// Reloading takes in the server's view and a fresh fingerprint for the next save. When
			// setAnnexeData throws, this line is skipped and the user's edits stay in the table.
			loadData();
		} catch (UnauthorizedException uEx) {
			JOptionPane.showMessageDialog(
					SwingUtilities.getWindowAncestor(this), uEx.getMessage(),
					"Erreur", JOptionPane.ERROR_MESSAGE);
		} catch (UnauthorizedValueException uvEx) {
			JOptionPane.showMessageDialog(
					SwingUtilities.getWindowAncestor(this), uvEx.getMessage(),
					"Erreur", JOptionPane.ERROR_MESSAGE);
		} catch (ConcurrentAccessException caEx) {
			// The fingerprint did not match on the server, so nothing was written. The stale data
			// stays displayed.
			JOptionPane
					.showMessageDialog(
							SwingUtilities.getWindowAncestor(this),
							"Un autre utilisateur a modifié les données sur lesquelles vous travaillez.\n"
									+ "Votre travail n'a pas été enregistré.",
							"Accès concurrent", JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Ouvrir les données à partir d'un fichier.
	 */
	protected void open() {
		// Builds a new menu on each click: a submenu for sample files (XML, XLS, CSV), then import
		// and spreadsheet export.
		JPopupMenu popup = new JPopupMenu();

		/* Création du sous-menu de génération de fichiers exemples */
		JMenu sampleSubMenu = new JMenu("Générer un fichier exemple");
		/* Génération en XML */
		Action actGetXml = new AbstractAction("XML") {
			@Override
			public void actionPerformed(ActionEvent e) {
				getXmlExample();
			}
		};
		JMenuItem mnuGetXml = new JMenuItem(actGetXml);
		sampleSubMenu.add(mnuGetXml);
		/* Génération en Xls */
		Action actGetXls = new AbstractAction("MS Excel (XLS)") {
			@Override
			public void actionPerformed(ActionEvent e) {
				getXlsExample();
			}
		};
		sampleSubMenu.add(new JMenuItem(actGetXls));
		/* Génération en CSV */
		Action actGetCsv = new AbstractAction("CSV") {
			@Override
			public void actionPerformed(ActionEvent e) {
				getCsvExample();
			}
		};
		sampleSubMenu.add(new JMenuItem(actGetCsv));
		popup.add(sampleSubMenu);

		/* Création du menu importer un fichier */
		Action actImport = new AbstractAction("Importer des données") {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					importFile();
				} catch (UnauthorizedException ex) {
					ClientUtils.displayExpectedException(ex, PnlTable.this);
				}
			}
		};
		popup.add(new JMenuItem(actImport));

		/* Création du menu Exporter vers Excel */
		Action actExportXls = new AbstractAction("Exporter les données vers un tableur") {
			@Override
			public void actionPerformed(ActionEvent e) {
				exporteVersExcel();
			}
		};
		popup.add(new JMenuItem(actExportXls));
		// Opens the menu 3 pixels right of the open button, level with its top edge.
		popup.show(buttonPane, buttonPane.getPbOpen().getLocation().x
				+ buttonPane.getPbOpen().getWidth() + 3, buttonPane.getPbOpen()
				.getLocation().y);

	}

	/**
	 * Obtenir de l'aide.
	 */
	protected void help() {
		// Both entries build the same allowed-values document, and the flag chooses between
		// showing it and printing it.
		JPopupMenu popup = new JPopupMenu();

		/* Création du menu Valeurs autorisées (affichage) */
		Action valAutAff = new AbstractAction(
				"Affichage des éléments et listes déroulantes associées") {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					afficheValeursAutorisees(false);
				} catch (Exception ex) {
					// Any failure from the server or the parser is rethrown unchecked from the
					// menu action.
					throw new UnexpectedException(ex);
				}
			}
		};

		/* Création du menu Valeurs autorisées (impression) */
		Action valAutImp = new AbstractAction(
				"Impression des éléments et listes déroulantes associées") {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					afficheValeursAutorisees(true);
				} catch (Exception ex) {
					throw new UnexpectedException(ex);
				}
			}
		};

		popup.add(new JMenuItem(valAutAff));
		popup.add(new JMenuItem(valAutImp));
		popup.show(buttonPane, buttonPane.getPbHelp().getLocation().x
				+ buttonPane.getPbHelp().getWidth() + 3, buttonPane.getPbHelp()
				.getLocation().y);
	}

	/**
	 * Génération d'un fichier exemple XML composé d'une ou de plusieurs
	 * ligne(s) de données générées aléatoirement.
	 */
	protected void getXmlExample() {
		// Builds random sample rows from each champ's example value and writes them as XML in the
		// annexe's structure.
		ArrayList<Row> rows = new ArrayList<Row>();
		int limit = 1;
		if (multiChildrenAllowed) {
			// Math.round of a value in [0,5) gives 0 to 5, so limit runs from 1 to 6. Example:
			// random 0.93 gives 4.65, rounded to 5, so 6 rows.
			limit = Math.round((float) (Math.random() * 5f)) + 1;
		}
		for (int i = 0; i < limit; i++) {
			Row r = new Row();
			for (ChampDTO champ : model.getChamps()) {
				// Required champs are always filled, while optional ones are skipped about half
				// the time, so rows from one run can differ.
				if (!champ.isRequired() && Math.random() > 0.5) {
					continue;
				}
				r.setValue(champ.getCode(), champ.getXmlExample());
			}
			rows.add(r);
		}
		Document doc = XmlRowHelper.convertRowsToXml(annexe.getXpath(),
				model.getChamps(), rows);
		// The custom filter is added next to the chooser's default filter, so any file name can
		// still be picked.
		JFileChooser fc = new JFileChooser();
		fc.addChoosableFileFilter(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.isDirectory()
						|| f.getName().toUpperCase().endsWith(".XML");
			}

			@Override
			public String getDescription() {
				return "Fichiers XML";
			}
		});
		if (editorFrame.getCurrentDirectory() != null) {
			fc.setCurrentDirectory(editorFrame.getCurrentDirectory());
		}
		if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			File target = fc.getSelectedFile();
			// The .xml suffix is added, whichever filter is selected, when the name does not
			// already end with it. The check ignores case.
			if (!target.isDirectory()) {
				if (!target.getName().toUpperCase().endsWith(".XML")) {
					target = new File(target.getAbsolutePath() + ".xml");
				}
			}
			// The chosen file is stored in the host frame, which remembers the folder for the next
			// chooser in this panel.
			editorFrame.setCurrentDirectory(target);
			try (FileOutputStream fos = new FileOutputStream(target)) {
				TransformerFactory tf;
				// The Saxon transformer writes the DOM out in ISO-8859-1.
				tf = new TransformerFactoryImpl();
				Transformer t = tf.newTransformer();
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

	/**
	 * Génération d'un fichier exemple CSV composé d'une ou de plusieurs
	 * ligne(s) de données générées aléatoirement.
	 */
	protected void getCsvExample() {
		// The CSV has a header line of champ labels and then limit lines of example values, in the
		// same champ order.
		StringBuffer sb = new StringBuffer();
		int limit = 1;
		if (multiChildrenAllowed) {
			limit = Math.round((float) (Math.random() * 5f)) + 1;
		}
		for (ChampDTO champ : model.getChamps()) {
			sb.append(csvEscapeString(champ.getLibelle())).append(
					PnlTable.FIELD_SEPARATOR);
		}
		// Removes the separator added after the last label.
		for (int i = 0; i < PnlTable.FIELD_SEPARATOR.length(); i++) {
			sb.deleteCharAt(sb.length() - 1);
		}
		DecimalFormat df = new DecimalFormat("#0.00");
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		sb.append(PnlTable.ROW_SEPARATOR);

		for (int i = 0; i < limit; i++) {
			for (ChampDTO champ : model.getChamps()) {
				Object value = champ.getXmlExample();
				String strVal = null;
				if (value instanceof BigDecimal) {
					// Example: 1234.5 is formatted as "1234.50", and the dot becomes a comma,
					// giving "1234,50". DecimalFormat uses the default locale, so a locale that
					// already writes a comma leaves nothing to replace.
					strVal = df.format((BigDecimal) value);
					strVal = strVal.replaceAll("\\.", ",");
				} else if (value instanceof Date) {
					// Dates are day/month/year and booleans are "true" or "false", all without
					// quoting. Any other value, or a null written as empty text, goes through
					// csvEscapeString.
					strVal = sdf.format((Date) value);
				} else if (value instanceof Boolean) {
					strVal = ((Boolean) value).toString();
				} else {
					strVal = csvEscapeString(value == null ? "" : value
							.toString());
				}
				sb.append(strVal).append(PnlTable.FIELD_SEPARATOR);
			}
			for (int j = 0; j < PnlTable.FIELD_SEPARATOR.length(); j++) {
				sb.deleteCharAt(sb.length() - 1);
			}
			sb.append(PnlTable.ROW_SEPARATOR);
		}
		JFileChooser fc = new JFileChooser();
		fc.addChoosableFileFilter(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.isDirectory()
						|| f.getName().toUpperCase().endsWith(".CSV");
			}

			@Override
			public String getDescription() {
				return "Fichiers CSV";
			}
		});
		if (editorFrame.getCurrentDirectory() != null) {
			fc.setCurrentDirectory(editorFrame.getCurrentDirectory());
		}
		if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			File target = fc.getSelectedFile();
			if (!target.isDirectory()) {
				if (!target.getName().toUpperCase().endsWith(".CSV")) {
					target = new File(target.getAbsolutePath() + ".csv");
				}
			}
			editorFrame.setCurrentDirectory(target);
			// FileWriter uses the platform's default charset.
			try (BufferedWriter bos = new BufferedWriter(new FileWriter(target))) {
				bos.write(sb.toString());
				bos.flush();
			} catch (IOException ex) {
				throw new UnexpectedException(ex);
			}
		}
	}

	/**
	 * Génération d'un fichier exemple XLS composé d'une ou de plusieurs
	 * ligne(s) de données générées aléatoirement.
	 */
	protected void getXlsExample() {
		// The sample workbook uses the same layout as exportXls: champ codes in row 0, labels in
		// row 1 and data from row 2.
		int limit = 1;
		if (multiChildrenAllowed) {
			limit = Math.round((float) (Math.random() * 5f)) + 1;
		}
		HSSFWorkbook workbook = new HSSFWorkbook();
		// The sheet is named after the annexe code, or after the title when no annexe is set.
		String sheetName = annexe == null ? this.title : annexe.getCode();
		Sheet sheet = workbook.createSheet(sheetName);
		DataFormat df = workbook.createDataFormat();
		// These format indexes belong to this workbook, so the cell styles built on them only
		// apply here.
		short decimalFormat = df.getFormat("#0.00");
		short integerFormat = df.getFormat("0");
		short dateFormat = df.getFormat("dd/mm/yyyy");

		CellStyle headerCellStyle = workbook.createCellStyle();
		headerCellStyle.setFillForegroundColor(IndexedColors.YELLOW
				.getIndex());
		headerCellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
		headerCellStyle.setDataFormat(HSSFDataFormat
				.getBuiltinFormat("text"));

		CellStyle decimalCellStyle = workbook.createCellStyle();
		decimalCellStyle.setDataFormat(decimalFormat);

		CellStyle integerCellStyle = workbook.createCellStyle();
		integerCellStyle.setDataFormat(integerFormat);

		CellStyle dateCellStyle = workbook.createCellStyle();
		dateCellStyle.setDataFormat(dateFormat);

		CellStyle textCellStyle = workbook.createCellStyle();
		textCellStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("text"));

		// entetes xsd
		org.apache.poi.ss.usermodel.Row rowHeadersFirst = sheet.createRow(0);
		int count = 0;
		for (ChampDTO champ : model.getChamps()) {
			Cell cell = rowHeadersFirst.createCell(count);
			// Keeps the text after the first dot. Example: "DATA_SOMMAIRE.SOMMAIRE.CodeAnnexe.@V"
			// becomes "SOMMAIRE.CodeAnnexe.@V". A code without a dot is kept whole, since indexOf
			// returns -1.
			cell.setCellValue(champ.getCode().substring(
					champ.getCode().indexOf(".") + 1));
			cell.setCellStyle(headerCellStyle);
			count++;
		}

		// entetess libelles
		org.apache.poi.ss.usermodel.Row rowHeadersSecond = sheet.createRow(1);
		count = 0;
		for (ChampDTO champ : model.getChamps()) {
			Cell cell = rowHeadersSecond.createCell(count);
			cell.setCellValue(champ.getLibelle());
			cell.setCellStyle(headerCellStyle);
			count++;
		}

		for (int i = 0; i < limit; i++) {
			// Data starts at index 2, right after the two header rows.
			org.apache.poi.ss.usermodel.Row row = sheet.createRow(i + 2);
			count = 0;
			for (ChampDTO champ : model.getChamps()) {
				Cell cell = row.createCell(count);
				Object value = champ.getXmlExample();
				if (value instanceof BigDecimal) {
					cell.setCellValue((((BigDecimal) value).doubleValue()));
					cell.setCellStyle(decimalCellStyle);
				} else if (value instanceof Integer) {
					cell.setCellValue((((Integer) value).doubleValue()));
					cell.setCellStyle(integerCellStyle);
				} else if (value instanceof Date) {
					cell.setCellValue(((Date) value));
					cell.setCellStyle(dateCellStyle);
				} else if (value instanceof Boolean) {
					// Boolean cells get no style and keep the workbook default.
					cell.setCellValue(((Boolean) value).booleanValue());
				} else {
					cell.setCellValue((value == null ? new HSSFRichTextString(
							"") : new HSSFRichTextString(value.toString())));
					cell.setCellStyle(textCellStyle);
				}
				count++;
			}
		}
		// Column widths are fitted after all cells are filled, so the headers and example values
		// are both measured.
		for (int k = 0; k < model.getChamps().size(); k++) {
			sheet.autoSizeColumn(k);
		}

		JFileChooser fc = new JFileChooser();
		fc.addChoosableFileFilter(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.isDirectory()
						|| f.getName().toUpperCase().endsWith(".XLS");
			}

			@Override
			public String getDescription() {
				return "Fichiers XLS";
			}
		});
		if (editorFrame.getCurrentDirectory() != null) {
			fc.setCurrentDirectory(editorFrame.getCurrentDirectory());
		}
		if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			File target = fc.getSelectedFile();
			if (!target.isDirectory()) {
				if (!target.getName().toUpperCase().endsWith(".XLS")) {
					target = new File(target.getAbsolutePath() + ".xls");
				}
			}
			editorFrame.setCurrentDirectory(target);

			FileOutputStream fout = null;
			try {
				fout = new FileOutputStream(target);
				workbook.write(fout);
			} catch (IOException ex) {
				throw new UnexpectedException(ex);
			} finally {
				// The stream is closed whether or not the write succeeded. An IOException is
				// rethrown unchecked.
				IOUtils.closeQuietly(fout);
			}
		}
	}

	/** Export des données d'une annexe vers un tableur Excel */
	protected void exporteVersExcel() {
		// Enregistrement des données éventuellement non enregistrées
		PnlEditAnnexe pnl = getParentPnlEditAnnexe();
		// Unsaved edits in the enclosing PnlEditAnnexe are saved first, so the export matches the
		// server. Answering no cancels the export.
		if (pnl != null && pnl.isEdited()) {
			int choice = JOptionPane
					.showConfirmDialog(
							this,
							"Vous avez des données non enregistrées. Elles seront enregistrées avant de procéder à l'export. Voulez-vous continuez ?",
							"Export de données d'annexe",
							JOptionPane.YES_NO_OPTION);
			if (choice == JOptionPane.NO_OPTION) {
				return;
			}
			pnl.save();
			// Still edited after save means the save did not go through, so the export stops.
			if (pnl.isEdited()) {
				return;
			}
		}

		try {
			// The success dialog appears only when exportXls wrote a file. A cancelled chooser
			// returns false and shows nothing.
			if (exportXls()) {
				JOptionPane.showMessageDialog(this,
						"Export terminé avec succès.",
						"Export de données d'annexe",
						JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Erreur",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Export des données d'une annexe vers un tableur Excel */
	@SuppressWarnings("resource")
	protected boolean exportXls() throws IOException {
		// Writes the current table rows to an XLS file chosen by the user. Returns true only once
		// the workbook has been written, and lets an IOException from the write escape to the
		// caller.
		boolean ret = false;
		HSSFWorkbook workbook = new HSSFWorkbook();
		String sheetName = this.annexe == null ? this.title : this.annexe
				.getCode();
		Sheet sheet = workbook.createSheet(sheetName);
		DataFormat df = workbook.createDataFormat();
		short decimalFormat = df.getFormat("#0.00");
		short integerFormat = df.getFormat("0");
		short dateFormat = df.getFormat("dd/mm/yyyy");

		CellStyle headerCellStyle = workbook.createCellStyle();
		headerCellStyle.setFillForegroundColor(IndexedColors.YELLOW
				.getIndex());
		headerCellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
		headerCellStyle.setDataFormat(HSSFDataFormat
				.getBuiltinFormat("text"));

		CellStyle decimalCellStyle = workbook.createCellStyle();
		decimalCellStyle.setDataFormat(decimalFormat);

		CellStyle integerCellStyle = workbook.createCellStyle();
		integerCellStyle.setDataFormat(integerFormat);

		CellStyle dateCellStyle = workbook.createCellStyle();
		dateCellStyle.setDataFormat(dateFormat);

		CellStyle textCellStyle = workbook.createCellStyle();
		textCellStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("text"));

		// i is the next sheet row. The two header rows take indexes 0 and 1, and each exported
		// record takes the next one.
		int i = 0;
		// entetes xsd
		org.apache.poi.ss.usermodel.Row rowXSD = sheet.createRow(i++);
		int count = 0;
		for (ChampDTO champ : model.getChamps()) {
			Cell cell = rowXSD.createCell(count++);
			cell.setCellValue(champ.getCode().substring(
					champ.getCode().indexOf(".") + 1));
			cell.setCellStyle(headerCellStyle);
		}

		// entetes libelles
		org.apache.poi.ss.usermodel.Row rowHeaders = sheet.createRow(i++);
		count = 0;
		for (ChampDTO champ : model.getChamps()) {
			Cell cell = rowHeaders.createCell(count);
			cell.setCellValue(champ.getLibelle());
			cell.setCellStyle(headerCellStyle);
			count++;
		}

		// enregistrements (hors lignes à supprimer ou supprimées)
		for (Row rowAnx : this.model.getData()) {
			// A row with either of these bits set is left out, so the sheet keeps only the rows
			// that are kept.
			if ((rowAnx.getStatus() & HeaderedTableModel.ROW_STATUS_DELETED) > 0
					|| (rowAnx.getStatus() & HeaderedTableModel.ROW_NEVER_EDITED) > 0) {
				continue;
			}
			org.apache.poi.ss.usermodel.Row row = sheet.createRow(i++);
			count = 0;
			for (ChampDTO champ : model.getChamps()) {
				Cell cell = row.createCell(count);
				Object value = rowAnx.getValue(champ.getCode());
				// The cell type follows the champ's datatype and not the Java class of the value.
				// For a date cell the value must be a Date, and a null value leaves the cell empty
				// but still styled.
				if (champ.getDatatype().equals("date")
						|| champ.getDatatype().equals("gYearMonth")) {
					if (value != null) {
						cell.setCellValue((Date) value);
					}
					cell.setCellStyle(dateCellStyle);
				} else if (champ.getDatatype().equals("boolean")) {
					if (value != null)
						cell.setCellValue(((Boolean) value).booleanValue());
				} else if ("decimal".equals(champ.getDatatype())) {
					if (value != null)
						cell.setCellValue((((BigDecimal) value).doubleValue()));
					cell.setCellStyle(decimalCellStyle);
				} else if ("integer".equals(champ.getDatatype()) || "gYear".equals(champ.getDatatype())) {
					if (value != null) {
						// The value's text is parsed as an integer. Example: a stored "2023"
						// becomes the number 2023.0 with the "0" format.
						cell.setCellValue(Integer.valueOf(value.toString()).doubleValue());
					}
					cell.setCellStyle(integerCellStyle);
				} else {
					cell.setCellValue((value == null ? "" : value.toString()));
					cell.setCellStyle(textCellStyle);
				}
				count++;
			}
		}
		for (int k = 0; k < model.getChamps().size(); k++) {
			sheet.autoSizeColumn(k);
		}

		JFileChooser fc = new JFileChooser();
		fc.addChoosableFileFilter(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.isDirectory()
						|| f.getName().toUpperCase().endsWith(".XLS");
			}

			@Override
			public String getDescription() {
				return "Fichiers XLS";
			}
		});
		if (editorFrame.getCurrentDirectory() != null) {
			fc.setCurrentDirectory(editorFrame.getCurrentDirectory());
		}
		if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			File target = fc.getSelectedFile();
			editorFrame.setCurrentDirectory(target);

			if (!target.isDirectory()) {
				if (!target.getName().toUpperCase().endsWith(".XLS")) {
					target = new File(target.getAbsolutePath() + ".xls");
				}
			}
			FileOutputStream fout = null;
			try {
				fout = new FileOutputStream(target);
				workbook.write(fout);
				// Set only after workbook.write returns, so an exception leaves ret false.
				ret = true;
			} finally {
				IOUtils.closeQuietly(fout);
				// The warning about the two header rows is shown from the finally block, right
				// after the write attempt.
				StringBuilder message = new StringBuilder("");
				message.append("<html>Ne pas supprimer ni modifier les deux premières lignes du fichier.<br/>");
				message.append("Les lignes suivantes peuvent quant à elle être renseignées.</html>");
				JOptionPane.showMessageDialog(this, new JLabel(
						message.toString()), "Attention",
						JOptionPane.WARNING_MESSAGE);
			}
		}
		return ret;
	}

	/**
	 * Affichage des éléments et de leurs listes déroulantes associées.
	 */
	protected void afficheValeursAutorisees(Boolean print)
			throws ServerLogicException, UnauthorizedException,
			ParserConfigurationException {
		// The frame gets the HTML from getValeursAutorisees. For printing, it stays hidden and
		// only asks for printing.
		FrmValeursAutorisees fva = new FrmValeursAutorisees(
				getValeursAutorisees());

		if (print) {
			fva.setVisible(false);
			fva.askForPrinting();
		} else {
			fva.setVisible(true);
		}
	}

	/**
	 * Obtention des éléments et de leurs listes déroulantes associées.
	 * 
	 * @return Description HTML des éléments et de leurs listes déroulantes
	 */
	protected String getValeursAutorisees() throws ServerLogicException,
			UnauthorizedException, ParserConfigurationException {
		// Builds an HTML page with a print stylesheet, a heading of the title with the flux's
		// exercice, norme and natdec, and one table row per champ.
		StringBuilder donnees = new StringBuilder("<html>");

		donnees.append("<style media=\"print\" type=\"text/css\">");
		donnees.append("body {");
		donnees.append("background: white;");
		donnees.append("font: Serif;");
		donnees.append("font-size: 10;");
		donnees.append("}");
		donnees.append("</style>");

		donnees.append("<body>");
		donnees.append("<h3 style=\"text-align:center;\">");
		donnees.append("Description des éléments et listes déroulantes associées pour l'annexe \"");
		donnees.append(this.title);
		donnees.append("\"<br/> Exercice ")
				.append(this.flux.getExercice());
		donnees.append(", ").append(this.flux.getNorme());
		donnees.append(", ").append(this.flux.getNatDec());
		donnees.append("</h3>");
		donnees.append("<table border=\"1\">");
		donnees.append("<tr>");
		donnees.append("<th>Code du champ</th>");
		donnees.append("<th>Intitulé du champ</th>");
		donnees.append("<th>Description</th>");
		donnees.append("<th>Liste déroulante associée</th>");
		donnees.append("</tr>");

		ArrayList<ChampDTO> listeChamps;
		// The champ list is fetched again from the server. The panel title chooses the call:
		// "Informations générales" and "Sommaire" have their own calls, and any other title is
		// treated as an annexe.
		if (this.title.equals("Informations générales")) {
			listeChamps = this.facade.getChampsInfosGene(flux).getChamps();
		} else if (this.title.equals("Sommaire")) {
			listeChamps = this.facade.getChampsSommaire(flux).getChamps();
		} else {
			listeChamps = this.facade.getChampsAnnexe(flux, annexe).getChamps();
		}

		for (ChampDTO c : listeChamps) {
			donnees.append("<tr>");

			donnees.append("<td>");
			// Strips up to the first dot and, for attribute codes, from the last dot. Example:
			// "DATA_SOMMAIRE.SOMMAIRE.CodeAnnexe.@V" gives "SOMMAIRE.CodeAnnexe.@V", which
			// contains "@", so "SOMMAIRE.CodeAnnexe" is shown.
			String code = c.getCode().substring(c.getCode().indexOf(".") + 1);
			if (code.contains("@")) {
				donnees.append(code.substring(0, code.lastIndexOf(".")));
			} else {
				donnees.append(code);
			}
			donnees.append("</td>");
			donnees.append("<td>");
			donnees.append(c.getLibelle());
			donnees.append("</td>");
			donnees.append("<td>");
			donnees.append(c.getDescription());
			donnees.append("</td>");
			donnees.append("<td>");
			// Each allowed value is written through Pair.toString, one per line in the last cell.
			for (Pair p : c.getEnumerationValues()) {
				donnees.append(p.toString()).append("<br/>");
			}
			donnees.append("</td>");

			donnees.append("</tr>");
		}

		donnees.append("</table>");
		donnees.append("</body>");

		donnees.append("</html>");

		return donnees.toString();
	}

	/**
	 * Import de données dans l'annexe.
	 */
	protected void importFile() throws UnauthorizedException {
		// DlgImport is owned by the enclosing window: a JDialog when the panel sits in a dialog,
		// otherwise the ancestor is cast to JFrame. It receives the model, so imported rows go
		// into the same table.
		Object ancestor = SwingUtilities.getWindowAncestor(this);
		DlgImport dlgImport = null;
		if (ancestor instanceof JDialog) {
			dlgImport = new DlgImport((JDialog) ancestor, flux, annexe, model,
					facade, user);
		} else {
			dlgImport = new DlgImport((JFrame) ancestor, flux, annexe, model,
					facade, user);
		}
		dlgImport.setVisible(true);
	}

	/**
	 * Suppression d'une ou de plusieurs ligne(s).
	 */
	protected void deleteRows() {
		int[] rows = table.getSelectedRows();
		// Selected rows are handled from the last to the first, so removing a new row does not
		// shift indexes still to process. Example: with rows 1 and 3 selected, row 3 is handled
		// before row 1.
		for (int i = rows.length - 1; i >= 0; i--) {
			int row = rows[i];
			// Une ligne nouvelle est retirée directement, sinon marquée à supprimer
			if ((model.data.get(row).status & HeaderedTableModel.ROW_STATUS_NEW) > 0) {
				model.data.remove(row);
				model.fireTableRowsDeleted(row, row);
			} else {
				// A stored row stays in the list. The deleted bit is OR-ed onto its existing bits,
				// and only that row is repainted, so save can send the deletion.
				model.data.get(row).status = model.data.get(row).status
						| HeaderedTableModel.ROW_STATUS_DELETED;
				model.fireTableChanged(new TableModelEvent(model, row, row));
			}
		}
	}

	/**
	 * Quotes a value that contains a double quote or the separator, or that starts or ends with a
	 * space. Inner quotes are always doubled. Examples: x;y gives "x;y", and a "b" gives "a
	 * ""b""".
	 */
	protected String csvEscapeString(String s) {
		String strVal = (s == null ? "" : s.toString());
		boolean shouldQuote = strVal.indexOf("\"") >= 0
				|| strVal.indexOf(PnlTable.FIELD_SEPARATOR) >= 0
				|| strVal.startsWith(" ") || strVal.endsWith(" ");
		strVal = strVal.replaceAll("\"", "\"\"");
		if (shouldQuote) {
			strVal = "\"".concat(strVal).concat("\"");
		}
		return strVal;
	}

	/**
	 * These accessors return the panel's own references, so a caller shares the same model,
	 * buttons and collaborators.
	 */
	protected AnnexeTableModel getModel() {
		return model;
	}

	protected PnlButtons getButtonPane() {
		return buttonPane;
	}

	protected ServerFacade getFacade() {
		return facade;
	}

	protected FluxModel getFlux() {
		return flux;
	}

	protected EnrichUser getUser() {
		return user;
	}

	protected EditFlux getEditorFrame() {
		return editorFrame;
	}

	/**
	 * Récupération du parent PnlEditAnnexe du composant
	 * 
	 * @return le parent PnlEditAnnexe ou null si inexistant
	 */
	protected PnlEditAnnexe getParentPnlEditAnnexe() {
		// Walks up the container chain and returns the first PnlEditAnnexe ancestor, or null when
		// the panel is not inside one.
		Container compo = getParent();
		while (compo != null && !(compo instanceof PnlEditAnnexe)) {
			compo = compo.getParent();
		}
		return (PnlEditAnnexe) compo;
	}

	/**
	 * Model de la table représentant des données d'une annexe
	 */
	public static class AnnexeTableModel extends DefaultTableModel implements
			ScrollableHeaderedTable.HeaderedTableModel {

		/**
		 * Rows live in this list of Row objects, not in DefaultTableModel's vectors. Each column
		 * is one champ, by position.
		 */
		private ArrayList<Row> data;
		private List<ChampDTO> champs;

		/**
		 * Constructeur principal
		 * 
		 * @param champs
		 *            liste des champs de l'annexe
		 */
		public AnnexeTableModel(List<ChampDTO> champs) {
			// The champ list is kept by reference, and getChamps returns the same list.
			this.champs = champs;
			data = new ArrayList<Row>();
		}

		/**
		 * Obtention d'une ligne
		 * 
		 * @param rowNum
		 *            index de la ligne
		 * @return la ligne sélectionnée
		 */
		public Row getRow(int rowNum) {
			return data.get(rowNum);
		}

		protected boolean writeToFile(File f) {
			return false;
		}

		@Override
		public int getRowStatus(int row) {
			// Returns the raw status bits of the row at that model index.
			return data.get(row).status;
		}

		@Override
		public int getRowCount() {
			return data.size();
		}

		/**
		 * The inherited add and setDataVector methods do nothing. Rows enter through addRow(Row),
		 * setData, or direct changes to data from the enclosing panel.
		 */
		@Override
		public void addRow(Object[] rowData) {
		}

		@SuppressWarnings("rawtypes")
		@Override
		public void addRow(Vector rowData) {
		}

		/**
		 * Appends without firing an event or linking the row to this model. The caller must
		 * refresh the table and call setModel if needed.
		 */
		public void addRow(Row row) {
			data.add(row);
		}

		@Override
		public void setDataVector(Object[][] dataVector,
				Object[] columnIdentifiers) {
		}

		@SuppressWarnings("rawtypes")
		@Override
		public void setDataVector(Vector dataVector, Vector columnIdentifiers) {
		}

		/**
		 * Replaces the list itself, not a copy, and links every row to this model so later changes
		 * to a row repaint the table.
		 */
		public void setData(ArrayList<Row> data) {
			this.data = data;
			for (Row r : data) {
				r.setModel(this);
			}
			fireTableDataChanged();
		}

		public ArrayList<Row> getData() {
			return data;
		}

		@Override
		public int getColumnCount() {
			return champs.size();
		}

		@Override
		public String getColumnName(int columnIndex) {
			return champs.get(columnIndex).getLibelle();
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// The champ's class decides which default renderer the table uses for the column.
			return champs.get(columnIndex).getClasseChamp();
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// No cell can be edited in the table itself. Values change through setValueAt,
			// Row.setValue or imports.
			return false;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			Row row = data.get(rowIndex);
			// The value is read from the row by the champ's code, so column i maps to champ i.
			String code = champs.get(columnIndex).getCode();
			return row.getValue(code);
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			// Row.setValue already fires a full data-changed event when the value really changes.
			// This method then sets the modified bit and fires a row event anyway, even when the
			// value was the same.
			Row row = data.get(rowIndex);
			String code = champs.get(columnIndex).getCode();
			row.setValue(code, aValue);
			row.status = row.status | HeaderedTableModel.ROW_STATUS_MODIFIED;
			fireTableChanged(new TableModelEvent(this, rowIndex));
		}

		public List<ChampDTO> getChamps() {
			return champs;
		}

		/**
		 * Suppression de toutes les lignes de l'annexe cible
		 */
		public void removeAll() {
			// Rows are only flagged as deleted and stay in the list. Each change of status fires a
			// full refresh through setStatus.
			for (Row row : data) {
				row.setStatus(HeaderedTableModel.ROW_STATUS_DELETED);
			}
		}

	}

	/**
	 * Représentation de données pour une ligne d'une annexe
	 */
	public static class Row implements Cloneable, Comparable<Row> {
		/*
		 * Statut par bits : 1 nouvelle, 2 modifiée, 4 à supprimer, 8
		 * supprimée. Le statut par défaut est la création.
		 */
		private int status = HeaderedTableModel.ROW_STATUS_NEW;
		/**
		 * Values keyed by champ code. Hashtable cannot hold null, so a null value is stored by
		 * removing its key.
		 */
		private Hashtable<String, Object> data = new Hashtable<String, Object>();
		private AnnexeTableModel model;

		@Override
		public String toString() {
			// Keys are listed in Hashtable iteration order, which is unspecified.
			StringBuffer sb = new StringBuffer();
			sb.append("row [");
			for (String key : data.keySet()) {
				sb.append("\n\t(").append(key).append(",").append(data.get(key))
						.append(")");
			}
			sb.append("\n]");
			return sb.toString();
		}

		@Override
		public Row clone() {
			// Copies the entries and the status, but not the model link, so the copy fires no
			// events until setModel is called. The values themselves are shared with the original.
			Row other = new Row();
			for (String key : data.keySet()) {
				other.data.put(key, data.get(key));
			}
			other.status = this.status;
			return other;
		}

		/**
		 * Comparaison du contenu de deux lignes.
		 */
		public boolean deepEquals(Row other) {
			// True only when both rows have the same number of entries and every key of this row
			// maps to an equal value in the other. With no nulls stored, a key missing from the
			// other row gives null and the result is false.
			boolean ret = other != null;
			if (ret) {
				ret = data.size() == other.data.size();
				if (ret) {
					for (Iterator<String> keyIterator = data.keySet().iterator(); keyIterator
							.hasNext();) {
						String key = keyIterator.next();
						Object value = data.get(key);
						Object oVal = other.data.get(key);
						if (value != null || oVal != null) {
							if (value == null || oVal == null) {
								ret = false;
							} else {
								ret = value.equals(oVal);
							}
						}
						if (!ret) {
							break;
						}
					}
				}
			}
			return ret;
		}

		public void setModel(AnnexeTableModel model) {
			this.model = model;
		}

		public AnnexeTableModel getModel() {
			return model;
		}

		/**
		 * There are four cases. Both null does nothing. A null new value removes the key.
		 * Otherwise value is non-null and equals decides the change. The table refreshes only when
		 * something changed and a model is attached.
		 */
		public void setValue(String code, Object value) {
			boolean changed = false;
			Object oVal = data.get(code);
			if (oVal != null || value != null) {
				if (oVal != null && value == null) {
					data.remove(code);
					changed = true;
				} else {
					changed = !value.equals(oVal);
					if (changed) {
						data.put(code, value);
					}
				}
			}
			if (model != null && changed) {
				model.fireTableDataChanged();
			}
		}

		public Object getValue(String code) {
			return data.get(code);
		}

		public int getStatus() {
			return status;
		}

		/**
		 * Fires a full refresh only when the status actually changes and a model is attached.
		 */
		public void setStatus(int status) {
			boolean statusChanged = this.status != status;
			this.status = status;
			if (model != null && statusChanged) {
				model.fireTableDataChanged();
			}
		}

		/**
		 * Comparaison de plusieurs lignes d'annexe
		 * 
		 * @param o
		 *            la ligne disponible en paramètre
		 * @return le résultat de la comparaison
		 */
		@Override
		public int compareTo(Row o) {
			// Orders rows by the string under the summary code key. Both rows must hold a String
			// there.
			return ((String) this.data.get("DATA_SOMMAIRE.SOMMAIRE.CodeAnnexe.@V"))
					.compareTo((String) o.data
							.get("DATA_SOMMAIRE.SOMMAIRE.CodeAnnexe.@V"));
		}
	}

	private class DecimalRenderer extends DefaultTableCellRenderer {

		/**
		 * Example: 1234567.891 is shown as "1 234 567,89", with a space between groups and a comma
		 * before the decimals. The value is formatted as a double.
		 */
		DecimalFormat fmt = new DecimalFormat("#,##0.00");

		public DecimalRenderer() {
			DecimalFormatSymbols dfs = fmt.getDecimalFormatSymbols();
			dfs.setDecimalSeparator(',');
			dfs.setGroupingSeparator(' ');
			fmt.setDecimalFormatSymbols(dfs);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			// A null value is shown as empty text. The value must otherwise be a BigDecimal, which
			// is the declared class of the column.
			BigDecimal bdValue = (BigDecimal) value;
			String sValue = bdValue == null ? "" : fmt.format(bdValue
					.doubleValue());
			JLabel lbl = (JLabel) super.getTableCellRendererComponent(table,
					value, isSelected, hasFocus, row, column);
			lbl.setHorizontalAlignment(SwingConstants.RIGHT);
			lbl.setText(sValue);
			return lbl;
		}
	}

	private class DatetimeRenderer extends DefaultTableCellRenderer {

		/**
		 * Day, month, year, hours and minutes. A value that is not a Date keeps the text set by
		 * the default renderer.
		 */
		String sdfStr = "dd/MM/yyyy HH:mm";
		SimpleDateFormat sdf = new SimpleDateFormat(sdfStr);

		public DatetimeRenderer() {
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);
			if (value != null && value instanceof Date) {
				setText(sdf.format((Date) value));
			}
			return this;
		}
	}

	private class LinkRenderer extends DefaultTableCellRenderer {
		public LinkRenderer() {
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {

			// A new hyperlink component is built on every paint. An empty or null value gives a
			// blank link.
			JXHyperlink hl = new JXHyperlink();

			if (value != null && !"".equals(value)) {
				// The cell value is treated as a String. A value containing "xhtml" is tested
				// first, so it gets the HTML icon even when it also ends with "pdf".
				String strValue = (String) value;

				if (strValue.contains("xhtml")) {
					hl = createLinkHtml();
				} else if (strValue.endsWith("pdf")) {
					hl = createLinkPdf();

				} else {
					hl.setText(strValue);
				}
			}
			return hl;
		}

		private JXHyperlink createLinkHtml() {
			JXHyperlink hl = new JXHyperlink();
			hl.setHorizontalAlignment(SwingConstants.CENTER);
			// The icon is loaded from the classpath on every call. The icon replaces the value's
			// text, so the cell shows only the icon and a tooltip.
			hl.setIcon(new ImageIcon(getClass().getResource(
					"/org/dalrolio/enrich/client/common/html_mini.png")));
			hl.setToolTipText("Visualiser le flux");
			hl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			return hl;
		}

		private JXHyperlink createLinkPdf() {
			JXHyperlink hl = new JXHyperlink();
			hl.setIcon(new ImageIcon(getClass().getResource(
					"/org/dalrolio/enrich/client/common/pdf_mini.png")));
			hl.setToolTipText("Visualiser le flux");
			hl.setHorizontalAlignment(SwingConstants.CENTER);
			return hl;
		}

	}

	/**
	 * Created in initComponents and laid out full width at the bottom. It is null before
	 * initPanel.
	 */
	public JPanel getBottomPanel() {
		return bottomPanel;
	}
}
