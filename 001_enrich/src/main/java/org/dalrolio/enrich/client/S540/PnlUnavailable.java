package org.dalrolio.enrich.client.S540;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXHyperlink;
import org.dalrolio.enrich.auth.EnrichUser;
import org.dalrolio.enrich.client.S510.EditFlux;
import org.dalrolio.enrich.client.S530.PnlTable;
import org.dalrolio.enrich.client.common.ClientUtils;
import org.dalrolio.enrich.client.facade.ServerFacade;
import org.dalrolio.enrich.errors.TotemException;
import org.dalrolio.enrich.server.ServerLogicException;
import org.dalrolio.enrich.server.common.AnnexeDefDTO;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PnlUnavailable.java
 * Permet de visualiser l'interface relative à la génération des visualisations
 */
public class PnlUnavailable	extends JPanel {
	/**
	 * Crée le panneau qui lance la génération des visualisations d'un flux. The exercise year
	 * decides whether the user may pick individual annexes.
	 */
	private static final Logger logger = LoggerFactory.getLogger(PnlUnavailable.class);
	
	private Action 				actGenerate;
	private FluxModel            fm;
	private ServerFacade          facade;
	private EnrichUser            user;
	private EditFlux            ancestor;
	private PnlTableSommaireGeneration	table;
	private PnlTable.AnnexeTableModel	model;
	
