/*
 * Shows three buttons that act on the enclosing SsPnlEditSommaire. One appends a row, with
 * presence false, for each enumerated annexe code not yet in the table. The other two set presence
 * on every row. Each handler reaches that panel as its grandparent component, which
 * SsPnlEditSommaire provides by placing this panel in its split pane. A TotemException from any
 * action is shown in a dialog.
 */
package org.dalrolio.enrich.client.S532;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.dalrolio.enrich.client.common.ClientUtils;
import org.dalrolio.enrich.errors.TotemException;

/**
 * Permet d'ajouter toutes les annexes du listing et de les cocher/décocher au besoin
 *
 */
public class PnlRefreshAnnexe extends JPanel {

  public PnlRefreshAnnexe() {
    initComponents();
  }

  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc=" Generated Code ">
  // //GEN-BEGIN:initComponents
  private void initComponents() {

    jToggleButton1 = new JToggleButton();
    pbCompleteWithAllAnnexes = new JButton();
    pbCheckAllAnnexes = new JButton();
    pbUncheckAllAnnexes = new JButton();
    lblSeparator = new JLabel();
    lblAllAnnexes = new JLabel();

    jToggleButton1.setText("jToggleButton1");

    pbCompleteWithAllAnnexes.setText("Compléter la liste avec toutes les annexes disponibles");
    pbCompleteWithAllAnnexes.setHorizontalAlignment(SwingConstants.LEFT);
    // Each button forwards to a private handler that delegates to the grandparent panel.
    pbCompleteWithAllAnnexes.addActionListener(new java.awt.event.ActionListener() {

      public void actionPerformed(java.awt.event.ActionEvent evt) {
        completeWithAllAnnexesActionPerformed(evt);
      }
    });

    pbCheckAllAnnexes.setText("Cocher");
    pbCheckAllAnnexes.setHorizontalAlignment(SwingConstants.LEFT);
    pbCheckAllAnnexes.addActionListener(new java.awt.event.ActionListener() {

      public void actionPerformed(java.awt.event.ActionEvent evt) {
        checkAllAnnexesActionPerformed(evt);
      }
    });

    pbUncheckAllAnnexes.setText("Décocher");
    pbUncheckAllAnnexes.setActionCommand("Décocher");
    pbUncheckAllAnnexes.setHorizontalAlignment(SwingConstants.LEFT);
    pbUncheckAllAnnexes.addActionListener(new java.awt.event.ActionListener() {

      public void actionPerformed(java.awt.event.ActionEvent evt) {
        uncheckAllAnnexesActionPerformed(evt);
      }
    });

    lblSeparator.setText("/");

    lblAllAnnexes.setText("toutes les annexes de la liste");

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    // The 253 minimum gap pushes the buttons to the right. The non-resizable inner group takes the
    // wider of the two rows, and pbCompleteWithAllAnnexes stretches to that width.
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
        .addContainerGap(253, Short.MAX_VALUE)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
          .addComponent(pbCompleteWithAllAnnexes, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
            .addComponent(pbCheckAllAnnexes)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(lblSeparator, GroupLayout.PREFERRED_SIZE, 4, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(pbUncheckAllAnnexes)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(lblAllAnnexes))).addContainerGap())
      );
    // Vertically, the complete button sits on top with an unrelated gap below it. The check and
    // uncheck row is aligned on the baseline, and spare height goes below.
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup().addContainerGap()
        .addComponent(pbCompleteWithAllAnnexes)
        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(pbCheckAllAnnexes)
          .addComponent(lblSeparator)
          .addComponent(pbUncheckAllAnnexes)
          .addComponent(lblAllAnnexes)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
      );
  }// </editor-fold>//GEN-END:initComponents

  /**
   * Uses the without-present variant, so added rows get presence false. The parent then reports
   * how many rows were added.
   */
  private void completeWithAllAnnexesActionPerformed(java.awt.event.ActionEvent evt) {
    try {
      // This panel must be the child of a component whose parent is a SsPnlEditSommaire, or the
      // cast fails.
      SsPnlEditSommaire parent = (SsPnlEditSommaire) this.getParent().getParent();
      parent.refreshListAnnexeWithoutPresent();
    } catch (TotemException ex) {
      // The error dialog is parented to this panel.
      ClientUtils.displayExpectedException(ex, this);
    }
  }

  /**
   * Sets presence true on every row. Only rows whose value changes get status 2.
   */
  private void checkAllAnnexesActionPerformed(java.awt.event.ActionEvent evt) {
    try {
      SsPnlEditSommaire parent = (SsPnlEditSommaire) this.getParent().getParent();
      parent.checkAllAnnexes();
    } catch (TotemException ex) {
      ClientUtils.displayExpectedException(ex, this);
    }
  }

  /**
   * Sets presence false on every row. A null presence already counts as false, so such rows stay
   * untouched.
   */
  private void uncheckAllAnnexesActionPerformed(java.awt.event.ActionEvent evt) {
    try {
      SsPnlEditSommaire parent = (SsPnlEditSommaire) this.getParent().getParent();
      parent.uncheckAllAnnexes();
    } catch (TotemException ex) {
      ClientUtils.displayExpectedException(ex, this);
    }
  }
  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JButton pbCompleteWithAllAnnexes;
  private JButton pbCheckAllAnnexes;
  private JButton pbUncheckAllAnnexes;
  private JLabel lblSeparator;
  private JLabel lblAllAnnexes;
  private JToggleButton jToggleButton1;
  // End of variables declaration//GEN-END:variables
}
