package org.dalrolio.enrich.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;

import javax.swing.GroupLayout;
import javax.swing.JOptionPane;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXFrame;
import org.dalrolio.enrich.Starter;
import org.dalrolio.enrich.auth.EnrichUser;
import org.dalrolio.enrich.auth.UnauthorizedException;
import org.dalrolio.enrich.client.L500.PnlListFlux;
import org.dalrolio.enrich.client.common.ClientUtils;
import org.dalrolio.enrich.client.facade.ServerFacade;

public class FrmEnrichissement extends JXFrame {
    private static final Logger logger = Logger.getLogger(FrmEnrichissement.class);
    
    PnlListFlux pnl = null;
    
    boolean firstDisplay = true;
    
	private ServerFacade facade;
    
    private EnrichUser user;
    
    private String configFileName;

	public FrmEnrichissement(ServerFacade facade, String configFileName, EnrichUser user)
    {
        // The title stays "Totem" when no release is found. getVersion is overridable and runs
        // before this class's fields are assigned, so it must not use them.
        super("Totem", false);
        String release = getVersion();
        if (StringUtils.isNotBlank(release))
            setTitle("Totem - " + release);
        this.facade = facade;
        this.configFileName = configFileName;
        this.user = user;
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        
                // Without this role only an error dialog is shown. No components are built and pnl
                // stays null, so completeInitialization would throw NullPointerException. The
                // closing listener is not added either.
                if (!user.hasRole("FCT_LISDOCBUDG_GEST")) {
                    JOptionPane.showMessageDialog(null, "Droits insuffisants pour ouvrir ce composant", "Erreur", JOptionPane.ERROR_MESSAGE);
                } else {
                    initComponents();
                    // On intercepte la fermeture de la fenêtre pour quitter l'application :
                    addWindowListener(new WindowAdapter() {                        
                        @Override
                        public void windowClosing(WindowEvent e) {                        
                            // windowClosing runs before the DISPOSE_ON_CLOSE disposal, so closing
                            // this window ends the application through Starter with code 1.
                            Starter.runExit(1);
                        }
                    });
                    setLocationRelativeTo(null);
                }
    }

    protected void initComponents() {       

    	// An UnauthorizedException from the panel leaves pnl null and the content pane without a
    	// layout. Only the error message is shown.
    	try {	
	        pnl = new PnlListFlux(this,facade,user);
	   
	        GroupLayout layout = new GroupLayout(getContentPane());
	        getContentPane().setLayout(layout);
	        // Both groups give the panel a maximum of Short.MAX_VALUE, so it fills the frame in
	        // both directions when resized.
	        layout.setHorizontalGroup(
	            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
	            .addGroup(layout.createSequentialGroup()
		            .addComponent(pnl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
	            );
	        layout.setVerticalGroup(
	            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
	            .addGroup(layout.createSequentialGroup()
		            .addComponent(pnl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
	            );
	        pack();
	
	    }
		catch (UnauthorizedException uEx)
		{
			ClientUtils.displayExpectedException(uEx, this);
		}
    }
    
    public String getConfigFileName() {
    	return configFileName;
    }
    
    public void completeInitialization() {
        pnl.updateRepository();
    }
    
    
    /**
	 * Lecture de la version de TotEM (stockée dans le manifest du JAR).
	 * 
	 */
	protected String getVersion() {
		String ret = "";
		// On cherche, dans la liste des jar chargées par l'application,
		// totem-client et totem-xemelios et on lit la propriété Jar-Release 
		// dans le manifest de ces deux jar.
		
		// On obtient la liste des jar chargées par l'application.
		ClassLoader cl = getClass().getClassLoader();
		// On Java 9 and later the application class loader is not a URLClassLoader, so the version
		// is then the empty string.
		if (cl instanceof URLClassLoader) {
			URLClassLoader ucl = (URLClassLoader) cl;
			URL[] urls = ucl.getURLs();
			for (URL url : urls) {
				String externalForm = url.toExternalForm();
				// on ne s'intéresse qu'aux fichiers totem-client et totem-xemelios
				if (externalForm.contains("totem-client.jar") || externalForm.contains("totem-xemelios.jar")) {
					try {
						// on obtient un File à partir de l'URL (on utilise URI
						// pour la conversion afin d'assurer l'échappement des espaces...)
						File f = new File(url.toURI());
						// on ouvre le JAR à l'aide d'un JarFile, refermé une fois lu
						try (JarFile jarFile = new JarFile(f)) {
							// on récupère la valeur de la propriétés Jar-Release
							// dans l'attribut Component 
							ret = jarFile.getManifest().getAttributes("Component").getValue("Jar-Release");
						}
						logger.info("Version de TotEM : " + ret);
					} catch (URISyntaxException ex) {
						// invalid uri syntax
						logger.error(ex.getMessage(), ex);
					} catch (IOException ex) {
						// on ne trouve pas le JAR...
						logger.error(ex.getMessage(), ex);
					}
				}
			}
		}

		return ret;
	}


}
