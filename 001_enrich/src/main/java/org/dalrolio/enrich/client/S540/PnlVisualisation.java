package org.dalrolio.enrich.client.S540;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.dalrolio.enrich.Constants;
import org.dalrolio.enrich.auth.EnrichUser;
import org.dalrolio.enrich.auth.UnauthorizedException;
import org.dalrolio.enrich.client.S510.EditFlux;
import org.dalrolio.enrich.client.facade.ServerFacade;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;

/**
 * Panel for visualising a flux. Like PnlVoter, its content is picked from the server state when it
 * is built. It never starts the status timer: the editor's timer tick rebuilds this panel, so
 * starting the timer from here would rebuild it without end.
 */
public class PnlVisualisation extends JPanel {

	private JLabel lblTitle;
	private JPanel pnl;

	public PnlVisualisation(FluxModel fm, ServerFacade facade, EnrichUser user, EditFlux parent)
			throws UnauthorizedException {
		lblTitle = new JLabel();
		pnl = createPanel(fm, facade, user, parent);

		lblTitle.setFont(new java.awt.Font("DejaVu Sans", java.awt.Font.BOLD, 13)); // NOI18N
		lblTitle.setText("Visualiser le flux");

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(pnl, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(lblTitle))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(lblTitle)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(pnl, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addContainerGap())
		);
	}

	/**
	 * Budget lines must have been imported and the sommaire filled in before anything else; then
	 * the visualisation status decides. Values outside 0 to 4 give an empty panel.
	 */
	private JPanel createPanel(FluxModel fm, ServerFacade facade, EnrichUser user, EditFlux parent)
			throws UnauthorizedException {
		if (facade.getNbLignesBudget(fm, user) == 0) {
			return new PnlMustImportFirst();
		}
		if (facade.getSommaireNbLignes(fm, user) == 0) {
			return new PnlNoSommaire();
		}
		switch (facade.getStatutVisualisation(fm, user)) {
		case Constants.VISU_NOT_AVAILABLE:
		case Constants.VISU_MODIFIED:
			return new PnlUnavailable(parent, fm, facade, user);
		case Constants.VISU_AVAILABLE:
			return new PnlVisuAccess(fm, facade, user);
		case Constants.VISU_GENERATING:
			return new PnlGenerating(parent, fm, facade, user);
		case Constants.VISU_ERROR:
			return new PnlError(parent, fm, facade, user);
		default:
			return new JPanel();
		}
	}
}
