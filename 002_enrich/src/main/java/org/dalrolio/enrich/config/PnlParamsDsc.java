/*
 * Edits the odm.dsc.* settings in a Swing panel. The settings are a jar path, typed or picked
 * through a file dialog, a download URL, and checkboxes for cache clearing and for skipping schema
 * validation. setProperties copies values from a Properties object into the widgets, and
 * getEditedProperties builds a new Properties from them. The constructor runs initComponents first
 * because every other method uses the widgets it creates.
 */
package org.dalrolio.enrich.config;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Properties;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;

public class PnlParamsDsc extends JPanel implements ParametersEditor {

    /**
     * Both checkboxes are hidden, yet setProperties still sets them and getEditedProperties still
     * reads them, so a loaded true value is written back unchanged while the user cannot see it.
     */
    public PnlParamsDsc() {
        initComponents();
        chkCleanCache.setVisible(false);
        chkSkipSchemaValidation.setVisible(false);
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        chkCleanCache = new JCheckBox();
        lblUrlTelechargement = new JLabel();
        dfUrlTelechargement = new JTextField();
        chkSkipSchemaValidation = new JCheckBox();
        lblJarFile = new JLabel();
        dfJarFile = new JTextField();
        pbChooseFile = new JButton();

        chkCleanCache.setText("Vidage du cache");

        lblUrlTelechargement.setText("URL de téléchargement");

        chkSkipSchemaValidation.setText("Désactiver le contrôle de conformité au schéma");

        lblJarFile.setText("Fichier jar");

        pbChooseFile.setText("...");
        pbChooseFile.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                pbChooseFileActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The jar row joins field and button with a zero gap. The field prefers 550 pixels but may
        // grow to Short.MAX_VALUE, so it absorbs any extra width.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addComponent(lblJarFile)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(dfJarFile, GroupLayout.DEFAULT_SIZE, 550, Short.MAX_VALUE)
                .addGap(0, 0, 0)
                .addComponent(pbChooseFile))
                .addComponent(chkCleanCache)
                .addGroup(layout.createSequentialGroup()
                .addComponent(lblUrlTelechargement)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(dfUrlTelechargement, GroupLayout.DEFAULT_SIZE, 478, Short.MAX_VALUE))
                .addComponent(chkSkipSchemaValidation))
                .addContainerGap())
        );
        // Rows stack as jar, cache box, URL, then schema box. The trailing gap prefers 17 pixels
        // and can grow, so extra height collects at the bottom.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblJarFile)
                .addComponent(dfJarFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(pbChooseFile))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(chkCleanCache)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblUrlTelechargement)
                .addComponent(dfUrlTelechargement, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(chkSkipSchemaValidation)
                .addContainerGap(17, Short.MAX_VALUE))
        );

        // Gives the jar field and its button the same height so they line up.
        layout.linkSize(SwingConstants.VERTICAL, new Component[]{dfJarFile, pbChooseFile});
    }

    /**
     * Only an approved choice replaces the field, so cancelling or closing the dialog keeps the
     * current path.
     */
    private void pbChooseFileActionPerformed(ActionEvent evt) {
        JFileChooser fc = new JFileChooser();
        // The name is upper-cased before the test, so lib.jar and LIB.Jar both pass. Directories
        // pass so the user can browse into them.
        fc.addChoosableFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                // On accepte les répertoires
                return (f.isDirectory()) || (f.getName().toUpperCase().endsWith("JAR"));
            }

            @Override
            public String getDescription() {
                // Description du filtre
                return "Fichiers jar";
            }
        });
        // Removing the accept-all filter leaves the jar filter as the only choice, and FILES_ONLY
        // stops a directory from being returned.
        fc.setAcceptAllFileFilterUsed(false);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setMultiSelectionEnabled(false);
        int result = fc.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            dfJarFile.setText(fc.getSelectedFile().getAbsolutePath());
        }

    }

    /**
     * A missing or empty value leaves the widget as it was instead of resetting it.
     * Boolean.parseBoolean treats any text except a case-insensitive true, such as yes, as false.
     */
    public void setProperties(Properties props) {
        String p;

        p = props.getProperty("odm.dsc.clean.cache");
        if ((p != null) && (p.length() > 0)) {
            boolean cleanCache = Boolean.parseBoolean(p);
            chkCleanCache.setSelected(cleanCache);
        }

        p = props.getProperty("odm.dsc.url");
        if ((p != null) && (p.length() > 0)) {
            dfUrlTelechargement.setText(p);
        }

        p = props.getProperty("odm.dsc.skip.schema.validation");
        if ((p != null) && (p.length() > 0)) {
            boolean skipValidation = Boolean.parseBoolean(p);
            chkSkipSchemaValidation.setSelected(skipValidation);
        }

        // Here only null is skipped, so an empty value clears the jar field.
        p = props.getProperty("odm.dsc.jar.file");
        if (p != null) {
            dfJarFile.setText(p);
        }
    }

    /**
     * Checked boxes are written as true, and unchecked ones are left out rather than written as
     * false. Text is trimmed and left out when blank, so a URL of two spaces gives no odm.dsc.url
     * entry.
     */
    public Properties getEditedProperties() {
        Properties props = new Properties();
        if (chkCleanCache.isSelected()) {
            props.setProperty("odm.dsc.clean.cache", "true");
        }

        if 	(dfUrlTelechargement.getText() != null && dfUrlTelechargement.getText().trim().length() > 0)
            props.setProperty("odm.dsc.url", dfUrlTelechargement.getText().trim());

        if (chkSkipSchemaValidation.isSelected()) {
            props.setProperty("odm.dsc.skip.schema.validation", "true");
        }

        if 	(dfJarFile.getText() != null && dfJarFile.getText().trim().length() > 0)
            props.setProperty("odm.dsc.jar.file", dfJarFile.getText().trim());

        return props;
    }

    private JCheckBox chkCleanCache;
    private JCheckBox chkSkipSchemaValidation;
    private JTextField dfJarFile;
    private JTextField dfUrlTelechargement;
    private JLabel lblJarFile;
    private JLabel lblUrlTelechargement;
    private JButton pbChooseFile;
}
