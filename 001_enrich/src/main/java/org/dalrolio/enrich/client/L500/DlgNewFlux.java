/*
 * Runs a modal form that creates a new budget document flux model or edits an existing one, then
 * saves it through the server facade. The creation constructor builds the widgets and wires the
 * listeners. The editing constructor reuses it, stores the model and copies its values into the
 * widgets through displayFlux. Committing a value in the Exercice field rebuilds the Norme list
 * from the facade for that year. Save runs validateInput, copies every field into the model and
 * calls saveFlux; the caller then reads getUserChoice and getFluxModel, and fm being null or set
 * decides between creation and editing throughout.
 */
package org.dalrolio.enrich.client.L500;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import org.dalrolio.enrich.Constants;
import org.dalrolio.enrich.auth.EnrichUser;
import org.dalrolio.enrich.auth.UnauthorizedException;
import org.dalrolio.enrich.client.common.ClientUtils;
import org.dalrolio.enrich.client.facade.ServerFacade;
import org.dalrolio.enrich.server.ServerError;
import org.dalrolio.enrich.server.common.Pair;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fenêtre de création/modification d'un flux.
 */
public class DlgNewFlux extends javax.swing.JDialog {

	private static final Logger logger = LoggerFactory.getLogger(DlgNewFlux.class);
	public static final int INPUT_CANCELLED = -1;
	public static final int INPUT_VALID = 1;
	/**
	 * Placeholder kept as the first Norme entry. While it is selected, validateInput reports the
	 * norme as missing; every other entry is a Pair.
	 */
	public static final String SELECT_NORM_MSG = "Sélectionner une norme";
	/**
	 * Red used for the labels of invalid fields, the same RGB as the asterisks that mark required
	 * fields.
	 */
	private static final Color WARN_COLOR = new Color(237, 22, 22);
	/**
	 * Created by createRootPane, which the JDialog constructor calls during super(...) before this
	 * class's constructor body runs; initComponents then attaches it to the Annuler button. The
	 * field has no initializer, so the value set during super(...) is not overwritten afterwards.
	 */
	private Action cancelAction;
	private ServerFacade facade;
	/**
	 * Result read by getUserChoice: INPUT_VALID once Save has passed validation and the server
	 * reported no error, 0 after a failed save, and left at its default 0 when the dialog is only
	 * cancelled.
	 */
	private int ret;
	/**
	 * Model being edited. It is null while creating until Save builds a new one, and in editing
	 * mode Save replaces it with its clone.
	 */
	private FluxModel fm;
	/**
	 * Plan de compte value read from the model by displayFlux and written back by modifyPlanCompte
	 * when the keep box is visible and ticked.
	 */
	private String planCompteConserve;
	private EnrichUser user;
	/**
	 * Read by initComponents through setTitle, so it must be assigned before initComponents runs.
	 */
	private String title;

	private JComboBox cbxNatDec;
	private JComboBox cbxNatVote;
	private JComboBox cbxNorme;
	private JCheckBox conserverPlanCompte;
	private JTextField dfCodeBudg;
	private JTextField dfCodeColl;
	private JFormattedTextField dfExercice;
	private JTextField dfIdPoste;
	private JTextField dfLibBudg;
	private JTextField dfLibColl;
	private JTextField dfLibPoste;
	private JFormattedTextField dfNumDec;
	private JCheckBox forcerPlanCompte;
	private JLabel jLabel10;
	private JLabel jLabel11;
	private JLabel jLabel12;
	private JLabel jLabel13;
	private JLabel jLabel15;
	private JLabel jLabel16;
	private JLabel jLabel3;
	private JLabel jLabel4;
	private JLabel jLabel7;
	private JLabel jLabel9;
	private JScrollPane jScrollPane1;
	private JSeparator jSeparator1;
	private JLabel lblBudg;
	private JLabel lblColl;
	private JLabel lblComment;
	private JLabel lblExercice;
	private JLabel lblLibBudg;
	private JLabel lblLibColl;
	private JLabel lblLibPoste;
	private JLabel lblNatDec;
	private JLabel lblNatVote;
	private JLabel lblNorme;
	private JLabel lblNumDec;
	private JLabel lblPoste;
	private JTextArea mlCommentaire;
	private JButton pbCancel;
	private JButton pbOk;
	private JCheckBox presentationSimplifiee;


