/*
 * Panel for a flux in the in-vote status. It offers three actions, each going through the
 * ServerFacade with the stored FluxModel and user: return the flux to editing, seal it, or save
 * the generated XML file locally. After a successful server call, the first two update the shared
 * FluxModel status, disable buttons here and call back into the owning EditFlux, which changes
 * annexe editing and refreshes its status view. Sealing disables every button in this panel and
 * asks the parent to disable everything. The save action keeps its last location in the parent, as
 * the other status panels do.
 */
package org.dalrolio.enrich.client.S560;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.dalrolio.enrich.auth.EnrichUser;
import org.dalrolio.enrich.auth.UnauthorizedException;
import org.dalrolio.enrich.client.S510.EditFlux;
import org.dalrolio.enrich.client.common.ClientUtils;
import org.dalrolio.enrich.client.facade.ServerFacade;
import org.dalrolio.enrich.errors.TotemException;
import org.dalrolio.enrich.errors.UnexpectedException;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;

public class PnlEnVote extends JPanel {

	/**
	 * The owning window, called for annexe editing, disabling, status refresh and the save
	 * dialog's location; it is also cast to a Component for the message dialog.
	 */
	private EditFlux		parent;
	private FluxModel		fm;
	private ServerFacade	facade;
	private EnrichUser 		user;
	
	private JLabel			lblCancelVote;
	private JButton			pbCancelVote;
	private JLabel			lblSceller;
	private JButton			pbSceller;
	private JLabel			lblGetFile;
	private JButton			pbGetFile;
	
	public PnlEnVote(EditFlux parent, FluxModel fm, ServerFacade facade, EnrichUser user) {
		
		this.parent = parent;
		this.fm = fm;
		this.facade = facade;
		this.user = user;
		
		initComponents();
	}
				     
