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
		this("<html>La visualisation du flux n'est pas disponible.<br/>Vous devez lancer le processus de visualisation (« Visualiser le flux »)<br/>avant de pouvoir valider et sceller le flux.</html>");
	}

	/** The other static message panels of PnlVoter show their own text in the same layout. */
	protected PnlUnavailable(String message) {
		initComponents(message);
	}

	private void initComponents(String message) {
		lbl = new JLabel();

		lbl.setText(message);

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
