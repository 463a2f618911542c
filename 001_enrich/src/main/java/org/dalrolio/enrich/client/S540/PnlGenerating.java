/*
 * Swing panel shown while a visualisation refresh of a flux is running. It states when the last
 * generation was requested and offers a link to force a new one. The constructor formats the
 * request date into the message and creates the link from its action in initComponents. It then
 * fetches the summary-generation definition and places a disabled, hidden
 * PnlTableSommaireGeneration inside pnlGenerationSommaire. A click restarts generation on the
 * server, copies the flux model's per-code states into the matching table rows, clears them from
 * the model, saves the flux and the table, and notifies the parent EditFlux editor.
 */
package org.dalrolio.enrich.client.S540;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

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
import org.dalrolio.enrich.server.impl.conf.models.LigneSommaireGenerationModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class PnlGenerating extends javax.swing.JPanel {
	private Logger logger = LoggerFactory.getLogger(PnlGenerating.class);

	private Action actGenerate;
	private FluxModel fm;
	private ServerFacade facade;
	private EnrichUser user;
	/**
	 * HTML text for lblMessage, built in the constructor from the date of the last generation
	 * request.
	 */
	private String message;
	private EditFlux ancestor;
	/**
	 * table and model stay null when the summary definition cannot be fetched; the click action
	 * dereferences both, which is why the link is then disabled.
	 */
	private PnlTableSommaireGeneration table;
	private PnlTable.AnnexeTableModel model;

	@SuppressWarnings("unchecked")
	public PnlGenerating(EditFlux ancestor, FluxModel fm,
			ServerFacade facade, EnrichUser user) {
		super();

		this.ancestor = ancestor;
		this.fm = fm;
		this.facade = facade;
		this.user = user;

		// Order of steps: disable the link, request a new generation, show the warning, copy the
		// per-code states into the rows, save the flux, save the table, then notify the parent. If
		// any call throws TotemException, the remaining steps are skipped, the link is enabled
		// again and the warning hidden.
		actGenerate = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					hlGenerate.setEnabled(false);
					PnlGenerating.this.facade.startGenerateVisu(PnlGenerating.this.fm, PnlGenerating.this.user);
					lblWarning.setVisible(true);
					table.modifyValues(false);
					// Each row of the hidden table is matched to a stored per-code state through
					// the value in its CodeAnnexe column.
					for (PnlTable.Row row : model.getData()) {
						// CodeAnnexe
						String code = (String) row.getValue("DATA_SOMMAIRE.SOMMAIRE.CodeAnnexe.@V");
						// A row whose code is not a key of the map keeps its current values; for a
						// matching row, all seven fields below are overwritten from that code's
						// stored state.
						if (PnlGenerating.this.fm.getListCodeEtat().containsKey(code)) {
							LigneSommaireGenerationModel ligne = PnlGenerating.this.fm
									.getListCodeEtat().get(code);
							// DateDerniereGeneration
							row.setValue("DATA_SOMMAIRE.SOMMAIRE.DateDerniereGeneration.@V",
									ligne.getDateDerniereGeneration());
							// DateDemandeGeneration
							row.setValue("DATA_SOMMAIRE.SOMMAIRE.DateDemandeGeneration.@V",
									ligne.getDateDemandeGeneration());
							// Erreur
							row.setValue("DATA_SOMMAIRE.SOMMAIRE.Erreur.@V", ligne.getErreur());
							// Generer
							row.setValue("DATA_SOMMAIRE.SOMMAIRE.Generer.@V", ligne.getGenerer());
							// LienVisuHtml
							row.setValue("DATA_SOMMAIRE.SOMMAIRE.LienVisuHtml.@V", ligne.getLienVisuHtml());
							// LienVisuPdf
							row.setValue("DATA_SOMMAIRE.SOMMAIRE.LienVisuPdf.@V", ligne.getLienVisuPdf());
							// Statut
							row.setValue("DATA_SOMMAIRE.SOMMAIRE.Statut.@V", ligne.getStatut());
						}
					}
					// The map is cleared before saveFlux, so the flux is saved without it; the
					// copied values remain only in the table rows, which table.save() saves next.
					PnlGenerating.this.fm.setListCodeEtat(null);
					PnlGenerating.this.facade.saveFlux(PnlGenerating.this.fm, PnlGenerating.this.user);
					table.save();
					// Reached only when the generation request and both saves returned normally.
					PnlGenerating.this.ancestor.observeStatutVisualisationChange();
				} catch (TotemException ex) {
					hlGenerate.setEnabled(true);
					lblWarning.setVisible(false);
					ClientUtils.displayExpectedException(ex, SwingUtilities.getWindowAncestor(PnlGenerating.this));
				}
			}
		};

		// Must not be null, since formatting a null Date throws and the panel is then not built.
		Date lastAskGeneration = fm.getLastGenerationAsk();
		// Day, month and four-digit year separated by slashes, then 24-hour time with seconds; for
		// example, five past nine and three seconds in the morning prints as 09:05:03.
		String fmtDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(lastAskGeneration);
		// The message is built before initComponents, because lblMessage takes its text from it.
		message = String
				.format("<html>L'actualisation de la visualisation est en cours depuis le %s.<br/>Il vous faut patienter quelques minutes pour obtenir le résultat.<br/><br/>Cet écran est rafraichi automatiquement et vous serez prévenu dès que les fichiers de<br/>visualisation seront disponibles.<br/><br/>Cependant, vous pouvez forcer la regénération de la visualisation<br/>si vous pensez que celle-ci a échoué.</html>",
						fmtDate);

		initComponents();

		AnnexeDefDTO sommaireDef = null;
		try {
			sommaireDef = facade.getChampsGenerationSommaire(fm);
			model = new PnlTable.AnnexeTableModel(sommaireDef.getChamps()) {

				// Editing a cell must not alter the row status
				@Override
				public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
					PnlTable.Row row = getData().get(rowIndex);
					// The status is read before the parent setValueAt runs and restored after it,
					// so the parent call's status change is undone while the new cell value stays.
					int saveStatut = row.getStatus();
					super.setValueAt(aValue, rowIndex, columnIndex);
					row.setStatus(saveStatut);
				}
			};
			table = new PnlTableSommaireGeneration(ancestor, facade, fm, model, true, user);
			// Disabled and hidden here, and nothing in this class shows it again; it serves only
			// as the store that the click action fills and saves.
			table.getTable().setEnabled(false);
			table.setVisible(false);
			// Replaces the layout that initComponents gave pnlGenerationSommaire; GroupLayout
			// ignores invisible components by default, so the hidden table takes no space and the
			// gaps set the size: any width, and a preferred height of 132 pixels.
			GroupLayout group = new GroupLayout(pnlGenerationSommaire);
			group.setHorizontalGroup(group.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0, 0,
					Short.MAX_VALUE).addComponent(table));
			group.setVerticalGroup(group.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0, 132,
					Short.MAX_VALUE).addComponent(table));
			pnlGenerationSommaire.setLayout(group);
			pnlGenerationSommaire.setEnabled(false);
		} catch (ServerLogicException ex) {
			ClientUtils.displayExpectedException(ex, SwingUtilities.getWindowAncestor(PnlGenerating.this));
			// Without a model and a table the action cannot run, so the link is disabled.
			hlGenerate.setEnabled(false);
		}
		// Hidden on both paths; only a successful generation request shows it.
		lblWarning.setVisible(false);
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		lblIcon = new JLabel();
		lblMessage = new JLabel();
		// Created from actGenerate, which the constructor sets before calling initComponents; the
		// icon and text below replace those of the action, which has none.
		hlGenerate = new JXHyperlink(actGenerate);
		lblWarning = new JLabel();
		pnlGenerationSommaire = new JPanel();

		lblIcon.setIcon(new ImageIcon(getClass().getResource("/org/dalrolio/enrich/client/common/dialog-information.png"))); // NOI18N

		// Relies on message having been built before initComponents was called.
		lblMessage.setText(message);

		hlGenerate.setIcon(new ImageIcon(getClass().getResource("/org/dalrolio/enrich/client/common/roue.gif"))); // NOI18N
		hlGenerate.setText("Relancer le processus de visualisation");

		lblWarning.setText("<html>Ce traitement peut durer quelques minutes.<br/>Cet écran sera rafraichi automatiquement dès que les fichiers de visualisation<br/>seront disponibles.</html>");

		// The parent layout passes Short.MAX_VALUE as this panel's maximum in both directions, and
		// that value takes precedence over the maximum size set here.
		pnlGenerationSommaire.setMaximumSize(new Dimension(50, 100));

		// Placeholder layout of 601 by 109 pixels, replaced by the constructor once the summary
		// definition has loaded.
		GroupLayout pnlGenerationSommaireLayout = new GroupLayout(pnlGenerationSommaire);
		pnlGenerationSommaire.setLayout(pnlGenerationSommaireLayout);
		pnlGenerationSommaireLayout.setHorizontalGroup(pnlGenerationSommaireLayout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGap(0, 601, Short.MAX_VALUE));
		pnlGenerationSommaireLayout.setVerticalGroup(pnlGenerationSommaireLayout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGap(0, 109, Short.MAX_VALUE));

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// Horizontally, the icon and message row, the link and the warning are stacked at the
		// left, followed by a flexible gap preferring 126 pixels, while the summary panel spans
		// the full width.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap().addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
								layout.createSequentialGroup().addGroup(
										layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
												layout.createSequentialGroup().addComponent(lblIcon)
														.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(lblMessage))
												.addComponent(hlGenerate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE).addComponent(lblWarning, GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addGap(0, 126,
												Short.MAX_VALUE)).addComponent(pnlGenerationSommaire,
								GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		// Vertically, the message and the icon come first, then the summary panel, the link and
		// the warning, separated by stretchable gaps that share any extra height.
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap().addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(lblMessage).addComponent(lblIcon))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 7, Short.MAX_VALUE).addComponent(
								pnlGenerationSommaire, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(hlGenerate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(lblWarning, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
	}// </editor-fold>//GEN-END:initComponents
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JLabel lblIcon;
	private JLabel lblMessage;
	private JXHyperlink hlGenerate;
	private JLabel lblWarning;
	private JPanel pnlGenerationSommaire;
	// End of variables declaration//GEN-END:variables
}
