/*
 * Panel for a flux still being edited, with one action that moves the flux to the in-vote status
 * and one that saves the generated XML file from the server to a local file. Both actions go
 * through the ServerFacade with the stored FluxModel and user. The vote action then updates the
 * shared FluxModel status and tells the owning EditFlux to lock the annexes and refresh its status
 * display. The EditFlux also holds the last chosen location, which the save dialog reads when it
 * opens and updates when the user approves.
 */
package org.dalrolio.enrich.client.S560;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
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

public class PnlEnCours extends JPanel {

	/**
	 * The owning window, called to change annexe editing and status display, and to read and store
	 * the save dialog's location.
	 */
	private EditFlux		parent;
	private FluxModel		fm;
	private ServerFacade	facade;
	private EnrichUser 		user;
	
	private JLabel			lblVoter;
	private JLabel			lblGetFile;
	private JButton			pbGetFile;
	private JButton			pbVoter;
	
	public PnlEnCours(EditFlux parent, FluxModel fm, ServerFacade facade, EnrichUser user) {
		
		this.parent = parent;
		this.fm = fm;
		this.facade = facade;
		this.user = user;
		
		initComponents();
	}
				      
	private void initComponents() {
		lblVoter = new JLabel();
		pbVoter = new JButton();
		pbGetFile = new JButton();
		lblGetFile = new JLabel();

		lblVoter.setText("<html>Si vous souhaitez figer le flux suite à une impression pdf car vous allez le<br/>valider, appuyez sur le bouton « Validation en cours ». Le contenu d'un<br/>flux dont le statut est « Validation en cours » ne peut être modifié, si ce<br/>n'est le contenu des annexes signatures.</html>");

		pbVoter.setText("Validation en cours");
		pbVoter.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				pbVoterActionPerformed(evt);
			}
		});

		pbGetFile.setText("Récupérer le fichier généré (pour le support)");
		pbGetFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				pbGetFileActionPerformed(evt);
			}
		});

		lblGetFile.setText("<html>Vous pouvez récupérer le fichier XML du document budgétaire en cours de validation<br> en appuyant sur le bouton suivant.<br> <span style=\"color: #D2691E\"><b>Point d'attention</b>: ce fichier n'est pas encore scellé, il ne peut donc être télétransmis<br> à la préfecture: il sera refusé par l'application Actes Budgétaires.</span><br> Pour un envoi à la préfecture, veuillez au préalable valider (et sceller) le document en appuyant sur le bouton ci-dessus. </html>");
		
		// Horizontally, all four components share one leading-aligned column. Vertically the order
		// is vote label, vote button, file label, file button, ending with a bottom gap of
		// preferred size 69 that may grow.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(lblVoter,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)
					.addComponent(pbVoter)
					.addComponent(pbGetFile)
					.addComponent(lblGetFile,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)
				)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			)
		);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblVoter,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addComponent(pbVoter)
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addComponent(lblGetFile,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(pbGetFile)
					.addContainerGap(69, Short.MAX_VALUE)
				)
			);
	}

	private void pbVoterActionPerformed(ActionEvent evt) {
		try {
			// The server call comes first, so if it throws UnauthorizedException the local status,
			// the buttons and the annexes stay as they were and only the error is shown.
			facade.setFluxEnVote(fm, user);
			fm.setStatut(FluxModel.STATUS_EN_VOTE);
			// Disabling the button and its label stops a second vote request from this panel.
			pbVoter.setEnabled(false);
			lblVoter.setEnabled(false);
			parent.setAnnexesEditable(false);
			// Called after fm's status is set, so anything the parent reads from fm already shows
			// STATUS_EN_VOTE.
			parent.observeStatutVisualisationChange();
		} catch (UnauthorizedException ex) {
			ClientUtils.displayExpectedException(ex, SwingUtilities.getWindowAncestor(this));
		}
	}
	
	private void pbGetFileActionPerformed(ActionEvent evt) {

		JFileChooser jfc = new JFileChooser();
		// The filter shows folders and names ending in lowercase ".xml"; endsWith is
		// case-sensitive, so a name such as "BUDGET.XML" is not listed under it.
		jfc.addChoosableFileFilter(new FileFilter() {

			@Override
			public boolean accept(File f) { return f.isDirectory() || f.getName().endsWith(".xml"); }

			@Override
			public
			String getDescription() { return "Fichiers XML"; }
		});
		jfc.setMultiSelectionEnabled(false);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Opens in the location last stored by the parent if there is one, and otherwise in the
		// chooser's default directory.
		if(parent.getCurrentDirectory() != null)
			jfc.setCurrentDirectory(parent.getCurrentDirectory());
		
		if(jfc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {

			File target = jfc.getSelectedFile();
			// The parent gets the file as chosen, before any extension is added.
			parent.setCurrentDirectory(target);
			// ".xml" is added only when a filter other than accept-all is active and the name
			// lacks the suffix in any case. So "budget" becomes "budget.xml", "budget.XML" is
			// kept, and under the all-files filter "budget" stays as typed.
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
				// A local write failure is rethrown wrapped in UnexpectedException, while a
				// TotemException from the server is shown to the user over the panel's window.
				throw new UnexpectedException(ioEx);
			} catch (TotemException ex) {
				ClientUtils.displayExpectedException(ex, SwingUtilities.getWindowAncestor(this));
			}
			
		}
	}
}
