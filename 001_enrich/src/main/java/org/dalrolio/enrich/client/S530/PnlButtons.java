/*
 * A strip of five icon buttons (add row, delete rows, save, open, help) placed with AbsoluteLayout
 * in a single column at 25-pixel steps. Every click goes unchanged to the one ActionListener given
 * to setActionListener. That receiver can tell the buttons apart by comparing the event source
 * with the getters. The getters also let other panels trigger a button, as doClick does.
 */
package org.dalrolio.enrich.client.S530;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

public class PnlButtons extends JPanel {

    public PnlButtons() {
        initComponents();
    }


    private void initComponents() {
        pbAddRow = new JButton();
        pbHelp = new JButton();
        pbSave = new JButton();
        pbDeleteRows = new JButton();
        pbOpen = new JButton();

        // Height is fixed at 30 pixels while the width may stretch up to 32767.
        setMaximumSize(new Dimension(32767, 30));
        setMinimumSize(new Dimension(30, 30));
        setLayout(new AbsoluteLayout());

        // Icons load from the classpath. If a resource is missing, getResource returns null and
        // building the ImageIcon fails, so construction throws.
        pbAddRow.setIcon(new ImageIcon(getClass().getResource("/org/dalrolio/enrich/client/common/add.png"))); // NOI18N
        pbAddRow.setToolTipText("Ajouter une ligne");
        // Negative insets remove the button margin so the icon fits the 25 by 25 slot.
        pbAddRow.setMargin(new Insets(-1, -1, -1, -1));
        pbAddRow.setMaximumSize(new Dimension(28, 29));
        pbAddRow.setMinimumSize(new Dimension(28, 29));
        pbAddRow.setPreferredSize(new Dimension(28, 29));
        pbAddRow.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pbAddRowActionPerformed(evt);
            }
        });
        // AbsoluteConstraints are x, y, width and height. The explicit 25 by 25 size here governs
        // the button's bounds in this layout. The column order comes from y, not from add order:
        // add at 0, delete at 25, save at 50, open at 75, help at 100.
        add(pbAddRow, new AbsoluteConstraints(0, 0, 25, 25));

        pbHelp.setIcon(new ImageIcon(getClass().getResource("/org/dalrolio/enrich/client/common/question.gif"))); // NOI18N
        pbHelp.setToolTipText("Autres fonctionnalités");
        pbHelp.setMaximumSize(new Dimension(40, 25));
        pbHelp.setMinimumSize(new Dimension(40, 25));
        pbHelp.setPreferredSize(new Dimension(40, 25));
        pbHelp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pbHelpActionPerformed(evt);
            }
        });
        // Help is added second but sits last, at y 100.
        add(pbHelp, new AbsoluteConstraints(0, 100, 25, 25));

        pbSave.setIcon(new ImageIcon(getClass().getResource("/org/dalrolio/enrich/client/common/save.png"))); // NOI18N
        pbSave.setToolTipText("Enregistrer");
        pbSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pbSaveActionPerformed(evt);
            }
        });
        add(pbSave, new AbsoluteConstraints(0, 50, 25, 25));

        pbDeleteRows.setIcon(new ImageIcon(getClass().getResource("/org/dalrolio/enrich/client/common/deleteRow.png"))); // NOI18N
        pbDeleteRows.setMaximumSize(new Dimension(28, 29));
        pbDeleteRows.setMinimumSize(new Dimension(28, 29));
        pbDeleteRows.setPreferredSize(new Dimension(28, 29));
        pbDeleteRows.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pbDeleteRowsActionPerformed(evt);
            }
        });
        add(pbDeleteRows, new AbsoluteConstraints(0, 25, 25, 25));

        pbOpen.setIcon(new ImageIcon(getClass().getResource("/org/dalrolio/enrich/client/common/openRequest.png"))); // NOI18N
        pbOpen.setToolTipText("Autres fonctionnalités");
        pbOpen.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pbOpenActionPerformed(evt);
            }
        });
        add(pbOpen, new AbsoluteConstraints(0, 75, 25, 25));
    }

    private void pbAddRowActionPerformed(ActionEvent evt) {
        // listener stays null until setActionListener is called, and a click before that throws
        // NullPointerException.
        listener.actionPerformed(evt);
    }

    /**
     * The event passes through untouched, so its source is the clicked button. This holds for each
     * of the five handlers.
     */
    private void pbSaveActionPerformed(ActionEvent evt) {
        listener.actionPerformed(evt);
    }

    private void pbOpenActionPerformed(ActionEvent evt) {
        listener.actionPerformed(evt);
    }

    private void pbDeleteRowsActionPerformed(ActionEvent evt) {
        listener.actionPerformed(evt);
    }

    private void pbHelpActionPerformed(ActionEvent evt) {
        listener.actionPerformed(evt);
    }

    /**
     * These return the live buttons, not copies. A caller may change them or call doClick, which
     * runs the same handler and listener as a user click.
     */
    public JButton getPbAddRow() {
        return pbAddRow;
    }

    public JButton getPbSave() {
        return pbSave;
    }

    public JButton getPbOpen() {
        return pbOpen;
    }

    public JButton getPbDeleteRows() {
        return pbDeleteRows;
    }

    public JButton getPbHelp() {
        return pbHelp;
    }

    /**
     * Only one listener is held, and each call replaces the previous one. Passing null brings back
     * the NullPointerException on click.
     */
    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    private ActionListener listener;

    private JButton pbAddRow;
    private JButton pbDeleteRows;
    private JButton pbHelp;
    private JButton pbOpen;
    private JButton pbSave;

}
