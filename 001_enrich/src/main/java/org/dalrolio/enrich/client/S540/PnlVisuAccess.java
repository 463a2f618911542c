/*
 * Shows two links that open the flux's visualisation for the user, one as a PDF and one in the
 * browser. The constructor builds one action per link, and each action hands the FluxModel and
 * EnrichUser to the ServerFacade. initComponents then wraps each action in its hyperlink, which is
 * why it runs last. An access refusal is shown as a dialog over this panel.
 */
package org.dalrolio.enrich.client.S540;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import org.jdesktop.swingx.JXHyperlink;
import org.dalrolio.enrich.auth.EnrichUser;
import org.dalrolio.enrich.auth.UnauthorizedException;
import org.dalrolio.enrich.client.common.ClientUtils;
import org.dalrolio.enrich.client.facade.ServerFacade;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;

/**
 * PnlVisuAccess.java
 * Donne accès aux visualisations du flux au format PDF et dans le navigateur
 */
public class PnlVisuAccess  extends JPanel {
	/**
	 * Built in the constructor and bound to hlPdf in initComponents, so it must be assigned before
	 * that call.
	 */
	private Action			actPDF;
	private Action			actHTML;
	private FluxModel        fm;
	private ServerFacade     facade;
	private EnrichUser       user;

	/** Crée le panneau d'accès aux visualisations */
	public PnlVisuAccess(FluxModel fm,ServerFacade facade,EnrichUser user) {
		this.fm 	= fm;
		this.facade = facade;
		this.user 	= user;
		
		// Actions
		actPDF = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Only UnauthorizedException is handled here, and the link stays enabled, so
					// the user can click again.
					facade.openPdf(fm,user,null);
				}
				catch (UnauthorizedException uEx) {
					// This panel is passed as the dialog's owner, so the message appears over it.
					ClientUtils.displayExpectedException(uEx,PnlVisuAccess.this);
				}
			}
		};
		
		actHTML = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					facade.openXhtml(fm,user,null);
        		}
        		catch (UnauthorizedException uEx) {
        			ClientUtils.displayExpectedException(uEx,PnlVisuAccess.this);
        		}
			} 
		};
		
		// The actions must exist before this call, because each link is built directly from its
		// action.
		initComponents();
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {

		hlPdf = new JXHyperlink(actPDF);
		hlHtml = new JXHyperlink(actHTML);

		hlPdf.setIcon(new ImageIcon(getClass().getResource("/org/dalrolio/enrich/client/common/pdf.png"))); // NOI18N
		hlPdf.setText("Visualiser au format PDF");

		hlHtml.setIcon(new ImageIcon(getClass().getResource("/org/dalrolio/enrich/client/common/html.png"))); // NOI18N
		hlHtml.setText("Afficher dans le navigateur");


		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// Both links share the left column. The trailing gap is at least 177 pixels and grows to
		// take the extra width.
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(hlPdf, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(hlHtml, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addContainerGap(177, Short.MAX_VALUE))
				);
		// The PDF link sits above the browser link. The bottom gap is at least 218 pixels, which
		// keeps the links at the top.
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(hlPdf, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(hlHtml, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(218, Short.MAX_VALUE))
				);
	}

    private JXHyperlink hlHtml;
    private JXHyperlink hlPdf;
}
