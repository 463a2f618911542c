/*
 * Shows the user's fluxes in a single-selection, sortable table filled from the server facade, and
 * turns each button into a facade call. The constructor builds the widgets before the first load,
 * because loadRepository packs the table that initComponents creates. Creating from a file,
 * duplicating and deleting always read the list again, even after an error. The two dialog actions
 * read it again only when the dialog was validated, and opening reads it again when the editor
 * window closes. Actions on a flux map the selected view row to its model row, so sorting never
 * changes which flux is acted on.
 */
package org.dalrolio.enrich.client.L500;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.io.FileUtils;
import org.jdesktop.swingx.JXTable;
import org.dalrolio.enrich.auth.EnrichUser;
import org.dalrolio.enrich.auth.UnauthorizedException;
import org.dalrolio.enrich.client.FrmEnrichissement;
import org.dalrolio.enrich.client.S510.FrmEditFlux;
import org.dalrolio.enrich.client.common.ClientUtils;
import org.dalrolio.enrich.client.common.renderer.VisuCellRenderer;
import org.dalrolio.enrich.client.facade.ServerFacade;
import org.dalrolio.enrich.errors.TotemException;
import org.dalrolio.enrich.errors.UnexpectedException;
import org.dalrolio.enrich.server.ServerError;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Liste des flux du répertoire de travail, et accès à leur création, modification, ouverture,
 * duplication, suppression, à la sauvegarde et aux paramètres.
 */
public class PnlListFlux extends JPanel {

	private static final Logger logger = LoggerFactory.getLogger(PnlListFlux.class);
	/**
	 * Used only by getValueAt to add the sealing date to the Statut column as day/month/four-digit
	 * year.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * Index of the seventh entry of COLUMNS. initComponents uses it for the renderer and
	 * getColumnClass uses it for the Integer class, so it must keep matching that position.
	 */
	private static final int COLUMN_VISUALISATION = 6;

	private FrmEnrichissement frame;
	private ServerFacade facade;
	private EnrichUser user;
	/**
	 * Created with the field, so it already exists when initComponents hands it to the JXTable.
	 * The table keeps this model and only receives new lists through setFlux.
	 */
	private FluxTableModel model = new FluxTableModel();
	/**
	 * Null until a file chooser is approved. After that it holds the file last selected there,
	 * which becomes the start location of the next chooser of either kind.
	 */
	private File currentDirectory = null;

	/**
	 * The first load's UnauthorizedException is thrown to the caller rather than shown, unlike
	 * updateRepository, so the caller decides what a user without access gets.
	 */
	public PnlListFlux(FrmEnrichissement frame, ServerFacade facade, EnrichUser user) throws UnauthorizedException {
		this.frame = frame;
		this.facade = facade;
		this.user = user;
		// Must run first, because loadRepository calls packAll on tblFlux, which is still null
		// before this.
		initComponents();
		loadRepository();
	}

	/**
	 * Reads the list of fluxes from the server again. The selection is lost.
	 */
	public void updateRepository() {
		try {
			loadRepository();
		} catch (UnauthorizedException ex) {
			// getRepository fails before setFlux is reached, so an unauthorized user gets a
			// message and the table keeps its previous rows.
			ClientUtils.displayExpectedException(ex, frame);
		}
	}

	/**
	 * The columns are then fitted to their content.
	 */
	private void loadRepository() throws UnauthorizedException {
		// setFlux copies the list and fires a full data change, and that is what drops the
		// selection.
		model.setFlux(facade.getRepository(user).getFlux());
		tblFlux.packAll();
	}

