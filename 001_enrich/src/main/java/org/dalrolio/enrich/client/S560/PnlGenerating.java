package org.dalrolio.enrich.client.S560;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Static panel with no actions, shown by PnlVoter while the visualisation is being generated, for
 * instance right after sealing. It offers no new generation, so a running seal is left alone.
 */
public class PnlGenerating extends JPanel {

	private JLabel lbl;

	public PnlGenerating() {
		initComponents();
	}

	private void initComponents() {
		lbl = new JLabel();

		lbl.setText("<html>L'actualisation de la visualisation est en cours.<br/>Il vous faut patienter quelques minutes pour obtenir le résultat.<br/>Cet écran sera rafraichi automatiquement dès que les fichiers de visualisation<br/>seront disponibles.</html>");

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(lbl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(lbl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}
}
