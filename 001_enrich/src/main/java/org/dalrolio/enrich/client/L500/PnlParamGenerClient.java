/*
 * A Swing panel that edits connection settings held in a Properties object: a server URL, plus
 * proxy host, port, user, password and domain. The constructor runs initComponents, which creates
 * every field, so setProperties and getEditedProperties can use them at any time after
 * construction. setProperties copies values into the fields, reading the URL key directly and the
 * proxy values through ParamsUtils.getProxyConfig. getEditedProperties goes the other way and
 * builds a fresh Properties from the field texts under odm.server.url and odm.totem.proxy.* keys.
 */
package org.dalrolio.enrich.client.L500;

import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.dalrolio.enrich.auth.ParamsUtils;
import org.dalrolio.enrich.config.ParametersEditor;

public class PnlParamGenerClient extends JPanel implements ParametersEditor {

    /**
     * Everything is built here, so the panel is complete when construction returns and needs no
     * further setup call.
     */
    public PnlParamGenerClient() {
        initComponents();
    }

    /**
     * All labels, fields and the inner proxy panel are created first because the GroupLayout
     * groups below refer to them. A field used in a group before it is assigned would be null.
     */
    private void initComponents() {
        lblTotemServeurUrl = new JLabel();
        dfTotemServeurUrl = new JTextField();
        jPanel1 = new JPanel();
        lblServeurProxy = new JLabel();
        dfServeurProxy = new JTextField();
        lblPortProxy = new JLabel();
        dfPortProxy = new JTextField();
        lblUtilisateur = new JLabel();
        dfUtilisateur = new JTextField();
        lblMotDePasse = new JLabel();
        dfPAssword = new JPasswordField();
        lblDomaine = new JLabel();
        dfDomaine = new JTextField();

        lblTotemServeurUrl.setText("URL du serveur TOTEM");

        // The proxy fields sit in their own titled sub-panel, which has its own GroupLayout; the
        // outer layout treats it as a single component.
        jPanel1.setBorder(BorderFactory.createTitledBorder("Proxy"));

        lblServeurProxy.setText("Serveur");

        lblPortProxy.setText("Port");

        // Five columns gives the port field a narrow preferred width. The horizontal group pins
        // its minimum and maximum to that preferred size, so only the host field grows when the
        // panel widens.
        dfPortProxy.setColumns(5);

        lblUtilisateur.setText("Utilisateur");

        lblMotDePasse.setText("Mot de passe");

        lblDomaine.setText("Domaine");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Columns go labels, then fields, and the host row also holds the port label and field.
        // The host field prefers 488 pixels against 562 for the single fields, which leaves room
        // for the port pair. Every field can stretch up to Short.MAX_VALUE.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblServeurProxy)
                    .addComponent(lblUtilisateur)
                    .addComponent(lblMotDePasse)
                    .addComponent(lblDomaine))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(dfServeurProxy, GroupLayout.DEFAULT_SIZE, 488, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblPortProxy)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(dfPortProxy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(dfUtilisateur, GroupLayout.DEFAULT_SIZE, 562, Short.MAX_VALUE)
                    .addComponent(dfPAssword, GroupLayout.DEFAULT_SIZE, 562, Short.MAX_VALUE)
                    .addComponent(dfDomaine, GroupLayout.DEFAULT_SIZE, 562, Short.MAX_VALUE))
                .addContainerGap())
        );
        // BASELINE groups line up each label's text with its field's text. The trailing container
        // gap can grow without limit, so any extra height falls below the domain row.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblServeurProxy)
                    .addComponent(dfServeurProxy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(dfPortProxy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblPortProxy))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblUtilisateur)
                    .addComponent(dfUtilisateur, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblMotDePasse)
                    .addComponent(dfPAssword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblDomaine)
                    .addComponent(dfDomaine, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The outer layout puts the URL label and field on one row, with the proxy panel below
        // spanning the full width.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lblTotemServeurUrl)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(dfTotemServeurUrl, GroupLayout.DEFAULT_SIZE, 551, Short.MAX_VALUE))
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblTotemServeurUrl)
                    .addComponent(dfTotemServeurUrl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 88, Short.MAX_VALUE)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );
    }


    /**
     * A field changes only when its source value is present, so fields whose value is absent keep
     * their current text. The URL is checked only for null, so an empty URL string does clear the
     * field. Proxy values must also be non-empty, so an empty proxy value leaves the field as it
     * was. A null props throws NullPointerException on the first getProperty.
     */
    public void setProperties(Properties props) {

        if( props.getProperty("odm.server.url") != null ) {
            dfTotemServeurUrl.setText( props.getProperty("odm.server.url") );
        }
        // Proxy values come from the ParamsUtils helper rather than from direct key lookups.
        ParamsUtils.ProxyConfiguration proxyConf = ParamsUtils.getProxyConfig(props);

        if( proxyConf.getHost() != null && proxyConf.getHost().length() > 0 ) {
            dfServeurProxy.setText( proxyConf.getHost() );
        }
        if( proxyConf.getPort() != null && proxyConf.getPort().length() > 0 ) {
            dfPortProxy.setText( proxyConf.getPort() );
        }
        if( proxyConf.getUser() != null && proxyConf.getUser().length() > 0 ) {
            dfUtilisateur.setText( proxyConf.getUser() );
        }
        if( proxyConf.getPassword() != null && proxyConf.getPassword().length() > 0 ) {
            dfPAssword.setText( proxyConf.getPassword() );
        }
        if( proxyConf.getDomain() != null && proxyConf.getDomain().length() > 0 ) {
            dfDomaine.setText( proxyConf.getDomain() );
        }
    }

    /**
     * Each call returns a new Properties and never changes the fields. Text is trimmed, and a
     * blank or whitespace-only field is left out rather than stored as empty. For example, a port
     * typed as "  8080 " is stored as "8080", and a port of "   " adds no key.
     */
    public Properties getEditedProperties() {
        Properties props = new Properties();
        if( dfTotemServeurUrl.getText() != null && dfTotemServeurUrl.getText().trim().length() > 0 ) {
            props.setProperty("odm.server.url", dfTotemServeurUrl.getText().trim() );
        }
        if( dfServeurProxy.getText() != null && dfServeurProxy.getText().trim().length() > 0 ) {
            props.setProperty("odm.totem.proxy.server", dfServeurProxy.getText().trim() );
        }
        if( dfPortProxy.getText() != null && dfPortProxy.getText().trim().length() > 0 ) {
            props.setProperty("odm.totem.proxy.port", dfPortProxy.getText().trim() );
        }
        if( dfUtilisateur.getText() != null && dfUtilisateur.getText().trim().length() > 0 ) {
            props.setProperty( "odm.totem.proxy.user", dfUtilisateur.getText().trim() );
        }
        // The password is neither trimmed nor checked for blanks, so a password of spaces is kept
        // as typed. The char array is turned into a String for the Properties entry.
        if( dfPAssword.getPassword() != null && dfPAssword.getPassword().length > 0 ) {
            props.setProperty( "odm.totem.proxy.password", new String(dfPAssword.getPassword()) );
        }
        if( dfDomaine.getText() != null && dfDomaine.getText().trim().length() > 0 ) {
            props.setProperty("odm.totem.proxy.domain", dfDomaine.getText().trim() );
        }
        return props;
    }


    private JTextField dfDomaine;
    private JPasswordField dfPAssword;
    private JTextField dfPortProxy;
    private JTextField dfServeurProxy;
    private JTextField dfTotemServeurUrl;
    private JTextField dfUtilisateur;
    private JPanel jPanel1;
    private JLabel lblDomaine;
    private JLabel lblMotDePasse;
    private JLabel lblPortProxy;
    private JLabel lblServeurProxy;
    private JLabel lblTotemServeurUrl;
    private JLabel lblUtilisateur;
}
