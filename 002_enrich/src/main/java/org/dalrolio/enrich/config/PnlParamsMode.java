/*
 * Lets the user choose, with two radio buttons, between a standalone mode and a mode connected to
 * a TotEM server; each button is followed by an HTML help label. The choice is stored in the
 * single key odm.totem.facade. setProperties selects a button from that value, and
 * getEditedProperties turns the selected button back into basic or http. The ButtonGroup keeps at
 * most one button selected, so each method only needs to test one of them.
 */
package org.dalrolio.enrich.config;

import java.awt.Font;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle;

public class PnlParamsMode extends JPanel implements ParametersEditor {

    public PnlParamsMode() {
        initComponents();
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Adding both buttons to one group means selecting one deselects the other.
        grpOptMode = new ButtonGroup();
        optModeStandalone = new JRadioButton();
        optModeClient = new JRadioButton();
        lblModeClientHelp = new JLabel();
        lblModeStandaloneHelp = new JLabel();
        lblIntro = new JLabel();

        grpOptMode.add(optModeStandalone);
        optModeStandalone.setFont(new Font("Tahoma", Font.BOLD, 11));
        optModeStandalone.setText("Monoposte");

        grpOptMode.add(optModeClient);
        optModeClient.setFont(new Font("Tahoma", Font.BOLD, 11));
        optModeClient.setText("Connecté à un serveur TotEM");

        // Swing renders text that starts with html as HTML, so the br tags break lines and the
        // span colours the warning part.
        lblModeClientHelp.setText("<html>\nUtilisez ce mode si vous travaillez en équipe sur l'enrichissement des flux budgétaires.<br>\nLes flux créés ou importés dans TotEM seront utilisables et disponibles sur tous les ordinateurs disposant de TotEM.<br>\n<br>\n<span style=\"color: #D2691E\">Ce mode nécessite l'installation préalable d'un serveur TotEM.<br>\nVous devez ensuite renseigner les paramètres de connexion au serveur dans l'onglet Général.<br>\nCes paramètres vous seront fournis par votre responsable informatique ayant installé le serveur TotEM.<br>\n</span>");

        lblModeStandaloneHelp.setText("<html>\nUtilisez ce mode si vous travaillez seul sur l'enrichissement des flux budgétaires.<br>\nLes flux créés ou importés dans TotEM ne seront utilisables et disponibles que sur cet ordinateur.<br>\n<br>\n<span style=\"color: green\">TotEM est préconfiguré pour fonctionner dans ce mode sans aucune intervention de votre part.<br>\nIl est donc inutile de modifier les paramètres des onglets suivants, réservés aux utilisateurs avancés</span>\n<br>\n<span  style=\"color: #D2691E\">Toutefois si un proxy est utilisé sur votre réseau pour se connecter à internet, il est nécessaire de remplir les champs correspondants dans l'onglet Général.<br>\nCes informations vous seront fournies par votre administrateur réseau.</span>");

        lblIntro.setText("Afin de s'adapter à la taille de votre collectivité et de vos équipes, TotEM permet les deux modes de fonctionnement suivants :");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Help labels are indented 21 pixels under their radio buttons and keep their preferred
        // size. The trailing gap prefers 213 pixels and can grow, so widening the panel adds space
        // on the right.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(lblIntro)
                .addComponent(optModeStandalone)
                .addGroup(layout.createSequentialGroup()
                .addGap(21, 21, 21)
                .addComponent(lblModeStandaloneHelp, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGroup(layout.createSequentialGroup()
                .addGap(21, 21, 21)
                .addComponent(lblModeClientHelp, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addComponent(optModeClient))
                .addContainerGap(213, Short.MAX_VALUE))
        );
        // Rows stack as intro, standalone button and its help, then, after an 18 pixel gap, the
        // client button and its help. Leftover height goes to the final gap.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblIntro)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(optModeStandalone)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(lblModeStandaloneHelp, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(optModeClient)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(lblModeClientHelp, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Screen readers get this shorter text as the label's name instead of the visible help
        // text.
        lblModeClientHelp.getAccessibleContext().setAccessibleName("<html>\nUtilisez ce mode si votre collectivité dispose d'un serveur TotEM.\n<br>\nDans ce mode, les flux créés ou importés dans TotEM sont disponibles pour tous les ordinateurs connecté au serveur.");
    }

    /**
     * A missing key defaults to basic, so a configuration without it selects standalone. Any other
     * value, for example http or a misspelt basic, selects the client button.
     */
    public void setProperties(Properties props) {
        if ("basic".equals(props.getProperty("odm.totem.facade","basic")))
        	optModeStandalone.setSelected(true);
        else
        	optModeClient.setSelected(true);
    }

    /**
     * The key is written on every call. Standalone gives basic and everything else gives http,
     * including the case where neither button was ever selected because setProperties has not run.
     */
    public Properties getEditedProperties() {
        Properties props = new Properties();
        if (optModeStandalone.isSelected())
            props.setProperty("odm.totem.facade", "basic");
        else
            props.setProperty("odm.totem.facade", "http");
        return props;
    }

    private ButtonGroup grpOptMode;
    private JLabel lblModeClientHelp;
    private JLabel lblModeStandaloneHelp;
    private JLabel lblIntro;
    /**
     * The two buttons are public, so code outside the panel can read or change the selection
     * directly.
     */
    public JRadioButton optModeClient;
    public JRadioButton optModeStandalone;
}
