/*
 * Modal dialog that edits a properties configuration file through a set of tabbed editor panels.
 * Each time it is shown it reloads the file, builds fresh editors from it and picks the tabs from
 * the odm.totem.facade property. Switching mode first gathers the current edits and then rebuilds
 * the tabs. Saving gathers the properties from the editors, writes them over the file and closes
 * the dialog with OK. Cancelling, pressing Escape or closing the window leaves the result at
 * Cancel. showDialog returns only once the dialog is hidden, because the dialog is modal.
 */
package org.dalrolio.enrich.client.L500;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;

import org.dalrolio.enrich.client.FrmEnrichissement;
import org.dalrolio.enrich.config.ParametersEditor;
import org.dalrolio.enrich.config.PnlParamGener;
import org.dalrolio.enrich.config.PnlParamsDsc;
import org.dalrolio.enrich.config.PnlParamsMode;
import org.dalrolio.enrich.config.PnlParamsPrintComp;
import org.dalrolio.enrich.errors.UnexpectedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DlgParameters extends JDialog {

	private static final Logger logger = LoggerFactory.getLogger(DlgParameters.class);

	/**
	 * Internal keys of the editors map; they are never written to the configuration file.
	 */
	private static final String KEY_EDITOR_MODE = "EDITOR_MODE";
	private static final String KEY_EDITOR_STD_GENERAL = "EDITOR_STD_GENERAL";
	private static final String KEY_EDITOR_DSC = "EDITOR_DSC";
	private static final String KEY_EDITOR_PRINT_COMP = "EDITOR_PRINT_COMP";
	private static final String KEY_EDITOR_HTTP_GENERAL = "EDITOR_HTTP_GENERAL";

	
    private String configFilename;
    
    private boolean atStartup;
	
	public static enum DialogResult {
		OK, Cancel
	}
	
	//action annuler 
	private Action cancelAction = null;
	
	private Properties props;
	
	private HashMap<String, ParametersEditor> editors;
	
	/**
	 * Starts as Cancel, so only a successful save in pbOkActionPerformed turns it into OK.
	 */
	private DialogResult result = DialogResult.Cancel;

    /** Creates new form DlgParameters */
    public DlgParameters(FrmEnrichissement parent) {
    	// Uses the parent's configuration file name, with atStartup false.
    	this(parent, parent.getConfigFileName(), false);
    }

    

    /**
     * Constructeur de la fenêtre de paramètres de TotEM, dont le contenu est lu dans le fichier de configuration à l'affichage.
     * @param configFilename
     */
    public DlgParameters(FrmEnrichissement parent, String configFilename, boolean atStartup) {
    	// The dialog is modal, so setVisible(true) blocks until it is hidden, which is what lets
    	// showDialog return the final result.
    	super(parent, true);
    	this.configFilename = configFilename;
    	this.atStartup = atStartup;
    	// Built before initComponents, because initComponents binds pbCancel to this action.
    	cancelAction = new AbstractAction("Annuler")
    	{
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent evt)
    		{
    			result = DialogResult.Cancel;
    			setVisible(false);
    		}
    	};
    	
        initComponents();
        // At startup the save button reads "Continuer", and pbOkActionPerformed then skips the
        // restart notice.
        if (atStartup) {
        	pbOk.setText("Continuer");
        }
        setLocationRelativeTo(parent);
    }
    
    public DialogResult showDialog() {
   		setVisible(true);
    	return result;
    }	

    public void setVisible(boolean visible) {
    	// Each show reads the file again and builds new editors, so edits that were cancelled are
    	// not kept for the next show; an unreadable file raises UnexpectedException and the dialog
    	// is not shown.
    	if (visible) {
    		// on récupère le contenu du fichier de configuration de propriétés
			File f = new File(configFilename);
			props = new Properties();
			try (FileInputStream in = new FileInputStream(f)) {
				props.load(in);
			} catch (IOException ex) {
				throw new UnexpectedException(ex);
			}
    		// Order matters: the editors need props loaded, and initTabs needs both the editors
    		// and props.
    		initEditors();
        	initTabs();
    	}
    	super.setVisible(visible);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        pbCancel = new JButton();
        pbOk = new JButton();
        tab = new JTabbedPane();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Paramètres de configuration");

        pbCancel.setAction(cancelAction);
        pbCancel.setText("Annuler");

        pbOk.setMnemonic('E');
        pbOk.setText("Enregistrer");
        pbOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pbOkActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(tab, GroupLayout.DEFAULT_SIZE, 967, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(pbOk)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(pbCancel)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(tab, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(pbCancel)
                    .addComponent(pbOk))
                .addContainerGap())
        );
        pack();
    }//GEN-END:initComponents

    // Code for dispatching events from components to event handlers.

    private void pbOkActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_pbOkActionPerformed
    	// readPropertiesFromTabs replaces props with a new Properties built only from the editors,
    	// so the file is rewritten with exactly those keys, and keys no editor returns are
    	// dropped.
    	readPropertiesFromTabs();
		File propFile = new File(configFilename);
		
		try (FileOutputStream fos = new FileOutputStream(propFile)) {
			// A null comment means Properties.store writes only its timestamp line as a header.
			props.store(fos, null);
			if (!atStartup) {
		    	JOptionPane.showMessageDialog(this, "<html>La configuration a été modifiée." +
		    			"<br><span style=\"color: red\">Veuillez quitter puis redémarrer TOTEM pour que vos modifications soient prises en compte.</span></html>", "Information", JOptionPane.INFORMATION_MESSAGE);			
			}
			// Reached only after a successful write; on an IOException the dialog stays open and
			// the result keeps its previous value.
			result = DialogResult.OK;
			setVisible(false);
		}
		catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
			JOptionPane.showMessageDialog(this, "Les paramètres n'ont pu être enregistrés : " + ex.getMessage(), "Erreur", JOptionPane.ERROR_MESSAGE);
			return;
		}
    }//GEN-LAST:event_pbOkActionPerformed
	
    protected JRootPane createRootPane() {
        // WHEN_IN_FOCUSED_WINDOW makes Escape cancel the dialog whatever component inside it has
        // focus.
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        JRootPane rp = new JRootPane();
        // appelée par le constructeur parent, avant la création de cancelAction :
        // on délègue donc à l'action au moment de la frappe
        rp.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                if (cancelAction != null) {
                    cancelAction.actionPerformed(evt);
                }
            }
        }, "CANCEL", ks,
            JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rp;
    }
    
    private void optModeClientActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_optModeClientActionPerformed
    	// initTabs reads odm.totem.facade from the props just rebuilt from the editors, so the
    	// tabs follow the mode the user has just chosen.
    	readPropertiesFromTabs();
    	initTabs();
    }
    
    private void optModeStandaloneActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_optModeStandaloneActionPerformed
    	readPropertiesFromTabs();
    	initTabs();
    }
	
    /**
     * Code d'initialisation des onglets
     *
     */
    protected void initEditors() {
    	// A new map on each show, so editors never carry state over from an earlier display.
    	editors = new HashMap<String, ParametersEditor>();
    	// on crée les panels et on pose les gestionnaires d'événements
    	PnlParamsMode pnlMode = new PnlParamsMode();
    	pnlMode.optModeStandalone.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                optModeStandaloneActionPerformed(evt);
            }
        });
        pnlMode.optModeClient.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                optModeClientActionPerformed(evt);
            }
        });
    	editors.put(KEY_EDITOR_MODE, pnlMode);
    	
    	PnlParamGener pnlGen = new PnlParamGener();
    	editors.put(KEY_EDITOR_STD_GENERAL, pnlGen);
    	
    	PnlParamsDsc pnlDsc = new PnlParamsDsc();
    	editors.put(KEY_EDITOR_DSC, pnlDsc);
    	
    	PnlParamsPrintComp pnlPrintComp = new PnlParamsPrintComp();
    	editors.put(KEY_EDITOR_PRINT_COMP, pnlPrintComp);
    	
    	PnlParamGenerClient pnlGenClient = new PnlParamGenerClient();
    	editors.put(DlgParameters.KEY_EDITOR_HTTP_GENERAL, pnlGenClient);
    	
    	// on insère les propriétés dans chaque éditeur
    	Iterator<ParametersEditor> iter = editors.values().iterator();
    	while (iter.hasNext()) {
    		ParametersEditor editor = iter.next();
    		// Every editor gets the same Properties instance that was loaded from the file.
    		editor.setProperties(props);
    	}
    	
    }
    
    protected void initTabs() {
    	// Clears the tabs first, so calling it again after a mode change does not add duplicate
    	// tabs.
    	tab.removeAll();
    	
    	tab.addTab("Mode", (Component) editors.get(KEY_EDITOR_MODE));
    	
    	// A missing key counts as "basic". Basic gives four tabs: Mode, Général, DSC and PRINT
    	// COMP. Any other value gives Mode plus a Général tab backed by the client panel.
    	boolean isBasicFacade = "basic".equals(props.getProperty("odm.totem.facade", "basic"));
    	if (isBasicFacade)
    	{
    		tab.addTab("Général", (Component) editors.get(KEY_EDITOR_STD_GENERAL));
    		tab.addTab("DSC", (Component) editors.get(KEY_EDITOR_DSC));
    		tab.addTab("PRINT COMP", (Component) editors.get(KEY_EDITOR_PRINT_COMP));
    	}
    	else
    	{
    		tab.addTab("Général", (Component) editors.get(KEY_EDITOR_HTTP_GENERAL));
    	}
    }
    
    /**
     * The five proxy keys; readPropertiesFromTabs keeps them only from editors that are shown in a
     * tab.
     */
    private boolean isSharedProperty(String propName) {
    	return "odm.totem.proxy.server".equals(propName) 
    	|| "odm.totem.proxy.port".equals(propName)
    	|| "odm.totem.proxy.user".equals(propName)
    	|| "odm.totem.proxy.password".equals(propName)
    	|| "odm.totem.proxy.domain".equals(propName);
    }
    
    /**
     * Visits every editor, whether or not it is shown. A shown editor's properties are all copied.
     * A hidden editor's properties are copied except the shared proxy keys. For example, when the
     * client Général tab is shown, a proxy port returned by the hidden standard Général panel is
     * skipped, so the shown panel's value is the one that gets saved, whatever order the HashMap
     * gives.
     */
    private void readPropertiesFromTabs() {
    	props = new Properties();
    	Iterator<ParametersEditor> iter = editors.values().iterator();
    	while (iter.hasNext()) {
    		ParametersEditor pe = iter.next();
    		Properties p = pe.getEditedProperties();
    		// is the current editor relevant
    		boolean isRelevant = tab.indexOfComponent((Component)pe) != -1;
    		Iterator<String> propNames = p.stringPropertyNames().iterator();
    		while (propNames.hasNext()) {
    			String pName = propNames.next();
    			if (isRelevant || !isSharedProperty(pName)) {
    				props.setProperty(pName, p.getProperty(pName));
    			}
    		}
    	}
    }
	
    // Variables declaration//GEN-BEGIN:variables
    private JButton pbCancel;
    private JButton pbOk;
    private JTabbedPane tab;
    // End of variables declaration//GEN-END:variables

}
