/*
 * Swing panel telling the user that the flux report still has to be generated, with a link that
 * asks the server facade to open it. The action is built in the constructor before initComponents
 * attaches it to the link. It passes on the facade, flux model and user given to the constructor.
 */
package org.dalrolio.enrich.client.S540;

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
import org.dalrolio.enrich.client.common.ClientUtils;
import org.dalrolio.enrich.client.facade.ServerFacade;
import org.dalrolio.enrich.errors.TotemException;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;

public class PnlGeneratingRapport extends JPanel {

	/**
	 * Built before initComponents, which attaches it to hkRun.
	 */
	private Action runGeneration;
	private ServerFacade facade;
	private FluxModel fm;
	private EnrichUser user;

	public PnlGeneratingRapport(ServerFacade facade, FluxModel fm, EnrichUser user) {
		super();
		this.facade = facade;
		this.fm = fm;
		this.user = user;

		runGeneration = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The link is disabled at the click and is enabled again when opening the report
				// fails.
				hkRun.setEnabled(false);
				// The report is opened in a later event on the event dispatch thread, after this
				// click handler has returned.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						try {
							// After a successful call the link stays disabled; only a
							// TotemException enables it again.
							PnlGeneratingRapport.this.facade.openRapport(PnlGeneratingRapport.this.fm, PnlGeneratingRapport.this.user);
						} catch (TotemException ex) {
							hkRun.setEnabled(true);
							// Displayed with no parent window given.
							ClientUtils.displayExpectedException(ex, null);
						}
					}
				});
			}
		};

		initComponents();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		lblMessage = new JLabel();
		hkRun = new JXHyperlink();

		lblMessage.setText("<html>La génération du rapport doit être effectuée.<br/>Cliquez sur le lien ci-dessous pour effectuer cette tâche, le<br/>rapport s'ouvrira automatiquement dans votre navigateur.</html>"); // NOI18N

		// setAction must come before setIcon and setText: it copies the action's properties onto
		// the link, and this action has no name or icon, so calling it afterwards would clear
		// both.
		hkRun.setAction(runGeneration);
		hkRun.setIcon(new ImageIcon(getClass().getResource("/org/dalrolio/enrich/client/common/roue.gif"))); // NOI18N
		hkRun.setText("Lancer l'analyse");

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// The message and the link are stacked at the left margin, with a trailing horizontal gap
		// of at least 27 pixels.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap().addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(lblMessage, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(hkRun,
								GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addContainerGap(
						27, Short.MAX_VALUE)));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap().addComponent(lblMessage, GroupLayout.PREFERRED_SIZE,
						GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(
						LayoutStyle.ComponentPlacement.RELATED).addComponent(hkRun, GroupLayout.PREFERRED_SIZE,
						GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
	}// </editor-fold>//GEN-END:initComponents
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JXHyperlink hkRun;
	private JLabel lblMessage;
	// End of variables declaration//GEN-END:variables
}