	/** Crée le panneau de lancement de la génération des visualisations */
	public PnlUnavailable(EditFlux ancestor,FluxModel fm,ServerFacade facade,EnrichUser user) {
		this.ancestor 	= ancestor;
		this.fm 		= fm;
		this.facade 	= facade;
		this.user 	    = user;
		
		// Actions
		this.actGenerate = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// The link is disabled before anything else so a second click cannot start
					// another generation. It is enabled again, and the warning hidden, when a
					// call throws.
					hlGenerate.setEnabled(false);
					fm.setGenerationTotal(false);
					// Checkbox changes are applied before the generation starts, so it runs with
					// the current selection. save comes only after the start call returns. If any
					// call throws TotemException, the remaining steps are skipped and the error is
					// shown on this panel.
					table.modifyValues(genCompl.isSelected());   // on met à jour les checkbox ayant changées d'état
					lblWarning.setVisible(true);
					facade.startGenerateVisu(fm,user); // On lance la génération 
					table.save();
					
					ancestor.observeStatutVisualisationChange();
				}
				catch (TotemException ex) {
					hlGenerate.setEnabled(true);
					lblWarning.setVisible(false);
					ClientUtils.displayExpectedException(ex,PnlUnavailable.this);
				}
			}
		};
		
		// Must run after actGenerate is assigned, because initComponents binds hlGenerate to that
		// action.
		initComponents();
		
		// The box is read when a generation is launched; this listener only repaints. It checks
		// for null because table stays null when loading the summary fields fails, and the
		// listener is also fired by hand at the end of the constructor.
		genCompl.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBox elmt = (JCheckBox) e.getSource();
				PnlUnavailable.this.repaint();
				if (table != null) {
					table.repaint();
				}
			}
		});
		
		AnnexeDefDTO sommaireDef = null;
		try {
			sommaireDef 	= facade.getChampsGenerationSommaire(fm); // Liste des champs qui composent le sommaire
			// Editing a cell keeps the row's status as it was before the edit, whatever the parent
			// setValueAt does to it.
			model 			= new PnlTable.AnnexeTableModel(sommaireDef.getChamps()) {
				// conserve le statut de la ligne lors de la modification d'une valeur
				public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
					PnlTable.Row row = getData().get(rowIndex);
					int saveStatut = row.getStatus();
					super.setValueAt(aValue,rowIndex,columnIndex);
					row.setStatus(saveStatut);
				}
			};
			table 			= new PnlTableSommaireGeneration(ancestor,facade,fm,model,true,user);
			table.setGenCompCheckBox(genCompl);
			// Replaces the empty placeholder layout set in initComponents, so the summary panel
			// now holds the table.
			GroupLayout group 	= new GroupLayout(pnlGenerationSommaire);
			
			group.setHorizontalGroup(
					group.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGap(0, 0, Short.MAX_VALUE)
					.addComponent(table)
					);
			group.setVerticalGroup(
					group.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGap(0, 132, Short.MAX_VALUE)
					.addComponent(table)
					);
			pnlGenerationSommaire.setLayout(group);
			// Exercise 2013 or later shows the table and the full-document checkbox. An earlier
			// year, for example 2012, hides both and explains why.
			if (fm.getExercice().compareTo(2013) >= 0) {
				table.setVisible(true);
				genCompl.setVisible(true);
				libSelectionPossible.setText("<html>Si vous ne souhaitez pas éditer un document complet, vous pouvez sélectionner ci-dessous les états à générer.<br/></html>");
			}
			else {
				table.setVisible(false);
				genCompl.setVisible(false);
				libSelectionPossible.setText("<html>Le flux budgétaire que vous souhaitez visualiser concerne un exercice inférieur à 2013.<br/>Vous n'avez donc pas la possibilité de choisir des annexes particulières.</html>");
			}
		}
		catch (ServerLogicException ex) {
			// The panel has no parent yet while its own constructor runs, so the owner passed here
			// is null. Without the summary there is nothing to launch, so the link is disabled.
			ClientUtils.displayExpectedException(ex,SwingUtilities.getWindowAncestor(this));
			hlGenerate.setEnabled(false);
		}			  
		// setSelected fires no ActionEvent, so the listener is called directly. Index 0 is the
		// listener added above, the only one this class registers. This runs even when the summary
		// failed to load.
		genCompl.setSelected(true);
		genCompl.getActionListeners()[0].actionPerformed(new ActionEvent(genCompl, 1, ""));
		
		setVisible(true);
		// The warning stays hidden until a generation is launched.
		lblWarning.setVisible(false);
	}

	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {

		lblMustGenerate = new JLabel();
		hlGenerate = new JXHyperlink(actGenerate);
		lblWarning = new JLabel();
		pnlGenerationSommaire = new JPanel();
		libSelectionPossible = new JLabel();
		genCompl = new JCheckBox();

		lblMustGenerate.setText("<html>Vous devez lancer le processus de visualisation avant de pouvoir consulter ce document.<br/>Il vous faudra patienter quelques minutes pour obtenir le résultat.</html>");

		// The icon must be on the classpath. Otherwise getResource returns null and building the
		// ImageIcon fails, which aborts the panel's construction.
		hlGenerate.setIcon(new ImageIcon(getClass().getResource("/org/dalrolio/enrich/client/common/roue.gif"))); // NOI18N
		hlGenerate.setText("Lancer le processus de visualisation");

		lblWarning.setText("<html>Ce traitement peut durer quelques minutes.<br/>Cet écran sera rafraichi automatiquement dès que les fichiers de visualisation seront disponibles.</html>");

		pnlGenerationSommaire.setMaximumSize(new Dimension(50, 100));

		// Placeholder layout of 585 by 130. The constructor replaces it only if the summary fields
		// load.
		GroupLayout pnlGenerationSommaireLayout = new GroupLayout(pnlGenerationSommaire);
		pnlGenerationSommaire.setLayout(pnlGenerationSommaireLayout);
		pnlGenerationSommaireLayout.setHorizontalGroup(
				pnlGenerationSommaireLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 585, Short.MAX_VALUE)
				);
		pnlGenerationSommaireLayout.setVerticalGroup(
				pnlGenerationSommaireLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 130, Short.MAX_VALUE)
				);

		libSelectionPossible.setIcon(new ImageIcon(getClass().getResource("/org/dalrolio/enrich/client/common/dialog-information.png"))); // NOI18N
		libSelectionPossible.setText("<html>Si vous ne souhaitez pas éditer un document complet, vous pouvez sélectionner ci-dessous les états à générer.</html>");

		genCompl.setText("Cochez la case qui suit si vous souhaitez éditer le document complet");
		genCompl.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
								.addComponent(hlGenerate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(genCompl)
								.addComponent(lblWarning, GroupLayout.DEFAULT_SIZE, 585, Short.MAX_VALUE)
								.addComponent(pnlGenerationSommaire, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(libSelectionPossible)
								.addComponent(lblMustGenerate))
								.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(lblMustGenerate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(hlGenerate, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 6, Short.MAX_VALUE)
						.addComponent(genCompl)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(libSelectionPossible, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(pnlGenerationSommaire, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(lblWarning, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGap(109, 109, 109))
				);
	}

	private JCheckBox genCompl;
	private JXHyperlink hlGenerate;
	private JLabel lblMustGenerate;
	private JLabel lblWarning;
	private JLabel libSelectionPossible;
	private JPanel pnlGenerationSommaire;
}
