package org.dalrolio.enrich.client.S560;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Static panel with no actions, shown by PnlVoter while the visualisation is not available: a flux
 * is validated only once its visualisation has been generated.
 */
public class PnlUnavailable extends JPanel {

	private JLabel lbl;

	public PnlUnavailable() {
		initComponents();
	}

	private void initComponents() {
		lbl = new JLabel();

		lbl.setText("<html>La visualisation du flux n'est pas disponible.<br/>Vous devez lancer le processus de visualisation (« Visualiser le flux »)<br/>avant de pouvoir valider et sceller le flux.</html>");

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