	//Constructeur utilisé à la création d'un flux.
	public DlgNewFlux(java.awt.Frame parent, ServerFacade facade,
			EnrichUser user) {
		// Modal: showing the dialog blocks the caller until the dialog is hidden or disposed.
		super(parent, true);
		this.facade = facade;
		this.user = user;
		// Assigned before initComponents because that method uses it as the window title.
		this.title = "Création d'un nouveau document budgétaire sans flux";

		initComponents();
		// The keep box is for editing only and displayFlux decides whether to show it, so creation
		// starts with it hidden and unticked, leaving only the force box.
		conserverPlanCompte.setVisible(false);
		conserverPlanCompte.setSelected(false);

		// Binding JForm
		dfExercice.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Fires whenever the committed value changes, whether from typing or from setValue
				// in displayFlux. The list is rebuilt from scratch with the placeholder first, so
				// any earlier norme choice is dropped. With a committed value of 41 the text is
				// "41", annee becomes 41, and each Pair returned by getNormes(41, user) is
				// appended after the placeholder.
				if ("value".equals(evt.getPropertyName())) {
					Object o = evt.getNewValue();
					if(o == null) {
						cbxNorme.removeAllItems();
						cbxNorme.addItem(SELECT_NORM_MSG);						
					} else {
						String exercice = o.toString();
						cbxNorme.removeAllItems();
						cbxNorme.addItem(SELECT_NORM_MSG);
						if (exercice.length() > 0) {
							int annee = 0;
							try {
								annee = Integer.valueOf(exercice);
								for (Pair norme : facade.getNormes(annee, user)) {
									cbxNorme.addItem(norme);
								}
							} catch (UnauthorizedException uEx) {
								JOptionPane.showMessageDialog(DlgNewFlux.this, uEx.getMessage());
							}
						}
					}
				}
			}
		});
		// The field starts with no value, so the listener has not run yet; this gives the empty
		// list its placeholder.
		cbxNorme.addItem(SELECT_NORM_MSG);
		//Nature de décision
		cbxNatDec.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				// A selection change also sends a DESELECTED event for the old item, and only the
				// SELECTED one acts. The decision number applies to DM only, so choosing any other
				// nature clears the number and disables the field and its label.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					if ("DM".equals(cbxNatDec.getSelectedItem())) {
						dfNumDec.setEnabled(true);
						lblNumDec.setEnabled(true);
					} else {
						dfNumDec.setText(null);
						dfNumDec.setEnabled(false);
						lblNumDec.setEnabled(false);
					}
				}
			}
		});
		// Each vote nature is a Pair whose key is what the model stores. The first item added
		// becomes the selection, so Nature is the default.
		cbxNatVote.addItem(new Pair(Constants.VOTE_NATURE, "Nature"));
		cbxNatVote.addItem(new Pair(Constants.VOTE_FONCTION, "Fonction"));
		cbxNatVote.addItem(new Pair(Constants.VOTE_NAT_REF_FONC, "Nature avec références fonctionnelles"));
	}

	//Constructeur utilisé pour la modification du flux
	public DlgNewFlux(java.awt.Frame parent, ServerFacade facade, FluxModel fm,
			EnrichUser user) {
		// Delegating first builds the widgets and installs the listeners that displayFlux depends
		// on.
		this(parent, facade, user);
		this.fm = fm;
		// Replaces the creation title that initComponents set.
		this.setTitle("Modification du flux document budgétaire");

		displayFlux();
		// For a sealed flux Save is disabled, so this dialog never reaches saveFlux for it; only
		// Annuler, Escape or the close button remain.
		if (fm.getStatut() == FluxModel.STATUS_SCELLE) {
			pbOk.setEnabled(false);
		}
	}

	//Affiche les données du flux pour permettre sa modification.
	protected void displayFlux() {
		// Exercice is set first because its value listener fills the Norme list, which the loop
		// below searches. Each absent value leaves its widget at the creation default.
		if (fm.getExercice() != null) {
			dfExercice.setValue(fm.getExercice());
		}
		if (fm.getNorme() != null) {
			String norme = fm.getNorme();
			// Items are matched on their Pair key, and the instanceof test skips the placeholder.
			// If no key matches, the placeholder stays selected.
			for (int i = 0 ; i < cbxNorme.getItemCount(); i++) {
				Object o = cbxNorme.getItemAt(i);
				if (o instanceof Pair) {
					Pair p = (Pair)o;
					if (p.key.equals(norme)) {
						cbxNorme.setSelectedIndex(i);
						break;
					}
				}
			}
		}
		if (fm.getCodePoste() != null) {
			dfIdPoste.setText(fm.getCodePoste());
		}
		if (fm.getCodeCollectivite() != null) {
			dfCodeColl.setText(fm.getCodeCollectivite());
		}
		if (fm.getCodeBudget() != null) {
			dfCodeBudg.setText(fm.getCodeBudget());
		}
		if (fm.getLibellePoste() != null) {
			dfLibPoste.setText(fm.getLibellePoste());
		}
		if (fm.getLibelleCollectivite() != null) {
			dfLibColl.setText(fm.getLibelleCollectivite());
		}
		if (fm.getLibelleBudget() != null) {
			dfLibBudg.setText(fm.getLibelleBudget());
		}
		// Setting the nature fires the item listener, which enables the number for DM and clears
		// it otherwise. The number must therefore be written after this line, or a change to a
		// non-DM nature would wipe it.
		cbxNatDec.setSelectedItem(fm.getNatDec());
		if (fm.getNumDM() != null) {
			dfNumDec.setValue(fm.getNumDM());
		}
		if (fm.getCommentaire() != null) {
			mlCommentaire.setText(fm.getCommentaire());
		}
		// Every item is a Pair added in the constructor. With no matching key, the first item,
		// Nature, stays selected.
		for(int i = 0; i < cbxNatVote.getItemCount(); i++) {
			Pair p = (Pair) cbxNatVote.getItemAt(i);
			if(p.key.equals(fm.getNatVote())) {
				cbxNatVote.setSelectedIndex(i);
				break;
			}
		}
		// The stored value must split on underscore into at least two parts, the second numeric.
		// For "_40" with exercice 41 the parts are "" and "40"; 40 differs from 41, so the keep
		// box is shown. With exercice 40 the values match and the force box is shown instead, as
		// it is for a null, empty or underscore-free value.
		boolean showConservePlanCompte =
				fm.getConserverPlanCompte() != null
				&& !"".equals(fm.getConserverPlanCompte())
				&& fm.getConserverPlanCompte().split("_").length > 1;
		planCompteConserve = fm.getConserverPlanCompte();
		if (showConservePlanCompte) {
			Integer millesimeVersion = Integer.valueOf(fm.getConserverPlanCompte().split("_")[1]);
			// Unboxing here needs a non-null exercice on the model whenever the stored value has a
			// second part.
			showConservePlanCompte &= millesimeVersion.intValue() != fm.getExercice().intValue();
		}
		// Exactly one of the two boxes ends up visible: either keep, ticked by default, or force,
		// unticked.
		conserverPlanCompte.setSelected(true);
		conserverPlanCompte.setVisible(showConservePlanCompte);
		forcerPlanCompte.setSelected(false);
		forcerPlanCompte.setVisible(!showConservePlanCompte);
		
		// Accepts both "true" and "1"; Save writes back either "true" or null.
		boolean usePresentationSimplifie = "true".equals(fm.getPresentationSimplifie()) || "1".equals(fm.getPresentationSimplifie()); 
		presentationSimplifiee.setSelected(usePresentationSimplifie);
		// mettre le flux figé en modification de millésime
		dfExercice.setEnabled(false);
		// With Exercice locked just above, the Norme list is never rebuilt in editing mode, so the
		// choice found earlier stays in place; Norme is locked as well.
		cbxNorme.setEnabled(false);
	}

	//Le L&F utilise la touche ESC pour Annuler.
	@Override
	protected JRootPane createRootPane() {
		// JDialog's constructor calls this factory, which is why cancelAction already exists when
		// initComponents hands it to pbCancel.
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		JRootPane rp = new JRootPane();
		cancelAction = new AbstractAction("Annuler") {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Only hides the dialog. ret and fm are left as they are, and the modal caller
				// resumes.
				setVisible(false);
			}
		};
		// WHEN_IN_FOCUSED_WINDOW makes Escape work from whichever component has focus.
		rp.registerKeyboardAction(cancelAction, "CANCEL", ks,
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		return rp;
	}

	/**
	 * WARNING: Do NOT modify this code. The content of this method is
	 * always regenerated by the Form Editor.
	 */
	@SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
	private void initComponents() {

		// Every widget is created before any is configured because the layout code below refers to
		// all of them.
		pbCancel = new JButton();
		pbOk = new JButton();
		lblExercice = new JLabel();
		dfExercice = new JFormattedTextField();
		lblNorme = new JLabel();
		cbxNorme = new JComboBox();
		jLabel3 = new JLabel();
		jLabel4 = new JLabel();
		lblPoste = new JLabel();
		lblColl = new JLabel();
		jLabel7 = new JLabel();
		lblBudg = new JLabel();
		jLabel9 = new JLabel();
		jLabel10 = new JLabel();
		jLabel11 = new JLabel();
		lblLibColl = new JLabel();
		dfLibColl = new JTextField();
		jLabel13 = new JLabel();
		lblLibBudg = new JLabel();
		dfLibBudg = new JTextField();
		jLabel15 = new JLabel();
		lblNatDec = new JLabel();
		cbxNatDec = new JComboBox();
		lblNumDec = new JLabel();
		dfNumDec = new JFormattedTextField();
		lblComment = new JLabel();
		jScrollPane1 = new JScrollPane();
		mlCommentaire = new JTextArea();
		dfIdPoste = new JTextField();
		dfCodeColl = new JTextField();
		dfCodeBudg = new JTextField();
		jSeparator1 = new JSeparator();
		cbxNatVote = new JComboBox();
		jLabel16 = new JLabel();
		lblNatVote = new JLabel();
		jLabel12 = new JLabel();
		lblLibPoste = new JLabel();
		dfLibPoste = new JTextField();
		conserverPlanCompte = new JCheckBox();
		forcerPlanCompte = new JCheckBox();
		presentationSimplifiee = new JCheckBox();

		// The window close button disposes the dialog, while Annuler and Escape only hide it; in
		// both cases the modal caller resumes.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle(title);

		// Sharing the cancel action gives Annuler and Escape the same behaviour.
		pbCancel.setAction(cancelAction);
		pbCancel.setText("Annuler");

		pbOk.setMnemonic('E');
		pbOk.setText("Enregistrer");
		pbOk.addActionListener(new java.awt.event.ActionListener() {
			@Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
				pbOkActionPerformed(evt);
			}
		});

		lblExercice.setDisplayedMnemonic('x');
		lblExercice.setLabelFor(dfExercice);
		lblExercice.setText("Exercice");

		// The "#0" pattern parses digits without grouping. A typed value commits as a Long, while
		// displayFlux sets an Integer, which is why Save accepts either type.
		dfExercice.setColumns(6);
		dfExercice.setFormatterFactory(
		    new DefaultFormatterFactory(
		        new NumberFormatter(new DecimalFormat("#0"))));
		dfExercice.setHorizontalAlignment(SwingConstants.RIGHT);

		lblNorme.setDisplayedMnemonic('N');
		lblNorme.setLabelFor(cbxNorme);
		lblNorme.setText("Norme");

		jLabel3.setFont(new Font("DejaVu Sans", Font.BOLD, 13));
		jLabel3.setForeground(new Color(237, 22, 22));
		jLabel3.setText("*");

		jLabel4.setFont(new Font("DejaVu Sans", Font.BOLD, 13));
		jLabel4.setForeground(new Color(237, 22, 22));
		jLabel4.setText("*");

		lblPoste.setDisplayedMnemonic('P');
		lblPoste.setLabelFor(dfIdPoste);
		lblPoste.setText("Id Poste");

		lblColl.setDisplayedMnemonic('C');
		lblColl.setLabelFor(dfCodeColl);
		lblColl.setText("Code Coll.");

		jLabel7.setFont(new Font("DejaVu Sans", Font.BOLD, 13));
		jLabel7.setForeground(new Color(237, 22, 22));
		jLabel7.setText("*");

		lblBudg.setDisplayedMnemonic('B');
		lblBudg.setLabelFor(dfCodeBudg);
		lblBudg.setText("Code Budg.");

		jLabel9.setFont(new Font("DejaVu Sans", Font.BOLD, 13));
		jLabel9.setForeground(new Color(237, 22, 22));
		jLabel9.setText("*");

		jLabel10.setFont(new Font("DejaVu Sans", Font.BOLD, 13));
		jLabel10.setForeground(new Color(237, 22, 22));
		jLabel10.setText("*");

		jLabel11.setFont(new Font("DejaVu Sans", Font.BOLD, 13));
		jLabel11.setForeground(new Color(237, 22, 22));
		jLabel11.setText("*");

		lblLibColl.setDisplayedMnemonic('o');
		lblLibColl.setLabelFor(dfLibColl);
		lblLibColl.setText("Collectivité");

		jLabel13.setFont(new Font("DejaVu Sans", Font.BOLD, 13));
		jLabel13.setForeground(new Color(237, 22, 22));
		jLabel13.setText("*");

		lblLibBudg.setDisplayedMnemonic('u');
		lblLibBudg.setLabelFor(dfLibBudg);
		lblLibBudg.setText("Budget");

		jLabel15.setFont(new Font("DejaVu Sans", Font.BOLD, 13));
		jLabel15.setForeground(new Color(237, 22, 22));
		jLabel15.setText("*");

		lblNatDec.setDisplayedMnemonic('a');
		lblNatDec.setLabelFor(cbxNatDec);
		lblNatDec.setText("Nature Décision");

		// The first entry, BP, is selected by default, which matches the decision number starting
		// disabled below.
		cbxNatDec.setModel(new DefaultComboBoxModel(new String[] { "BP", "BS", "DM", "CA" }));

		lblNumDec.setDisplayedMnemonic('D');
		lblNumDec.setLabelFor(dfNumDec);
		lblNumDec.setText("Num. DM");
		lblNumDec.setEnabled(false);

		dfNumDec.setColumns(2);
		// An integer format that, like dfExercice, commits a typed number as a Long.
		dfNumDec.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(NumberFormat.getIntegerInstance())));
		dfNumDec.setHorizontalAlignment(SwingConstants.RIGHT);
		dfNumDec.setEnabled(false);

		lblComment.setDisplayedMnemonic('m');
		lblComment.setText("Commentaire");

		mlCommentaire.setColumns(20);
		mlCommentaire.setRows(5);
		jScrollPane1.setViewportView(mlCommentaire);

		// Column counts only size the fields; the length limits are enforced in validateInput.
		dfIdPoste.setColumns(6);

		dfCodeColl.setColumns(3);

		dfCodeBudg.setColumns(2);

		jLabel16.setFont(new Font("DejaVu Sans", Font.BOLD, 13));
		jLabel16.setForeground(new Color(237, 22, 22));
		jLabel16.setText("*");

		lblNatVote.setDisplayedMnemonic('a');
		lblNatVote.setLabelFor(cbxNatVote);
		lblNatVote.setText("Nature Vote");

		jLabel12.setFont(new Font("DejaVu Sans", Font.BOLD, 13));
		jLabel12.setForeground(new Color(237, 22, 22));
		jLabel12.setText("*");

		lblLibPoste.setDisplayedMnemonic('P');
		lblLibPoste.setLabelFor(dfLibPoste);
		lblLibPoste.setText("Poste");
		
		conserverPlanCompte.setText("Rester sur le plan de compte de l'année précédente");
		conserverPlanCompte.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				conserverPlanCompteActionPerformed(evt);
			}
		});
		
		forcerPlanCompte.setText("Forcer le plan de compte de l'année précédente");
		forcerPlanCompte.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				forcerPlanCompteActionPerformed(evt);
			}
		});
		
		presentationSimplifiee.setText("Utiliser la présentation simplifiée (M14 uniquement)");
		presentationSimplifiee.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				presentationSimplifieeActionPerformed(evt);
			}
		});

		// GroupLayout needs every component placed in both the horizontal and the vertical group,
		// and one missing from either makes layout fail.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addGap(12, 12, 12)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jLabel12)
					.addComponent(jLabel10)
					.addComponent(jLabel3))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(lblPoste)
							.addComponent(lblExercice))
						.addGap(27, 27, 27)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
							.addComponent(dfIdPoste, 0, 1, Short.MAX_VALUE)
							.addComponent(dfExercice, GroupLayout.PREFERRED_SIZE, 65, GroupLayout.PREFERRED_SIZE))
						.addGap(24, 24, 24)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addGroup(layout.createSequentialGroup()
								.addComponent(jLabel9)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(lblColl)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(dfCodeColl, GroupLayout.PREFERRED_SIZE, 43, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jLabel7)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(lblBudg)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(dfCodeBudg, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
							.addGroup(layout.createSequentialGroup()
								.addComponent(jLabel4)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(lblNorme)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(cbxNorme, 0, 328, Short.MAX_VALUE))))
					.addGroup(layout.createSequentialGroup()
						.addComponent(lblLibPoste)
						.addGap(64, 64, 64)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(dfLibBudg, GroupLayout.DEFAULT_SIZE, 439, Short.MAX_VALUE)
							.addComponent(dfLibColl, GroupLayout.DEFAULT_SIZE, 439, Short.MAX_VALUE)
							.addComponent(dfLibPoste, GroupLayout.DEFAULT_SIZE, 439, Short.MAX_VALUE)
							.addGroup(layout.createSequentialGroup()
								.addComponent(cbxNatDec, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(lblNumDec)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(dfNumDec, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addComponent(cbxNatVote, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
				.addContainerGap())
			.addGroup(layout.createSequentialGroup()
				.addGap(12, 12, 12)
				.addComponent(jSeparator1, GroupLayout.DEFAULT_SIZE, 522, Short.MAX_VALUE)
				.addContainerGap(29, Short.MAX_VALUE))
			.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addContainerGap(391, Short.MAX_VALUE)
				.addComponent(pbOk)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(pbCancel)
				.addGap(12, 12, 12))
			.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(lblComment)
				.addGap(29, 29, 29)
				.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 451, Short.MAX_VALUE)
				.addContainerGap())
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addComponent(jLabel15)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(lblNatDec))
					.addGroup(layout.createSequentialGroup()
						.addComponent(jLabel11)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(lblLibColl))
					.addGroup(layout.createSequentialGroup()
						.addComponent(jLabel13)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(lblLibBudg))
					.addGroup(layout.createSequentialGroup()
						.addGap(12, 12, 12)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(conserverPlanCompte)
							.addComponent(forcerPlanCompte)))
					.addGroup(layout.createSequentialGroup()
						.addComponent(jLabel16)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(presentationSimplifiee)
							.addComponent(lblNatVote))))
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		// Stacks the rows from top to bottom: exercice and norme, the three codes, the labels with
		// both natures, the simplified-presentation box, the comment, the plan de compte boxes,
		// and finally the buttons.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(lblNorme)
						.addComponent(cbxNorme, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabel3)
						.addComponent(lblExercice)
						.addComponent(jLabel4)
						.addComponent(dfExercice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGroup(layout.createSequentialGroup()
						.addGap(33, 33, 33)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(jLabel9)
							.addComponent(lblColl)
							.addComponent(lblPoste)
							.addComponent(jLabel10)
							.addComponent(dfIdPoste, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(dfCodeColl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(jLabel7)
							.addComponent(lblBudg)
							.addComponent(dfCodeBudg, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
				.addGap(27, 27, 27)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(lblLibPoste)
							.addComponent(jLabel12))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(lblLibColl)
							.addComponent(jLabel11))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(lblLibBudg)
							.addComponent(jLabel13))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(lblNatDec)
							.addComponent(jLabel15))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(lblNatVote)
							.addComponent(jLabel16)))
					.addGroup(layout.createSequentialGroup()
						.addComponent(dfLibPoste, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(dfLibColl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(dfLibBudg, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)

							.addGroup(layout.createSequentialGroup()
								.addGap(24, 24, 24)
								.addComponent(cbxNatVote, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
							.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(cbxNatDec, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(dfNumDec, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(lblNumDec)))))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(presentationSimplifiee)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 145, GroupLayout.PREFERRED_SIZE)
					.addComponent(lblComment))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(conserverPlanCompte)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(forcerPlanCompte)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
				.addGap(2, 2, 2)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(pbCancel)
					.addComponent(pbOk))
				.addContainerGap())
		);

		// Sizes the dialog to the preferred sizes computed by the layout.
		pack();
	}
	// </editor-fold>

	protected boolean validateInput() {
		// Default colours are read from the look and feel on each call, so a field fixed since the
		// last attempt returns to normal. Every check runs even after a failure, so a single
		// dialog lists all problems.
		Color fieldColor = (Color) UIManager.get("TextField.background");
		Color lblColor = (Color) UIManager.get("Label.foreground");
		ArrayList<String> errors = new ArrayList<String>();
		boolean retVal = true;
		// Exercice
		if (dfExercice.getValue() == null) {
			errors.add(showError(dfExercice, lblExercice,
					"L'exercice est obligatoire."));
			retVal = false;
		} else {
			resetColors(dfExercice, fieldColor, lblExercice, lblColor);
		}

		// Norme
		if (SELECT_NORM_MSG.equals(cbxNorme.getSelectedItem())) {
			errors.add(showError(cbxNorme, lblNorme,
					"Vous devez choisir une déclinaison de norme."));
			retVal = false;
		} else {
			resetColors(cbxNorme, fieldColor, lblNorme, lblColor);
		}
		// Poste
		if (dfIdPoste.getText() == null || dfIdPoste.getText().length() == 0) {
			errors.add(showError(dfIdPoste, lblPoste,
					"L'identifiant du poste comptable est obligatoire."));
			retVal = false;
		} else if (dfIdPoste.getText().length() > 7) {
			errors.add(showError(dfIdPoste, lblPoste,
					"L'identifiant du poste ne doit pas excéder 7 caractères."));
			retVal = false;
		} else {
			resetColors(dfIdPoste, fieldColor, lblPoste, lblColor);
		}
		// Collectivité
		if (dfCodeColl.getText() == null || dfCodeColl.getText().length() == 0) {
			errors.add(showError(dfCodeColl, lblColl,
					"L'identifiant de la collectivité est obligatoire."));
			retVal = false;
		} else if (dfCodeColl.getText().length() > 3) {
			errors.add(showError(dfCodeColl, lblColl,
					"L'identifiant de la collectivité ne doit pas excéder 3 caractères."));
			retVal = false;
		} else {
			resetColors(dfCodeColl, fieldColor, lblColl, lblColor);
		}
		// Budget
		if (dfCodeBudg.getText() == null || dfCodeBudg.getText().length() == 0) {
			errors.add(showError(dfCodeBudg, lblBudg,
					"L'identifiant du budget est obligatoire."));
			retVal = false;
		} else if (dfCodeBudg.getText().length() > 2) {
			errors.add(showError(dfCodeBudg, lblBudg,
					"L'identifiant du budget ne doit pas excéder 2 caractères."));
			retVal = false;
		} else {
			resetColors(dfCodeBudg, fieldColor, lblBudg, lblColor);
		}
		// Libellé Poste
		if (dfLibPoste.getText() == null || dfLibPoste.getText().length() == 0) {
			errors.add(showError(dfLibPoste, lblLibPoste,
					"Le libellé du poste est obligatoire."));
			retVal = false;
		} else if (dfLibPoste.getText().length() > 100) {
			errors.add(showError(dfLibPoste, lblLibPoste,
					"Le libellé du poste ne doit pas excéder 100 caractères."));
			retVal = false;
		} else {
			resetColors(dfLibPoste, fieldColor, lblLibPoste, lblColor);
		}
		// Libellé Collectivité
		if (dfLibColl.getText() == null || dfLibColl.getText().length() == 0) {
			errors.add(showError(dfLibColl, lblLibColl,
					"Le libellé de la collectivité est obligatoire."));
			retVal = false;
		} else if (dfLibColl.getText().length() > 100) {
			errors.add(showError(dfLibColl, lblLibColl,
					"Le libellé de la collectivité ne doit pas excéder 100 caractères."));
			retVal = false;
		} else {
			resetColors(dfLibColl, fieldColor, lblLibColl, lblColor);
		}
		// Libellé Budget
		if (dfLibBudg.getText() == null || dfLibBudg.getText().length() == 0) {
			errors.add(showError(dfLibBudg, lblLibBudg,
					"Le libellé du budget est obligatoire."));
			retVal = false;
		} else if (dfLibBudg.getText().length() > 100) {
			errors.add(showError(dfLibBudg, lblLibBudg,
					"Le libellé du budget ne doit pas excéder 100 caractères."));
			retVal = false;
		} else {
			resetColors(dfLibBudg, fieldColor, lblLibBudg, lblColor);
		}
		// Numéro Décision
		if ("DM".equals(cbxNatDec.getSelectedItem())) {
			if (dfNumDec.getValue() == null) {
				errors.add(showError(dfNumDec, lblNumDec,
						"Le numéro de la décision modificative est obligatoire."));
				retVal = false;
			} else {
				resetColors(dfNumDec, fieldColor, lblNumDec, lblColor);
			}
		} else {
			resetColors(dfNumDec, fieldColor, lblNumDec, lblColor);
		}

		// Messages are joined as HTML so JOptionPane shows one per line. Two failures give
		// "<html><p>m1<br/>m2<br/></p></html>".
		if(!retVal) {
			StringBuffer sb = new StringBuffer("<html><p>");
			for(String msg : errors) {
				sb.append(msg).append("<br/>");
			}
			sb.append("</p></html>");
			JOptionPane.showMessageDialog(this, sb.toString(), "Erreur",
					JOptionPane.ERROR_MESSAGE);
		}
		return retVal;
	}

	//Affiche le détail des erreurs dans la forme.
	protected String showError(JComponent comp, JLabel lbl, String message) {
		// Only the label turns red. Returning the message lets the caller record it in the same
		// expression.
		lbl.setForeground(WARN_COLOR);
		return message;
	}

	protected void resetColors(JComponent comp, Color compColor, JLabel lbl,
			Color lblColor) {
		// Restores both colours, which undoes a mark left by an earlier failed attempt.
		comp.setBackground(compColor);
		lbl.setForeground(lblColor);
	}

	//Validation du formulaire.
	private void pbOkActionPerformed(ActionEvent evt) {
		// On invalid input nothing changes, and the dialog stays open with the marked labels.
		if (validateInput()) {
			// Set before the save so that a successful call leaves it in place; each failure path
			// below resets it to 0.
			ret = INPUT_VALID;
			boolean creation = fm == null;
			if (creation) {
				fm = new FluxModel();
			} else {
				// The setters below write to the object clone() returns, and getFluxModel then
				// hands back that object rather than the one passed to the constructor.
				fm = fm.clone();
			}
			// The value is a Long when the user typed it, or the Integer set by displayFlux if the
			// field was left untouched; validateInput guarantees it is not null.
			Object exercice = dfExercice.getValue();
			if (exercice instanceof Long) {
				fm.setExercice(((Long) exercice).intValue());
			} else {
				fm.setExercice((Integer) exercice);
			}
			// Only for creation, and only after setExercice, because the forced value is computed
			// from the model's exercice; in editing mode the checkbox clicks have already written
			// it.
			if (creation) {
				modifyPlanCompte();
			}
			// validateInput rejected the placeholder, so the selection is a Pair and its key is
			// what gets stored.
			fm.setNorme(((Pair) cbxNorme.getSelectedItem()).key);
			fm.setCodePoste(dfIdPoste.getText());
			fm.setCodeCollectivite(dfCodeColl.getText());
			fm.setCodeBudget(dfCodeBudg.getText());
			fm.setLibellePoste(dfLibPoste.getText());
			fm.setLibelleCollectivite(dfLibColl.getText());
			fm.setLibelleBudget(dfLibBudg.getText());
			fm.setCommentaire(mlCommentaire.getText());
			fm.setNatDec(cbxNatDec.getSelectedItem().toString());
			// For other natures setNumDM is not called, so the model keeps whatever value it
			// already held.
			if ("DM".equals(cbxNatDec.getSelectedItem())) {
				Object value = dfNumDec.getValue();
				if (value instanceof Long) {
					fm.setNumDM(((Long) value).intValue());
				} else {
					fm.setNumDM((Integer) value);
				}
			}
			fm.setNatVote(((Pair)cbxNatVote.getSelectedItem()).key);
			if (presentationSimplifiee.isSelected()) {
				fm.setPresentationSimplifie("true");
			} else {
				fm.setPresentationSimplifie(null);
			}
			fm.setModified();

			// Envoi des données vers le serveur
			this.setVisible(false);
			// The dialog is hidden first, but this handler is still running on the event thread,
			// so the modal caller only resumes after it returns and ret already reflects the save
			// outcome.
			try {
				ServerError error = facade.saveFlux(fm, user);
				// An empty ServerError means the save succeeded. Otherwise the messages are shown
				// over the parent because the dialog is already hidden.
				if (!error.isEmpty()) {
					ret = 0;
					ClientUtils.displayErrors(error, getParent());
					return;
				}
				logger.debug("Sauvegarde des modifications effectuée.");
			} catch (UnauthorizedException ex) {
				logger.error("Une erreur est survenue lors de la sauvegarde des modifications.", ex);
				ret = 0;
				ClientUtils.displayExpectedException(ex, getParent());
			}
		}
	}
	
	/**
	 * Both boxes call this method on every click, and it writes to fm immediately rather than on
	 * Save; in creation mode fm does not exist yet, so Save calls it on the new flux. The "force" box, when visible and ticked, stores "_" + (exercice - 1): exercice
	 * 41 gives "_40". The "keep" box, when visible and ticked, stores the value the flux was shown
	 * with. Any other state, including unticking "keep", stores the empty string. pbOk later clones
	 * fm, so the clone carries this value.
	 */
	private void modifyPlanCompte() {
		if (fm == null) {
			return;
		}
		if (forcerPlanCompte.isVisible() && forcerPlanCompte.isSelected()) {
			fm.setConserverPlanCompte("_"+(fm.getExercice() - 1));
			logger.debug("Le plan de compte précédent sera utilisé.");
		} else if (conserverPlanCompte.isVisible() && conserverPlanCompte.isSelected()) {
			fm.setConserverPlanCompte(planCompteConserve);
		} else {
			fm.setConserverPlanCompte("");
			logger.debug("Le plan de compte précédent ne sera pas utilisé.");
		}
	}

	private void conserverPlanCompteActionPerformed(ActionEvent evt) {
		modifyPlanCompte();
	}
	private void presentationSimplifieeActionPerformed(ActionEvent evt) {
		
	}
	private void forcerPlanCompteActionPerformed(ActionEvent evt) {
		modifyPlanCompte();
	}

	/**
	 * INPUT_VALID means fm holds the model that was saved; read it after the modal dialog has
	 * closed.
	 */
	public int getUserChoice() {
		return ret;
	}

	/**
	 * Null after a cancelled creation. After an edit, it is the clone if Save got past validation,
	 * and otherwise the model passed in.
	 */
	public FluxModel getFluxModel() {
		return fm;
	}
}
