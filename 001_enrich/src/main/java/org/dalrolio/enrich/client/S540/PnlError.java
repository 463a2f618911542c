/*
 * Swing panel shown after a visualisation refresh of a flux has failed. It shows the flux model's
 * error message in red with an explanation, plus a link that starts the generation again. The
 * link's action is built before initComponents, because the link is created from it. The
 * summary-generation table model is fetched from the server afterwards. A click asks the server
 * facade for a new generation, records and saves the table state, then tells the parent EditFlux
 * editor to watch for the status change; the action and the constructor share the table and label
 * fields.
 */
package org.dalrolio.enrich.client.S540;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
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

public class PnlError extends JPanel {

	/**
	 * Set before initComponents runs, because hlGenerate is constructed from it and would
	 * otherwise get a null action.
	 */
	private Action actGenerate;
	private FluxModel fm;
	private ServerFacade facade;
	private EnrichUser user;
	private EditFlux ancestor;
	/**
	 * Null, like model, when the summary definition cannot be fetched; the click action
	 * dereferences it, so the link must stay disabled in that case.
	 */
	private PnlTableSommaireGeneration table;
	private PnlTable.AnnexeTableModel model;

	public PnlError(EditFlux ancestor, FluxModel fm,
			ServerFacade facade, EnrichUser user) {
		super();

		this.ancestor = ancestor;
		this.fm = fm;
		this.facade = facade;
		this.user = user;

		// The link is disabled first, so a second click cannot send another request. If a call
		// throws, the link is enabled again, the warning hidden and the error shown over the
		// enclosing window.
		actGenerate = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					hlGenerate.setEnabled(false);
					PnlError.this.facade.startGenerateVisu(PnlError.this.fm, PnlError.this.user);
					// The warning appears only once startGenerateVisu has returned without
					// throwing.
					lblWarning.setVisible(true);
					table.modifyValues(false);
					table.save();
					// Reached only when the generation request and the table save both returned
					// normally; after a TotemException the parent is not notified.
					PnlError.this.ancestor.observeStatutVisualisationChange();
				} catch (TotemException ex) {
					hlGenerate.setEnabled(true);
					lblWarning.setVisible(false);
					ClientUtils.displayExpectedException(ex, SwingUtilities.getWindowAncestor(PnlError.this));
				}
			}
		};

		initComponents();

		AnnexeDefDTO sommaireDef = null;
		try {
			// The definition's fields become the columns of the table model.
			sommaireDef = facade.getChampsGenerationSommaire(fm);
			model = new PnlTable.AnnexeTableModel(sommaireDef.getChamps()) {

				// Editing a cell must not alter the row status
				@Override
				public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
					PnlTable.Row row = getData().get(rowIndex);
					// The status is read before the parent setValueAt runs and written back after
					// it, so the new cell value is kept while any status change made by the parent
					// call is undone.
					int saveStatut = row.getStatus();
					super.setValueAt(aValue, rowIndex, columnIndex);
					row.setStatus(saveStatut);
				}
			};
			// The table is never shown; "Relancer" uses it to record and save the states to generate.
			table = new PnlTableSommaireGeneration(ancestor, facade, fm, model, true, user);
		} catch (ServerLogicException ex) {
			// If the summary definition cannot be fetched, model and table stay null. The panel is
			// still built, with the link disabled, and the error is shown over the enclosing window.
			ClientUtils.displayExpectedException(ex, SwingUtilities.getWindowAncestor(PnlError.this));
			hlGenerate.setEnabled(false);
		}
		// Runs after both the success and the failure path, so the panel opens with the warning
		// hidden.
		lblWarning.setVisible(false);
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		lblIcon = new JLabel();
		lblExplanation = new JLabel();
		// The text and icon set below replace those taken from the action, which has no name or
		// icon.
		hlGenerate = new JXHyperlink(actGenerate);
		lblError = new JLabel();
		lblWarning = new JLabel();

		// Loaded from the classpath at an absolute path; if the resource is missing, getResource
		// returns null, building the ImageIcon fails and the panel cannot be constructed.
		lblIcon.setIcon(new ImageIcon(getClass().getResource("/org/dalrolio/enrich/client/common/dialog-warning.png"))); // NOI18N

		lblExplanation.setText("<html>L'actualisation de la visualisation a échoué.<br/>Vous pouvez consulter le message d'erreur, soit sur la page<br/>d'accueil, soit ci-dessous.<br/>Après avoir corrigé les problèmes causant cette erreur,<br/>vous devrez relancer le processus de visualisation.</html>"); // NOI18N

		hlGenerate.setIcon(new ImageIcon(getClass().getResource("/org/dalrolio/enrich/client/common/roue.gif"))); // NOI18N
		hlGenerate.setText("Relancer le processus de visualisation");

		lblError.setForeground(new Color(223, 27, 27));
		// Read from the flux model once, at construction; later changes to the model are not
		// shown.
		lblError.setText(fm.getErrorMessage());

		lblWarning.setText("<html>Ce traitement peut durer quelques minutes.<br/>Cet écran sera rafraichi automatiquement dès que les fichiers de visualisation seront disponibles.</html>");

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// Horizontally, the icon sits left of a column holding the error and the explanation, with
		// the link and the warning aligned under them at the left margin.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap().addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
								layout.createSequentialGroup().addComponent(lblIcon).addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED).addGroup(
										layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(lblError)
												.addComponent(lblExplanation, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE))).addComponent(hlGenerate, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(lblWarning, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		// Vertically, the explanation and the icon share the top row, followed by the error, the
		// link and the warning, then a trailing gap of at least 87 pixels.
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap().addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(lblExplanation,
								GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(
								lblIcon)).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(lblError)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(hlGenerate,
								GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(lblWarning,
								GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(87, Short.MAX_VALUE)));
	}// </editor-fold>//GEN-END:initComponents
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JLabel lblIcon;
	private JLabel lblExplanation;
	private JXHyperlink hlGenerate;
	private JLabel lblError;
	private JLabel lblWarning;
	// End of variables declaration//GEN-END:variables
}
