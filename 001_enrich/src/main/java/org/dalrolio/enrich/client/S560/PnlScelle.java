/*
 * Panel for a sealed flux, with a single button that asks the server for the generated XML file
 * and saves it where the user chooses. The save dialog opens in the location kept by the owning
 * EditFlux and stores the new choice there. The file is written only after the server has returned
 * its content.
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
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import org.dalrolio.enrich.auth.EnrichUser;
import org.dalrolio.enrich.client.S510.EditFlux;
import org.dalrolio.enrich.client.common.ClientUtils;
import org.dalrolio.enrich.client.facade.ServerFacade;
import org.dalrolio.enrich.errors.TotemException;
import org.dalrolio.enrich.errors.UnexpectedException;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;

public class PnlScelle extends JPanel {

	private EditFlux		parent;
	private FluxModel		fm;
	private ServerFacade	facade;
	private EnrichUser 		user;
	
	private JButton			pbGetFile;
	
	public PnlScelle(EditFlux parent, FluxModel fm, ServerFacade facade, EnrichUser user) {
		
		this.parent = parent;
		this.fm = fm;
		this.facade = facade;
		this.user = user;
		
		initComponents();
	}
				    
	private void initComponents() {
		pbGetFile = new JButton();

		pbGetFile.setText("Récupérer le fichier généré");
		pbGetFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				pbGetFileActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// The lone button sits at the top left, with a trailing horizontal gap of preferred size
		// 211 and a bottom gap that absorbs any extra height.
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(pbGetFile)
				.addContainerGap(211, Short.MAX_VALUE)
				)
			);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addContainerGap()
					.addComponent(pbGetFile)
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					)
				);
	}

	private void pbGetFileActionPerformed(ActionEvent evt) {

		JFileChooser jfc = new JFileChooser();
		// Shows folders and names ending in lowercase ".xml"; the match is case-sensitive.
		jfc.addChoosableFileFilter(new FileFilter() {

			@Override
			public boolean accept(File f) { return f.isDirectory() || f.getName().endsWith(".xml"); }

			@Override
			public
			String getDescription() { return "Fichiers XML"; }
		});
		jfc.setMultiSelectionEnabled(false);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if(parent.getCurrentDirectory() != null)
			jfc.setCurrentDirectory(parent.getCurrentDirectory());
		
		if(jfc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {

			File target = jfc.getSelectedFile();
			// The location is stored from the chosen file before any suffix is added.
			parent.setCurrentDirectory(target);
			// ".xml" is appended only when a filter other than accept-all is active and the name
			// lacks the suffix in any case. For example, "final" becomes "final.xml" and
			// "final.XML" is kept.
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
				// Disk errors are rethrown wrapped in UnexpectedException. A TotemException is
				// shown with this panel passed as the component, not its window ancestor as in the
				// other status panels.
				throw new UnexpectedException(ioEx);
			} catch (TotemException ex) {
				ClientUtils.displayExpectedException(ex, this);
			}
		}
	}
}
