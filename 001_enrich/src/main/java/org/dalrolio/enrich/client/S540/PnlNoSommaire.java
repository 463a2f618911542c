/*
 * Fixed Swing panel with a warning icon and a message. The message states that a budget document
 * flux needs summary data before any analysis or visualisation can be started. It holds no state
 * and no actions.
 */
package org.dalrolio.enrich.client.S540;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

public class PnlNoSommaire extends JPanel {

	public PnlNoSommaire() {
		super();
		initComponents();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		lblWarning = new JLabel();
		lblMessage = new JLabel();

		// Loaded from the classpath at an absolute path; if the resource is missing, getResource
		// returns null and building the icon fails.
		lblWarning.setIcon(new ImageIcon(getClass().getResource("/org/dalrolio/enrich/client/common/dialog-warning.png"))); // NOI18N

		// Rendered as HTML because the text starts with the html tag, so each br tag breaks the
		// line.
		lblMessage.setText("<html>Dans un flux Document Budgétaire, le sommaire est obligatoire.<br/>Vous devez, avant de pouvoir lancer une analyse ou une<br/>visualisation, saisir des données de sommaire.</html>"); // NOI18N

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// The icon and the message sit side by side, with a trailing horizontal gap of at least 66
		// pixels.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap().addComponent(lblWarning).addPreferredGap(
						LayoutStyle.ComponentPlacement.RELATED).addComponent(lblMessage, GroupLayout.PREFERRED_SIZE,
						GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap(66, Short.MAX_VALUE)));
		// The parallel group includes a gap preferring 75 pixels, so the preferred height is at
		// least 75 pixels even when the labels are shorter.
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0, 75, Short.MAX_VALUE).addGroup(
				layout.createSequentialGroup().addContainerGap().addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(lblMessage, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(lblWarning)).addContainerGap(
						GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
	}// </editor-fold>//GEN-END:initComponents
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JLabel lblMessage;
	private JLabel lblWarning;
	// End of variables declaration//GEN-END:variables
}