	private void initComponents() {
		
		lblCancelVote = new JLabel();
		pbCancelVote = new JButton();
		lblSceller = new JLabel();
		pbSceller = new JButton();
		pbGetFile = new JButton();
		lblGetFile = new JLabel();

		lblCancelVote.setText("<html>Le document budgétaire était en cours de validation, mais les données doivent<br/>être modifiées. Il faut annuler la validation en cours pour pouvoir modifier les<br/>données, autres que les annexes signatures. Appuyez sur le bouton<br/>\"Annuler Validation en cours\".</html>");

		pbCancelVote.setText("Annuler Validation en cours");
		pbCancelVote.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				pbCancelVoteActionPerformed(evt);
			}
		});

		lblSceller.setText("<html>Si le document est voté, que vous avez modifié et complété les annexes si nécessaires<br> et que vous souhaitez le sceller en vue de l'envoi en préfecture, vous pouvez appuyer<br> sur le bouton « Valider et sceller le flux ». Suite à la validation, le flux ne sera plus modifiable.</html>");

		pbSceller.setText("Valider et sceller le flux");
		pbSceller.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				pbScellerActionPerformed(evt);
			}
		});

		pbGetFile.setText("Récupérer le fichier généré (pour le support)");
		pbGetFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				pbGetFileActionPerformed(evt);
			}
		});

		lblGetFile.setText("<html>Vous pouvez récupérer le fichier XML du document budgétaire en cours de validation<br>\n" +
							"en appuyant sur le bouton suivant.<br>\n" +
							"<span style=\"color: #D2691E\"><b>Point d'attention</b>: ce fichier n'est pas encore scellé, il ne peut donc être télétransmis<br> à la préfecture: il sera refusé par l'application Actes Budgétaires.</span><br>\n" +
							"Pour un envoi à la préfecture, veuillez au préalable sceller le document en appuyant sur le bouton ci-dessus.\n" +
							"</html>");
			
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addContainerGap()
					.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(lblCancelVote,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)
						.addComponent(pbCancelVote)
						.addComponent(lblSceller,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)
						.addComponent(pbSceller)
						.addComponent(lblGetFile,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)
						.addComponent(pbGetFile))
					.addContainerGap(226, Short.MAX_VALUE)
				)
			);
		// Vertical order: cancel label and button, a fixed 18-pixel gap, seal label and button,
		// another 18-pixel gap, then file label and button. Horizontally all six sit in one column
		// with a trailing gap of preferred size 226.
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(lblCancelVote,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(pbCancelVote)
						.addGap(18, 18, 18)
						.addComponent(lblSceller,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(pbSceller)
						.addGap(18, 18, 18)
						.addComponent(lblGetFile,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(pbGetFile)
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					)
				);
	}

	private void pbCancelVoteActionPerformed(ActionEvent evt) {
		try {
			// The server call comes before any local change, so an UnauthorizedException leaves
			// the panel and the FluxModel untouched.
			facade.setFluxEnCours(fm, user);
			pbCancelVote.setEnabled(false);
			lblCancelVote.setEnabled(false);
			fm.setStatut(FluxModel.STATUS_EN_COURS);
			// setAnnexesEditable returns whether the parent could reopen annexe editing in place;
			// on false, the user is told to close this window to edit the remaining annexes.
			if(!parent.setAnnexesEditable(true)) {
				// The cast requires the EditFlux instance to be a java.awt.Component at run time;
				// otherwise it throws ClassCastException.
				JOptionPane.showMessageDialog((Component) parent,
						"<html>Pour pouvoir accéder à l'édition des annexes autres<br/>que les arrêtés et signatures, vous devez fermer cette fenêtre</html>",
						"Information",
						JOptionPane.INFORMATION_MESSAGE);
			}
			parent.observeStatutVisualisationChange();
		} catch (UnauthorizedException ex) {
			ClientUtils.displayExpectedException(ex, SwingUtilities.getWindowAncestor(this));
		}
	}
	
	private void pbScellerActionPerformed(ActionEvent evt) {
		try {
			// A null date from the server counts as not sealed: nothing is disabled, the status is
			// kept and no message is shown here.
			Date dateScellement = facade.scellerFlux(fm, user);
			if(dateScellement != null) {
				// All three buttons are disabled, so cancelling, sealing again and retrieving the
				// file are no longer possible from this panel.
				pbCancelVote.setEnabled(false);
				pbSceller.setEnabled(false);
				pbGetFile.setEnabled(false);
				// The sealing date is stored before the status becomes STATUS_SCELLE, and both
				// before the parent is called, so the parent sees a sealed model together with its
				// date.
				fm.setDateScellement(dateScellement);
				fm.setStatut(FluxModel.STATUS_SCELLE);
				parent.disableAll();
				parent.observeStatutVisualisationChange();
			}
				
		} catch (UnauthorizedException ex) {
			ClientUtils.displayExpectedException(ex, SwingUtilities.getWindowAncestor(this));
		}
	}
	
	private void pbGetFileActionPerformed(ActionEvent evt) {

		JFileChooser jfc = new JFileChooser();
		// Lists folders and names ending in lowercase ".xml" only; the check is case-sensitive.
		jfc.addChoosableFileFilter(new FileFilter() {

			@Override
			public boolean accept(File f) { return f.isDirectory() || f.getName().endsWith(".xml"); }

			@Override
			public
			String getDescription() { return "Fichiers XML"; }
		});
		jfc.setMultiSelectionEnabled(false);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Opens in the parent's stored location when one exists.
		if(parent.getCurrentDirectory() != null)
			jfc.setCurrentDirectory(parent.getCurrentDirectory());
		
		if(jfc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {

			File target = jfc.getSelectedFile();
			parent.setCurrentDirectory(target);
			// The suffix is added only under a filter other than accept-all, and only if the name
			// does not already end in ".xml" in any case. For example, "vote" becomes "vote.xml"
			// and "vote.Xml" stays as it is.
			if((jfc.getFileFilter() != jfc.getAcceptAllFileFilter()) && (!target.getName().toUpperCase().endsWith(".XML")) )
				target = new File(target.getAbsolutePath()+".xml");
			
			try {
				// The file is opened only once the server has given its content, and is closed
				// on every path.
				byte[] data = facade.getFichierGenere(fm, user);
				try (FileOutputStream fos = new FileOutputStream(target)) {
					fos.write(data);
					fos.flush();
				}
			}
			catch(IOException ioEx) {
				// Disk errors become an UnexpectedException, while a TotemException from the
				// server is shown over the panel's window.
				throw new UnexpectedException(ioEx);
			} catch (TotemException ex) {
				ClientUtils.displayExpectedException(ex, SwingUtilities.getWindowAncestor(this));
			}
		}
	}
}
