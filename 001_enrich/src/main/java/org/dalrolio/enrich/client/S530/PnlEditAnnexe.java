/*
 * A panel that edits one annexe of a flux: a vertical split pane with a PnlTable of rows on top
 * and a PnlEditRow for the selected row below. The public constructor asks the facade for the
 * annexe's field definitions, builds the table model and table from them, and then lays out the
 * split. The panel listens to table selection so that a single selected row is shown in the lower
 * panel. isEdited and save both look at the table model and the row panel.
 */
package org.dalrolio.enrich.client.S530;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.JXTable;
import org.dalrolio.enrich.auth.EnrichUser;
import org.dalrolio.enrich.client.S510.EditFlux;
import org.dalrolio.enrich.client.facade.ServerFacade;
import org.dalrolio.enrich.server.ServerLogicException;
import org.dalrolio.enrich.server.common.AnnexeDTO;
import org.dalrolio.enrich.server.common.AnnexeDefDTO;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;

public class PnlEditAnnexe extends JPanel implements ListSelectionListener {

    /**
     * The order matters. The protected constructor stores shared references first, and the field
     * definitions are fetched before the model and table can be built. initComponents must run
     * before the split pane is used, because it creates the split pane. A facade failure throws
     * ServerLogicException and no panel is built.
     */
    public PnlEditAnnexe(EditFlux dlg, ServerFacade facade, EnrichUser user, FluxModel flux, AnnexeDTO annexe) throws ServerLogicException {
        this(dlg, facade, user, flux);

        this.annexe = annexe;

        AnnexeDefDTO annexeDef = facade.getChampsAnnexe(flux, annexe);

        model = new PnlTable.AnnexeTableModel(annexeDef.getChamps());
        table = new PnlTable(dlg, facade, flux, model, annexe,
                annexeDef.isMultiChildrenAllowed(), user);

        initComponents();

        // The split pane exists only after initComponents, so this call cannot move above it.
        splitter.setTopComponent(table);

        // editable unless the flux status is 2
        pnlRow = new PnlEditRow(table, annexeDef.getChamps(), (flux.getStatut() != FluxModel.STATUS_SCELLE));
        // The lower panel is built from the same PnlTable and the same field list as the model.
        splitter.setBottomComponent(pnlRow);

        // The listener is added only after pnlRow exists, because valueChanged calls pnlRow.
        table.addTableSelectionListener(this);

        // taille par defaut mais possibilite de changer pour avoir des annexes
        // de taille differente
        table.getTable().setSize(table.getTable().getSize().width, 105);
        // The viewport's preferred size copies the table size just set: the current width with a
        // height of 105. This sets how tall the row list first appears in the split.
        table.getTable().setPreferredScrollableViewportSize(table.getTable().getSize());
    }

    /**
     * Leaves model, table, pnlRow and splitter null. A subclass must create them and call
     * initSplitter before isEdited, save or valueChanged run.
     */
    protected PnlEditAnnexe(EditFlux editorFrame, ServerFacade facade, EnrichUser user, FluxModel flux) {
        this.editorFrame = editorFrame;
        this.facade = facade;

        this.user = user;

        this.flux = flux;

    }

    /**
     * A row whose status is anything other than never-edited or none counts as an edit and returns
     * true straight away. If no row qualifies, including when the model is empty, the answer comes
     * from the row panel, and false if there is none.
     */
    public boolean isEdited() {
        for (int i = 0; i < model.getRowCount(); i++) {

            int statut = model.getRowStatus(i);
            switch (statut) {
                case ScrollableHeaderedTable.HeaderedTableModel.ROW_NEVER_EDITED:
                case ScrollableHeaderedTable.HeaderedTableModel.ROW_STATUS_NONE:
                    // nothing to do
                    break;
                default:
                    return true;
            }
        }
        if (pnlRow != null) {
            return pnlRow.isEdited();
        }
        return false;
    }

    /**
     * The row panel saves first, then the table's save button is clicked programmatically. That
     * click goes through PnlButtons to whatever listener the table registered there.
     */
    public void save() {
        if (pnlRow != null) {
            pnlRow.save();
        }
        table.getButtonPane().getPbSave().doClick();
    }

    /**
     * Lets a subclass that used the protected constructor create the split pane and layout, then
     * fill it through getSplitter.
     */
    protected void initSplitter() {
        initComponents();
    }

    /**
     * Replaces this panel's layout with one holding only the new split pane, which starts empty
     * until components are set on it.
     */
    private void initComponents() {

        splitter = new JSplitPane();
        splitter.setOrientation(JSplitPane.VERTICAL_SPLIT);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(splitter, GroupLayout.DEFAULT_SIZE, 564, Short.MAX_VALUE));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(splitter, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE));
    }

    protected JSplitPane getSplitter() {
        return splitter;
    }

    /**
     * Events from a selection still being adjusted are ignored, so the row panel updates once per
     * finished change. A selection of zero rows or several rows clears the row panel.
     */
    public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting()) {
            return;
        }

        JXTable t = table.getTable();
        int rowCount = t.getSelectedRowCount();
        if (rowCount == 0 || rowCount > 1) {
            pnlRow.setRow(null);
            return;
        }
        // get the row selected (index to the table model)
        int r = t.convertRowIndexToModel(t.getSelectedRow());
        if (r < model.getRowCount()) {
            pnlRow.setRow(model.getRow(r));
        } else {
            pnlRow.setRow(null);
        }

    }
    private ServerFacade facade;
    private EnrichUser user;
    private FluxModel flux;
    /**
     * Stays null when a subclass uses the protected constructor.
     */
    private AnnexeDTO annexe;

    /**
     * These are protected so a subclass can supply its own table, model and row panel.
     */
    protected PnlEditRow pnlRow;
    protected PnlTable table;
    protected PnlTable.AnnexeTableModel model;
    private EditFlux editorFrame;
    private JSplitPane splitter;
}
