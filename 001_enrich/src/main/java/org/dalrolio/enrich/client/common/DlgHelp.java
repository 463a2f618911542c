/*
 * A modal help window that shows a field's documentation read-only, with the field's label as the
 * window title. The constructor first builds the widgets, then fills in the text and places the
 * window. That order matters because initComponents ends with pack, which gives the dialog the
 * size that setLocationRelativeTo then centres. The button, Escape and the window frame all
 * dispose the dialog rather than hide it.
 */
package org.dalrolio.enrich.client.common;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;

/**
 * Fenêtre d'aide d'un champ, ouverte depuis son icône d'aide dans l'éditeur de ligne : elle
 * affiche la documentation du champ, sous son libellé.
 */
public class DlgHelp extends JDialog {

    public DlgHelp(Window owner, String libelle, String description) {
        // APPLICATION_MODAL blocks every other window of the application while the help is open.
        // Showing the dialog is left to the caller.
        super(owner, libelle, ModalityType.APPLICATION_MODAL);
        initComponents();
        taDescription.setText(description);
        // Shows the start of a long documentation rather than its end.
        taDescription.setCaretPosition(0);
        // Runs after pack, so the dialog is centred using its final size.
        setLocationRelativeTo(owner);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        spDescription = new JScrollPane();
        taDescription = new JTextArea();
        pbFermer = new JButton();

        // Closing from the window frame disposes the dialog, just as the button and Escape do.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        taDescription.setEditable(false);
        // Columns and rows only set the text area's preferred size. The layout gives the scroll
        // pane a preferred 450 by 200 and lets it grow.
        taDescription.setColumns(40);
        taDescription.setRows(10);
        // Lines break at word boundaries, so a long description needs only vertical scrolling.
        taDescription.setLineWrap(true);
        taDescription.setWrapStyleWord(true);
        spDescription.setViewportView(taDescription);

        pbFermer.setText("Fermer");
        pbFermer.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pbFermerActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(spDescription, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
                    .addComponent(pbFermer, GroupLayout.Alignment.TRAILING))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(spDescription, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pbFermer)
                .addContainerGap())
        );
        pack();
    }//GEN-END:initComponents

    private void pbFermerActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_pbFermerActionPerformed
        dispose();
    }//GEN-LAST:event_pbFermerActionPerformed

    //Le L&F utilise la touche ESC pour Fermer.
    @Override
    protected JRootPane createRootPane() {
        // JDialog calls createRootPane from its own constructor, so this binding exists before
        // initComponents runs.
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        JRootPane rp = new JRootPane();
        rp.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        }, "CANCEL", ks,
            JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rp;
    }

    // Variables declaration//GEN-BEGIN:variables
    private JButton pbFermer;
    private JScrollPane spDescription;
    private JTextArea taDescription;
    // End of variables declaration//GEN-END:variables
}
