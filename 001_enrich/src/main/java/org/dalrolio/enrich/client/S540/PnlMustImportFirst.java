/*
 * Fixed Swing panel with a warning icon and two labels. They tell the user that the budget lines
 * and header block of the flux must be imported before it can be visualised or analysed. It holds
 * no state and no actions; all of its content is set in initComponents.
 */
package org.dalrolio.enrich.client.S540;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

public class PnlMustImportFirst extends JPanel {

	public PnlMustImportFirst() {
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
		lblExplanation = new JLabel();
		lblInstruction = new JLabel();

		// Loaded from the classpath at an absolute path; if the resource is missing, getResource
		// returns null and building the icon fails.
		lblWarning.setIcon(new ImageIcon(getClass().getResource("/org/dalrolio/enrich/client/common/dialog-warning.png"))); // NOI18N

		// The leading html tag makes the label render this text as HTML, so each br tag starts a
		// new line.
		lblExplanation.setText("<html>Pour visualiser ou analyser un flux, un « import des lignes budgétaires<br/>d'un flux et du bloc d'entête » doit être effectué au préalable. <br/>Ce n'est pas le cas. </html>"); // NOI18N

		lblInstruction.setText("<html>Vous devez faire un « import des lignes budgétaires d'un flux et du bloc<br/>d'entête » </html>"); // NOI18N

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// Horizontally, the icon sits left of a column holding the instruction and the
		// explanation, with a trailing gap of at least 23 pixels.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap().addComponent(lblWarning).addPreferredGap(
						LayoutStyle.ComponentPlacement.RELATED).addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(lblInstruction, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(lblExplanation, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addContainerGap(23, Short.MAX_VALUE)));
		// Vertically, the explanation shares the top row with the icon, and the instruction sits
		// below them after a fixed 18-pixel gap.
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap().addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(lblExplanation, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(lblWarning)).addGap(18, 18, 18)
						.addComponent(lblInstruction, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
	}// </editor-fold>//GEN-END:initComponents
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JLabel lblExplanation;
	private JLabel lblInstruction;
	private JLabel lblWarning;
	// End of variables declaration//GEN-END:variables
}