	private void initComponents() {
		lblTitle = new JLabel();
		jScrollPane1 = new JScrollPane();
		// The model field is already set here, because field initialisers run before the
		// constructor body.
		tblFlux = new JXTable(model);
		pbNew = new JButton();
		pbNewFromFile = new JButton();
		pbModify = new JButton();
		pbOpen = new JButton();
		pbDuplicate = new JButton();
		pbDelete = new JButton();
		pbBackup = new JButton();
		pbParameters = new JButton();

		lblTitle.setFont(new java.awt.Font("DejaVu Sans", java.awt.Font.BOLD, 13)); // NOI18N
		lblTitle.setText("Liste des documents budgétaires");

		// Matches getSelectedFlux, which reads a single row.
		tblFlux.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tblFlux.setColumnControlVisible(true);
		// At this point view and model columns still match, so view index 6 is the Visualisation
		// column even though the column control lets the user hide columns later.
		tblFlux.getColumnExt(COLUMN_VISUALISATION).setCellRenderer(new VisuCellRenderer());
		tblFlux.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				// The first click of the pair has already selected the row, so the open acts on
				// the clicked flux. The null event is never read by pbOpenActionPerformed.
				if (evt.getClickCount() == 2) {
					pbOpenActionPerformed(null);
				}
			}
		});
		jScrollPane1.setViewportView(tblFlux);

		pbNew.setText("Créer un document budgétaire…");
		pbNew.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				pbNewActionPerformed(evt);
			}
		});

		pbNewFromFile.setText("Créer à partir d'un fichier XML…");
		pbNewFromFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				pbNewFromFileActionPerformed(evt);
			}
		});

		pbModify.setText("Modifier l'entête…");
		pbModify.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				pbModifyActionPerformed(evt);
			}
		});

		pbOpen.setText("Ouvrir");
		pbOpen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				pbOpenActionPerformed(evt);
			}
		});

		pbDuplicate.setText("Dupliquer");
		pbDuplicate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				pbDuplicateActionPerformed(evt);
			}
		});

		pbDelete.setText("Supprimer");
		pbDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				pbDeleteActionPerformed(evt);
			}
		});

		pbBackup.setText("Sauvegarder…");
		pbBackup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				pbBackupActionPerformed(evt);
			}
		});

		pbParameters.setText("Paramètres…");
		pbParameters.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				pbParametersActionPerformed(evt);
			}
		});

		// The table takes all spare width and height, and the buttons stay in one column on its
		// right.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(lblTitle)
					.addGroup(layout.createSequentialGroup()
						.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 800, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(pbNew)
							.addComponent(pbNewFromFile)
							.addComponent(pbModify)
							.addComponent(pbOpen)
							.addComponent(pbDuplicate)
							.addComponent(pbDelete)
							.addComponent(pbBackup)
							.addComponent(pbParameters))))
				.addContainerGap())
		);
		// Gives all eight buttons the width of the widest one.
		layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {pbNew, pbNewFromFile, pbModify, pbOpen, pbDuplicate, pbDelete, pbBackup, pbParameters});
		// The UNRELATED gaps split the buttons into three groups: the two creation buttons, the
		// four actions on the selected flux, and backup with parameters.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(lblTitle)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
					.addGroup(layout.createSequentialGroup()
						.addComponent(pbNew)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(pbNewFromFile)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(pbModify)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(pbOpen)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(pbDuplicate)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(pbDelete)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(pbBackup)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(pbParameters)))
				.addContainerGap())
		);
	}

	private FluxModel getSelectedFlux() {
		int row = tblFlux.getSelectedRow();
		// getSelectedRow gives -1 when nothing is selected, hence null. The conversion matters
		// once the table is sorted: if sorting moves model row 3 to the top, view row 0 must be
		// turned back into 3 before indexing model.flux.
		return row < 0 ? null : model.flux.get(tblFlux.convertRowIndexToModel(row));
	}

	/**
	 * The list is read again only after a validated Save.
	 */
	private void showDlgNewFlux(DlgNewFlux dlg) {
		dlg.setLocationRelativeTo(frame);
		dlg.setVisible(true);
		// Any other choice, such as cancelling, leaves the table untouched, selection included.
		if (dlg.getUserChoice() == DlgNewFlux.INPUT_VALID) {
			updateRepository();
		}
	}

	void pbNewActionPerformed(ActionEvent evt) {
		// This three-argument dialog gets no flux, unlike the four-argument one in
		// pbModifyActionPerformed, which receives the selected flux.
		showDlgNewFlux(new DlgNewFlux(frame, facade, user));
	}

	void pbModifyActionPerformed(ActionEvent evt) {
		FluxModel fm = getSelectedFlux();
		// With no selection nothing happens and no message is shown.
		if (fm != null) {
			showDlgNewFlux(new DlgNewFlux(frame, facade, fm, user));
		}
	}

	void pbNewFromFileActionPerformed(ActionEvent evt) {
		JFileChooser jfc = new JFileChooser();
		jfc.setFileFilter(new FileNameExtensionFilter("Fichiers XML", "xml"));
		if (currentDirectory != null) {
			jfc.setCurrentDirectory(currentDirectory);
		}
		if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			// Stored before the import runs, so the location is kept even if the import fails.
			currentDirectory = jfc.getSelectedFile();
			createFluxFromFile(jfc.getSelectedFile());
		}
	}

	/**
	 * Creates a flux from a budget-document XML file, shows the errors and reads the list again.
	 */
	void createFluxFromFile(File file) {
		try {
			displayErrors(facade.createFluxFromFile(file, user));
		} catch (IOException ioEx) {
			// In BasicServerFacade this exception comes from reading the file, before the server
			// is called. It is logged with its stack trace, and the user sees only a short
			// message.
			logger.error("Impossible de lire le fichier", ioEx);
			JOptionPane.showMessageDialog(this, "Impossible de lire le fichier", "Erreur", JOptionPane.ERROR_MESSAGE);
		} catch (UnauthorizedException ex) {
			ClientUtils.displayExpectedException(ex, this);
		}
		// Runs whatever the outcome, including after an I/O or authorisation error.
		updateRepository();
	}

	/**
	 * A null ServerError counts as success (deleteFlux returns null when the flux is removed).
	 */
	private void displayErrors(ServerError err) {
		// An error object with no entries also counts as success, so no empty dialog is shown.
		if (err != null && !err.isEmpty()) {
			ClientUtils.displayErrors(err, this);
		}
	}

	/**
	 * The editor is built for the selected flux. The list is read again when it is closed, so
	 * the statuses changed in it show here.
	 */
	void pbOpenActionPerformed(ActionEvent evt) {
		FluxModel fm = getSelectedFlux();
		if (fm == null) {
			// Same silent return as the other per-flux actions.
			return;
		}
		try {
			FrmEditFlux frm = new FrmEditFlux(fm, facade, user, frame);
			// windowClosed fires once the editor is disposed. A window that is only hidden does
			// not trigger the reread.
			frm.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					updateRepository();
				}
			});
			frm.setVisible(true);
		} catch (TotemException ex) {
			// The editor failed while being built, so no window opens and the list is not read
			// again.
			ClientUtils.displayExpectedException(ex, this);
		}
	}

	void pbDuplicateActionPerformed(ActionEvent evt) {
		FluxModel fm = getSelectedFlux();
		// With no selection no dialog appears. Choosing No or closing the dialog does nothing,
		// because only YES_OPTION proceeds.
		if (fm != null && JOptionPane.showConfirmDialog(this, "Voulez-vous dupliquer le flux " + fm.getShortLibelle() + " ?",
				"Confirmation", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			duplicateFlux(fm);
		}
	}

	/**
	 * Duplicates the flux, shows the errors and reads the list again. The server duplicates only
	 * a sealed flux.
	 */
	void duplicateFlux(FluxModel fm) {
		try {
			displayErrors(facade.duplicateFlux(fm, user));
		} catch (UnauthorizedException ex) {
			ClientUtils.displayExpectedException(ex, this);
		}
		// Reading the list even after an error keeps the table matching the server.
		updateRepository();
	}

	void pbDeleteActionPerformed(ActionEvent evt) {
		FluxModel fm = getSelectedFlux();
		if (fm != null && JOptionPane.showConfirmDialog(this, "Voulez-vous supprimer définitivement le flux " + fm.getShortLibelle() + " ?",
				"Confirmation", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			deleteFlux(fm);
		}
	}

	/**
	 * Deletes the flux, shows the errors and reads the list again. The server refuses a flux whose
	 * statut is 1 or 2.
	 */
	void deleteFlux(FluxModel fm) {
		try {
			displayErrors(facade.deleteFlux(fm, user));
		} catch (UnauthorizedException ex) {
			ClientUtils.displayExpectedException(ex, this);
		}
		// Reading the list even after a refusal keeps the table matching the server.
		updateRepository();
	}

	/**
	 * Writes the zip of the whole work folder to a file the user picks. ".zip" is appended when
	 * the name lacks it.
	 */
	void pbBackupActionPerformed(ActionEvent evt) {
		JFileChooser jfc = new JFileChooser();
		jfc.setFileFilter(new FileNameExtensionFilter("Archives ZIP", "zip"));
		if (currentDirectory != null) {
			jfc.setCurrentDirectory(currentDirectory);
		}
		if (jfc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			File target = jfc.getSelectedFile();
			// Remembered before ".zip" is added, so it holds the name as the user typed it.
			currentDirectory = target;
			// The check ignores case: "save.ZIP" stays as it is, while "save" becomes "save.zip".
			if (!target.getName().toUpperCase().endsWith(".ZIP")) {
				target = new File(target.getAbsolutePath() + ".zip");
			}
			try {
				// The whole archive is fetched as one byte array and then written. FileUtils
				// creates any missing parent folders.
				FileUtils.writeByteArrayToFile(target, facade.getSauvegarde(user));
			} catch (IOException ioEx) {
				// A write failure is rethrown unchecked instead of being shown in a dialog, unlike
				// the read failure of the XML import.
				throw new UnexpectedException(ioEx);
			} catch (UnauthorizedException ex) {
				ClientUtils.displayExpectedException(ex, this);
			}
		}
	}

	/**
	 * DlgParameters itself tells the user to restart after a save.
	 */
	void pbParametersActionPerformed(ActionEvent evt) {
		new DlgParameters(frame).showDialog();
	}

	/**
	 * One row per flux. The last column is the visualisation status, 0 to 4, drawn by
	 * VisuCellRenderer.
	 */
	private static class FluxTableModel extends AbstractTableModel {
		/**
		 * The order must match the switch in getValueAt: index 6, COLUMN_VISUALISATION, is handled
		 * by its default branch.
		 */
		private static final String[] COLUMNS = {"Exercice", "Norme", "Collectivité", "Budget", "Décision", "Statut", "Visualisation"};
		/**
		 * Starts empty, so the table can be built and counted before the first load.
		 */
		private List<FluxModel> flux = new ArrayList<FluxModel>();

		/**
		 * The server's live list is copied, so later changes to it show only after the next call.
		 */
		void setFlux(List<FluxModel> flux) {
			// A null list makes this constructor throw before the table is touched.
			this.flux = new ArrayList<FluxModel>(flux);
			fireTableDataChanged();
		}

		public int getRowCount() {
			return flux.size();
		}

		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		@Override
		public Class<?> getColumnClass(int column) {
			// The exercice stays an Object, so it is not drawn with a grouping separator.
			return column == COLUMN_VISUALISATION ? Integer.class : Object.class;
		}

		public Object getValueAt(int row, int column) {
			FluxModel fm = flux.get(row);
			switch (column) {
				case 0 : return fm.getExercice();
				case 1 : return fm.getNorme();
				case 2 : return fm.getLibelleCollectivite();
				case 3 : return fm.getLibelleBudget();
				// Only a DM decision shows its number, so natDec "DM" with numDM 2 gives "DM 2".
				// Any other natDec, null included, is returned alone.
				case 4 : return "DM".equals(fm.getNatDec()) ? fm.getNatDec() + " " + fm.getNumDM() : fm.getNatDec();
				case 5 :
					switch (fm.getStatut()) {
						case FluxModel.STATUS_EN_COURS : return "En cours";
						case FluxModel.STATUS_EN_VOTE : return "En validation";
						// Every statut other than the two named ones reads as sealed. Without a
						// sealing date the date part is left out.
						default : return fm.getDateScellement() == null ? "Scellé" : "Scellé le " + sdf.format(fm.getDateScellement());
					}
				// Covers column 6, the last one COLUMNS defines.
				default : return fm.getStatutVisualisation();
			}
		}
	}

	private JLabel lblTitle;
	private JScrollPane jScrollPane1;
	private JXTable tblFlux;
	private JButton pbNew;
	private JButton pbNewFromFile;
	private JButton pbModify;
	private JButton pbOpen;
	private JButton pbDuplicate;
	private JButton pbDelete;
	private JButton pbBackup;
	private JButton pbParameters;
}
