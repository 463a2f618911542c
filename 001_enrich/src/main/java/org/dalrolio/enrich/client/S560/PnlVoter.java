/*
 * Builds a panel for one flux that shows a bold title above a content panel. The content panel
 * depends on the server's state for that flux and is chosen while initComponents runs. The server
 * is asked first for the visualisation state. Only when that state is available does it ask for
 * the flux status, and only when that status is neither in-progress nor in-vote does it read the
 * model's own status. Any unauthorized call or unmatched code leaves an empty JPanel under the
 * title.
 */
package org.dalrolio.enrich.client.S560;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.dalrolio.enrich.Constants;
import org.dalrolio.enrich.auth.EnrichUser;
import org.dalrolio.enrich.auth.UnauthorizedException;
import org.dalrolio.enrich.client.S510.EditFlux;
import org.dalrolio.enrich.client.S540.PnlError;
import org.dalrolio.enrich.client.facade.ServerFacade;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PnlVoter extends JPanel {

	private static final Logger logger = LoggerFactory.getLogger(PnlVoter.class);

	private FluxModel fm;
	
	private ServerFacade facade;
	
	private EnrichUser user;

	private JLabel lblTitle;
	private JPanel pnl;

	private EditFlux parent;

	/**
	 * Fonction permettant de récupérer le JPanel de contenu.
	 */
	public JPanel getPnl() {
		return pnl;
	}

	/**
	 * Fonction permettant de récupérer la fenêtre parent.
	 */
	public EditFlux getFrameParent() {
		return parent;
	}
	
	

	/**
	 * Constructor de la classe.
	 * 
	 * @param parent représente la frame parent.
	 * @param fm le flux
	 * @param facade la facade serveur
	 * @param user l'utilisateur
	 */
	public PnlVoter(EditFlux parent, FluxModel fm, ServerFacade facade, EnrichUser user) {
		// These fields must be assigned before initComponents, because createPanel reads parent,
		// fm, facade and user.
		this.parent = parent;
		this.fm = fm;
		this.facade = facade;
		this.user = user;
		initComponents();
	}

	public void initComponents() {

		lblTitle = new javax.swing.JLabel();
		// The content panel is created before the layout is built so the groups below can place
		// it. Creating it makes one or two server calls.
		pnl = createPanel();

		lblTitle.setFont(new java.awt.Font("DejaVu Sans", java.awt.Font.BOLD, 13)); // NOI18N
		lblTitle.setText("Valider Sceller le flux");

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		// The title and content share one left-aligned column between container gaps.
		// Short.MAX_VALUE lets the content stretch to the full width.
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(pnl, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(lblTitle))
				.addContainerGap())
		);
		// The title sits above the content, and the content takes any extra height.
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
	
	private JPanel createPanel() {
		try {
			// Récupere état de visualisation
			int statutVisualisation = facade.getStatutVisualisation(fm,user);
			
			// VISU_NOT_AVAILABLE falls through to VISU_MODIFIED, so both give the same
			// PnlUnavailable.
			switch(statutVisualisation) {
			case Constants.VISU_NOT_AVAILABLE:
			case Constants.VISU_MODIFIED:
				return new PnlUnavailable();
			case Constants.VISU_AVAILABLE:
				// Récupere état flux
				int statut = facade.getFluxStatut(fm,user);
				switch(statut) {
				case FluxModel.STATUS_EN_COURS : 
					return new PnlEnCours(parent,fm, facade, user);
				case FluxModel.STATUS_EN_VOTE : 
					return new PnlEnVote(parent,fm, facade, user);
				// Every branch of this inner switch returns, so control never falls into the
				// VISU_GENERATING case. For example, a server status that is neither in-progress
				// nor in-vote, with a sealed model, gives PnlScelle.
				default :
					switch(fm.getStatut()) {
					case FluxModel.STATUS_SCELLE : 
						return new PnlScelle(parent,fm, facade, user);
					default : 
						return new JPanel();
					}
				}
			case Constants.VISU_GENERATING:
				return new PnlGenerating();
			case Constants.VISU_ERROR:
				return new PnlError(parent,fm, facade, user);
			default :
				return new JPanel();
			}
		} catch (UnauthorizedException uEx) {
			
			// The exception is dropped without logging, and the user sees only the title over a
			// blank panel.
			return new JPanel();
		}
	}
	
	
}
