/*
 * Swing panel for editing the application settings: working and temporary directories, schema
 * cache size, thread count, update URL and proxy access. The caller pushes a Properties object in
 * through setProperties, the user edits the fields, and the caller reads a new Properties object
 * back through getEditedProperties. Proxy fields are loaded through ParamsUtils.getProxyConfig, so
 * they may come from the DSC keys, but they are always written back under the TOTEM keys. The
 * constructor must call initComponents first, because every field it configures is created there.
 */
package org.dalrolio.enrich.config;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.ParseException;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

import org.dalrolio.enrich.Constants;
import org.dalrolio.enrich.auth.ParamsUtils;

/**
 * Classe permettant de définir les paramètres de configuration de l'application
 */
public class PnlParamGener extends JPanel implements ParametersEditor
{

    private JTextField dfDomaine;
    /**
     * Accepts integers through the ChampFormatter set in the constructor; its text is saved under
     * the thread-pool-size key.
     */
    private JFormattedTextField dfMaxConcurrentThreads;
    /**
     * Read as a char array in getEditedProperties, so unlike the other fields its value is not
     * trimmed.
     */
    private JPasswordField dfPassword;
    /**
     * Plain text field with no number check, so any text typed here is saved as the proxy port.
     */
    private JTextField dfPortProxy;
    /**
     * Hidden by the constructor, yet still filled by setProperties and read by
     * getEditedProperties, so a loaded cache size passes through unchanged.
     */
    private JFormattedTextField dfSchemaCacheSize;
    private JTextField dfServeurProxy;
    private JTextField dfUrl;
    private JTextField dfUtilisateur;
    private JTextField dfWorkDir;
    private JTextField dfWorkDirTmp;
    private JLabel lblMaxThreads;
    /**
     * Nested panel with its own GroupLayout, placed as a single block inside the main layout.
     */
    private JPanel pnlProxy;
    private JLabel lblCacheSize;
    private JLabel lblDomaine;
    private JLabel lblMotDePasse;
    private JLabel lblPortProxy;
    private JLabel lblServeurProxy;
    private JLabel lblUrl;
    private JLabel lblUtilisateur;
    private JLabel lblWorkDir;
    private JLabel lblWorkDirTmp;
    private JButton pbChooseDir;
    private JButton pbChooseDirTmp;

    public PnlParamGener()
    {
        initComponents();
        // One formatter and one factory are shared by both numeric fields, so both parse to
        // Integer and align the same way.
        ChampFormatter formatter = new ChampFormatter();
        JFormattedTextField.AbstractFormatterFactory factory = new DefaultFormatterFactory(formatter);
        dfSchemaCacheSize.setFormatterFactory(factory);
        // The formatter reports RIGHT, so numbers are right-aligned in the field.
        dfSchemaCacheSize.setHorizontalAlignment(formatter.getHorizontalAlignment());

        dfMaxConcurrentThreads.setFormatterFactory(factory);
        dfMaxConcurrentThreads.setHorizontalAlignment(formatter.getHorizontalAlignment());

        // Label and field are hidden together; they keep their place in both layout groups so
        // GroupLayout still finds them.
        lblCacheSize.setVisible(false);
        dfSchemaCacheSize.setVisible(false);
    }

    /**
     * Builds the widgets and two GroupLayouts: one for the proxy box pnlProxy and one for the main
     * panel. Every component must appear in both the horizontal and the vertical groups, or
     * GroupLayout fails at layout time.
     */
    private void initComponents()
    {

        lblWorkDir = new JLabel();
        dfWorkDir = new JTextField();
        pbChooseDir = new JButton();
        lblCacheSize = new JLabel();
        dfSchemaCacheSize = new JFormattedTextField();
        lblMaxThreads = new JLabel();
        dfMaxConcurrentThreads = new JFormattedTextField();
        lblUrl = new JLabel();
        dfUrl = new JTextField();
        pnlProxy = new JPanel();
        lblServeurProxy = new JLabel();
        dfServeurProxy = new JTextField();
        lblPortProxy = new JLabel();
        dfPortProxy = new JTextField();
        lblUtilisateur = new JLabel();
        dfUtilisateur = new JTextField();
        lblMotDePasse = new JLabel();
        dfPassword = new JPasswordField();
        lblDomaine = new JLabel();
        dfDomaine = new JTextField();
        lblWorkDirTmp = new JLabel();
        dfWorkDirTmp = new JTextField();
        pbChooseDirTmp = new JButton();

        lblWorkDir.setText("Dossier de travail"); // NOI18N

        pbChooseDir.setText("..."); // NOI18N
        // The anonymous listener only forwards to pbChooseDirActionPerformed, which holds the
        // dialog logic.
        pbChooseDir.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                pbChooseDirActionPerformed(evt);
            }
        });

        lblCacheSize.setText("Taille du cache de schéma"); // NOI18N

        lblMaxThreads.setText("Nombre maximal de Threads de calcul");

        lblUrl.setText("URL de mise à jour");

        pnlProxy.setBorder(BorderFactory.createTitledBorder("Proxy")); // NOI18N

        lblServeurProxy.setText("Serveur"); // NOI18N

        lblPortProxy.setText("Port"); // NOI18N

        // Five columns give the port field its preferred width; the horizontal group fixes it at
        // PREFERRED_SIZE, so it does not grow with the panel.
        dfPortProxy.setColumns(5);

        lblUtilisateur.setText("Utilisateur"); // NOI18N

        lblMotDePasse.setText("Mot de passe"); // NOI18N

        lblDomaine.setText("Domaine"); // NOI18N

        GroupLayout pnlProxyLayout = new GroupLayout(pnlProxy);
        pnlProxy.setLayout(pnlProxyLayout);
        // Two columns: labels on the left, fields on the right. The server field shares its row
        // with the port label and port field. Fields have preferred widths of 416 or 541 and a
        // maximum of Short.MAX_VALUE, so they take up extra width when the panel is resized.
        pnlProxyLayout.setHorizontalGroup(pnlProxyLayout.createParallelGroup(Alignment.LEADING).addGroup(
            pnlProxyLayout
                .createSequentialGroup()
                .addContainerGap()
                .addGroup(
                    pnlProxyLayout
                        .createParallelGroup(Alignment.LEADING)
                        .addComponent(lblServeurProxy)
                        .addComponent(lblUtilisateur)
                        .addComponent(lblMotDePasse)
                        .addComponent(lblDomaine))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(
                    pnlProxyLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(
                            pnlProxyLayout
                                .createSequentialGroup()
                                .addComponent(dfServeurProxy, GroupLayout.DEFAULT_SIZE, 416, Short.MAX_VALUE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(lblPortProxy)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(dfPortProxy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                    GroupLayout.PREFERRED_SIZE))
                        .addComponent(dfUtilisateur, GroupLayout.DEFAULT_SIZE, 541, Short.MAX_VALUE)
                        .addComponent(dfPassword, GroupLayout.DEFAULT_SIZE, 541, Short.MAX_VALUE)
                        .addComponent(dfDomaine, GroupLayout.DEFAULT_SIZE, 541, Short.MAX_VALUE))
                .addContainerGap()));
        // Each row is a BASELINE group so labels line up with their text. The final container gap
        // can grow without limit, which keeps the rows packed at the top of the proxy box.
        pnlProxyLayout.setVerticalGroup(pnlProxyLayout.createParallelGroup(Alignment.LEADING).addGroup(
            pnlProxyLayout
                .createSequentialGroup()
                .addContainerGap()
                .addGroup(
                    pnlProxyLayout
                        .createParallelGroup(Alignment.BASELINE)
                        .addComponent(lblServeurProxy)
                        .addComponent(dfServeurProxy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                            GroupLayout.PREFERRED_SIZE).addComponent(dfPortProxy, GroupLayout.PREFERRED_SIZE,
                            GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(lblPortProxy))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(
                    pnlProxyLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblUtilisateur)
                        .addComponent(dfUtilisateur, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                            GroupLayout.PREFERRED_SIZE)).addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(
                    pnlProxyLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblMotDePasse)
                        .addComponent(dfPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                            GroupLayout.PREFERRED_SIZE)).addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(
                    pnlProxyLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblDomaine)
                        .addComponent(dfDomaine, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                            GroupLayout.PREFERRED_SIZE)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        lblWorkDirTmp.setText("Dossier de travail temporaire"); // NOI18N

        pbChooseDirTmp.setText("..."); // NOI18N
        pbChooseDirTmp.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                pbChooseDirTmpActionPerformed(evt);
            }
        });

        // Main layout of this panel. The proxy box appears in it as a single component.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // Each row is a sequential group of a label, a stretchable field and, for the directory
        // rows, a chooser button with a zero gap. The two directory rows are placed side by side.
        // pnlProxy spans the full width. The order here does not set the vertical position; that
        // comes from the vertical group.
        layout.setHorizontalGroup(layout
            .createParallelGroup(Alignment.LEADING)
            .addGroup(
                layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(
                        layout.createParallelGroup(Alignment.LEADING)
                            .addGroup(
                                layout.createSequentialGroup().addComponent(lblWorkDir).addPreferredGap(ComponentPlacement.RELATED)
                                    .addComponent(dfWorkDir, GroupLayout.DEFAULT_SIZE, 534, Short.MAX_VALUE).addGap(0, 0, 0)
                                    .addComponent(pbChooseDir))
                            .addGroup(
                                layout.createSequentialGroup().addComponent(lblCacheSize).addPreferredGap(ComponentPlacement.RELATED)
                                    .addComponent(dfSchemaCacheSize, GroupLayout.DEFAULT_SIZE, 494, Short.MAX_VALUE))
                            .addGroup(
                                layout.createSequentialGroup().addComponent(lblMaxThreads).addPreferredGap(ComponentPlacement.RELATED)
                                    .addComponent(dfMaxConcurrentThreads, GroupLayout.DEFAULT_SIZE, 417, Short.MAX_VALUE))
                            .addGroup(
                                GroupLayout.Alignment.TRAILING,
                                layout.createSequentialGroup().addComponent(lblUrl).addPreferredGap(ComponentPlacement.RELATED)
                                    .addComponent(dfUrl, GroupLayout.DEFAULT_SIZE, 543, Short.MAX_VALUE)).addComponent(pnlProxy,
                                GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addGroup(
                                GroupLayout.Alignment.TRAILING,
                                layout.createSequentialGroup().addComponent(lblWorkDirTmp).addPreferredGap(ComponentPlacement.RELATED)
                                    .addComponent(dfWorkDirTmp, GroupLayout.DEFAULT_SIZE, 479, Short.MAX_VALUE).addGap(0, 0, 0)
                                    .addComponent(pbChooseDirTmp)))
                    .addContainerGap()));
        // Rows run from top to bottom: working dir, cache size, threads, URL, temp dir. A
        // preferred gap with maximum Short.MAX_VALUE then pushes pnlProxy to the bottom when the
        // panel is taller than needed.
        layout.setVerticalGroup(layout
            .createParallelGroup(Alignment.LEADING)
            .addGroup(
                layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(
                        layout.createParallelGroup(Alignment.BASELINE).addComponent(lblWorkDir)
                            .addComponent(dfWorkDir, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(pbChooseDir))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(
                        layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(dfSchemaCacheSize, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.PREFERRED_SIZE).addComponent(lblCacheSize))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(
                        layout.createParallelGroup(Alignment.BASELINE).addComponent(lblMaxThreads)
                            .addComponent(dfMaxConcurrentThreads, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.PREFERRED_SIZE)).addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(
                        layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(dfUrl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(lblUrl)).addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(
                        layout.createParallelGroup(Alignment.BASELINE).addComponent(lblWorkDirTmp)
                            .addComponent(dfWorkDirTmp, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(pbChooseDirTmp)).addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE,
                        Short.MAX_VALUE).addComponent(pnlProxy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                        GroupLayout.PREFERRED_SIZE)));

        // Gives the working-directory field and its button the same height; the temp-dir pair is
        // not linked.
        layout.linkSize(SwingConstants.VERTICAL, new Component[] { dfWorkDir, pbChooseDir });

    }

    /**
     * Opens a modal folder chooser. Only on approval is the absolute path copied into dfWorkDir;
     * cancelling or closing leaves the field text unchanged.
     */
    private void pbChooseDirActionPerformed(ActionEvent evt)
    {
        JFileChooser fc = new JFileChooser();
        // Only directories pass the filter, so plain files are not listed.
        FileFilter flt = new FileFilter()
        {
            @Override
            public boolean accept(File f)
            {
                return f.isDirectory();
            }

            @Override
            public String getDescription()
            {
                return "Dossiers"; // NOI18N
            }
        };
        fc.addChoosableFileFilter(flt);
        // Removes the built-in "all files" filter, leaving the directory filter as the only
        // choice.
        fc.setAcceptAllFileFilterUsed(false);
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setMultiSelectionEnabled(false);
        // Blocks until the dialog closes; its return value decides whether the field is updated.
        int option = fc.showOpenDialog(this);
        if (option == JFileChooser.APPROVE_OPTION) {
            dfWorkDir.setText(fc.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Same flow as pbChooseDirActionPerformed, but fills dfWorkDirTmp and labels the filter
     * differently.
     */
    private void pbChooseDirTmpActionPerformed(ActionEvent evt)
    {
        JFileChooser fc = new JFileChooser();
        FileFilter flt = new FileFilter()
        {
            @Override
            public boolean accept(File f)
            {
                return f.isDirectory();
            }

            @Override
            public String getDescription()
            {
                return "Dossiers de travail temporaire"; // NOI18N
            }
        };
        fc.addChoosableFileFilter(flt);
        fc.setAcceptAllFileFilterUsed(false);
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setMultiSelectionEnabled(false);
        int option = fc.showOpenDialog(this);
        if (option == JFileChooser.APPROVE_OPTION) {
            dfWorkDirTmp.setText(fc.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Only overwrites a field when its key is present, so a missing key leaves the previous text
     * in place. For example, two calls where the second omits the URL key keep the first URL
     * shown. A null props throws NullPointerException on the first getProperty.
     */
    @Override
    public void setProperties(Properties props)
    {
        if (props.getProperty(Constants.PROP_ROOT_LOCATION) != null) {
            dfWorkDir.setText(props.getProperty(Constants.PROP_ROOT_LOCATION));
        }
        if (props.getProperty(Constants.PROP_SCHEMA_CACHE_SIZE) != null) {
            dfSchemaCacheSize.setText(props.getProperty(Constants.PROP_SCHEMA_CACHE_SIZE));
        }
        if (props.getProperty(Constants.PROP_THREAD_POOL_SIZE) != null) {
            dfMaxConcurrentThreads.setText(props.getProperty(Constants.PROP_THREAD_POOL_SIZE));
        }
        if (props.getProperty(Constants.PROP_UPDATE_URL) != null) {
            dfUrl.setText(props.getProperty(Constants.PROP_UPDATE_URL));
        }
        if (props.getProperty(Constants.PROP_ROOT_LOCATION_TMP) != null) {
            dfWorkDirTmp.setText(props.getProperty(Constants.PROP_ROOT_LOCATION_TMP));
        }
        // If any of the five TOTEM proxy keys is set, all of them are used and the DSC keys are
        // ignored. For example, with only odm.totem.proxy.port=8080 set, the server field keeps
        // its old text even if odm.dsc.proxy.server is set. With no TOTEM keys,
        // odm.dsc.proxy.server=host fills the server field.
        ParamsUtils.ProxyConfiguration proxyConf = ParamsUtils.getProxyConfig(props);
        // Proxy values must also be non-empty, unlike the general keys above, where an empty
        // string still replaces the field text.
        if (proxyConf.getHost() != null && proxyConf.getHost().length() > 0) {
            dfServeurProxy.setText(proxyConf.getHost());
        }
        if (proxyConf.getPort() != null && proxyConf.getPort().length() > 0) {
            dfPortProxy.setText(proxyConf.getPort());
        }
        if (proxyConf.getUser() != null && proxyConf.getUser().length() > 0) {
            dfUtilisateur.setText(proxyConf.getUser());
        }
        if (proxyConf.getPassword() != null && proxyConf.getPassword().length() > 0) {
            dfPassword.setText(proxyConf.getPassword());
        }
        if (proxyConf.getDomain() != null && proxyConf.getDomain().length() > 0) {
            dfDomaine.setText(proxyConf.getDomain());
        }
    }

    /**
     * Builds a new Properties object containing only fields whose trimmed text is non-blank; blank
     * fields are left out rather than stored as empty strings. Values are the raw field text, not
     * the formatter's parsed Integer.
     */
    @Override
    public Properties getEditedProperties()
    {
        Properties props = new Properties();
        // Text is trimmed both for the blank test and for the stored value, so "  /data  " is
        // saved as "/data".
        if (dfWorkDir.getText() != null && dfWorkDir.getText().trim().length() > 0) {
            props.setProperty(Constants.PROP_ROOT_LOCATION, dfWorkDir.getText().trim());
        }
        if (dfSchemaCacheSize.getText() != null && dfSchemaCacheSize.getText().trim().length() > 0) {
            props.setProperty(Constants.PROP_SCHEMA_CACHE_SIZE, dfSchemaCacheSize.getText().trim());
        }
        if (dfMaxConcurrentThreads.getText() != null && dfMaxConcurrentThreads.getText().trim().length() > 0) {
            props.setProperty(Constants.PROP_THREAD_POOL_SIZE, dfMaxConcurrentThreads.getText().trim());
        }
        if (dfUrl.getText() != null && dfUrl.getText().trim().length() > 0) {
            props.setProperty(Constants.PROP_UPDATE_URL, dfUrl.getText().trim());
        }
        if (dfWorkDirTmp.getText() != null && dfWorkDirTmp.getText().trim().length() > 0) {
            props.setProperty(Constants.PROP_ROOT_LOCATION_TMP, dfWorkDirTmp.getText().trim());
        }
        // Proxy values are always stored under the TOTEM keys; DSC proxy keys are never written
        // here, even when they were the source in setProperties.
        if (dfServeurProxy.getText() != null && dfServeurProxy.getText().trim().length() > 0) {
            props.setProperty(Constants.PROP_TOTEM_PROXY_SERVER, dfServeurProxy.getText().trim());
        }
        if (dfPortProxy.getText() != null && dfPortProxy.getText().trim().length() > 0) {
            props.setProperty(Constants.PROP_TOTEM_PROXY_PORT, dfPortProxy.getText().trim());
        }
        if (dfUtilisateur.getText() != null && dfUtilisateur.getText().trim().length() > 0) {
            props.setProperty(Constants.PROP_TOTEM_PROXY_USER, dfUtilisateur.getText().trim());
        }
        // Tested on the char array length without trimming, so a password made only of spaces is
        // kept.
        if (dfPassword.getPassword() != null && dfPassword.getPassword().length > 0) {
            props.setProperty(Constants.PROP_TOTEM_PROXY_PASS, new String(dfPassword.getPassword()));
        }
        if (dfDomaine.getText() != null && dfDomaine.getText().trim().length() > 0) {
            props.setProperty(Constants.PROP_TOTEM_PROXY_DOMAIN, dfDomaine.getText().trim());
        }
        return props;
    }

    /**
     * Formatter for integer fields: text is converted to Integer through DefaultFormatter, and
     * null passes through both ways instead of going to the parent class.
     */
    private class ChampFormatter extends DefaultFormatter
    {

        /**
         * Starts as LEFT, but the constructor always switches it to RIGHT before any caller can
         * read it.
         */
        int horizontalAlignment = JTextField.LEFT;

        public ChampFormatter()
        {
            super();
            // With Integer as the value class, "12" becomes Integer 12, while text that is not a
            // number, such as "abc", raises a ParseException.
            setValueClass(Integer.class);
            horizontalAlignment = JTextField.RIGHT;
        }

        public int getHorizontalAlignment()
        {
            return horizontalAlignment;
        }

        @Override
        public Object stringToValue(String string) throws ParseException
        {
            // A null string yields a null value without calling the parent class.
            if (string == null) {
                return null;
            }

            return super.stringToValue(string);
        }

        @Override
        public String valueToString(Object value) throws ParseException
        {
            // A null value yields null text, so an empty field shows nothing instead of failing to
            // format.
            if (value == null) {
                return null;
            }

            return super.valueToString(value);
        }
    }
}
