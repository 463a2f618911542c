/*
 * Opens the flux editor on a flux made from the shared budget document and clicks the link whose
 * text begins "Etat de la dette". The tests then work on the annexe panel found inside: its table,
 * its row editor, its field help, and its import and XML example actions. Row 0 is the loan saved
 * in the document. A successful import adds a row at index 1, while a refused one leaves the count
 * at 1. saveAmount and importRows hold the shared steps: select a row, type an amount and save it,
 * or open the import dialog, pick a source and return the message answered.
 */
package org.dalrolio.enrich.client.S530;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FileUtils;
import org.dalrolio.enrich.TestWorkspace;
import org.dalrolio.enrich.client.S510.FrmEditFlux;
import org.dalrolio.enrich.client.S550.DlgImport;
import org.dalrolio.enrich.client.S550.PnlImport;
import org.dalrolio.enrich.client.common.DlgHelp;
import org.dalrolio.enrich.client.facade.ServerFacade;
import org.dalrolio.enrich.client.facade.impl.basic.BasicServerFacade;
import org.dalrolio.enrich.server.impl.ServerProvider;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.dalrolio.enrich.stubs.site.UpdateSite;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The loans annexe of a flux made from a budget document, opened from the flux editor. */
public class PnlEditAnnexeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServerFacade facade;
    private PnlEditAnnexe annexe;

    @Before
    public void openAnnexe() throws Exception {
        // Each test gets its own server and folder, so the flux made from the budget document is
        // the only one, at index 0.
        facade = new BasicServerFacade(new ServerProvider(TestWorkspace.configuration(folder.getRoot())));
        facade.createFluxFromFile(TestWorkspace.BUDGET, TestWorkspace.USER);
        FluxModel fm = facade.getRepository(TestWorkspace.USER).getFlux().get(0);
        // The frame is never made visible; its components are searched and clicked on the event
        // thread all the same.
        annexe = TestWorkspace.onEdt(() -> {
            FrmEditFlux frame = new FrmEditFlux(fm, facade, TestWorkspace.USER, null);
            TestWorkspace.components(frame.getContentPane(), AbstractButton.class).stream()
                    .filter(link -> link.getText().startsWith("Etat de la dette")).findFirst().get().doClick();
            return TestWorkspace.components(frame.getContentPane(), PnlEditAnnexe.class).get(0);
        });
    }

    @After
    public void close() throws Exception {
        TestWorkspace.closeWindows();
        UpdateSite.stop();
    }

    @Test
    public void showsTheSavedRowAndAFieldsDocumentation() throws Exception {
        // Column 1 of the loans table holds the lender's name from the document's single loan.
        assertEquals(1, annexe.table.getTable().getRowCount());
        assertEquals("Banque d'essai", annexe.table.getTable().getValueAt(0, 1));
        TestWorkspace.onEdt(() -> {
            // Selecting the row fills pnlRow with its fields; the help label is then found by its
            // tooltip text.
            annexe.table.getTable().setRowSelectionInterval(0, 0);
            return null;
        });
        JLabel help = TestWorkspace.components(annexe.pnlRow, JLabel.class).stream()
                .filter(label -> "Montant initial de l'emprunt, en euros".equals(label.getToolTipText())).findFirst().get();

        // A single click at (5, 5) with no modifiers is sent to the label, which opens the help
        // dialog.
        TestWorkspace.act(() -> help.dispatchEvent(new MouseEvent(help, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));

        DlgHelp dlg = TestWorkspace.showing(DlgHelp.class);
        // The dialog's title is the field's short label, and its text area holds the same text as
        // the tooltip.
        assertEquals("Montant initial", dlg.getTitle());
        assertEquals("Montant initial de l'emprunt, en euros", TestWorkspace.components(dlg, JTextArea.class).get(0).getText());
    }

    @Test
    public void readsAnAmountTypedWithAPlainSpace() throws Exception {
        // With the French format, "1 234,56" reads as 1234.56; BigDecimal.equals also compares
        // scale, so the result must have scale 2.
        assertEquals(new BigDecimal("1234.56"), saveAmount(0, "1 234,56"));
    }

    @Test
    public void importsRowsFromACsvFile() throws Exception {
        File csv = folder.newFile("emprunts.csv");
        // A header line, then one loan of type 02, separated by semicolons and written in the
        // platform charset.
        FileUtils.writeStringToFile(csv, "Type;Organisme;Montant\n02;Caisse d'essai;1000,00\n", Charset.defaultCharset());
        assertEquals("Import terminé avec succés.", importRows("rbCsv", csv));
        assertEquals(2, annexe.table.getTable().getRowCount());
        // The imported loan is appended after the saved one, at index 1.
        assertEquals("Caisse d'essai", annexe.table.getTable().getValueAt(1, 1));
    }

    /** The budget document itself is an XML rows file: its loan row joins the saved one. */
    @Test
    public void showsEveryRowOfAnXmlFile() throws Exception {
        // The budget document's own loan is read again as a new row, so the table holds 2.
        assertEquals("Import terminé avec succés.", importRows("rbXml", TestWorkspace.BUDGET));
        assertEquals(2, annexe.table.getTable().getRowCount());
    }

    /**
     * A date with its time zone, valid for the schema, in the file's second loan: the import is
     * refused, not cut short.
     */
    @Test
    public void refusesAnXmlFileWithADateItCannotRead() throws Exception {
        File xml = folder.newFile("emprunts.xml");
        String budget = FileUtils.readFileToString(TestWorkspace.BUDGET, "UTF-8");
        // Takes the text from the first loan's start up to the end of the loans block, then
        // appends a copy of it with "Z" added to its date, so the file holds two loans.
        String loan = budget.substring(budget.indexOf("<EMPRUNT>"), budget.indexOf("</DATA_EMPRUNT>"));
        FileUtils.writeStringToFile(xml, budget.replace("</DATA_EMPRUNT>", loan.replace("2020-06-30", "2020-06-30Z") + "</DATA_EMPRUNT>"), "UTF-8");
        // The refused file adds no row; the count stays at the single saved loan.
        assertEquals("Impossible de lire ce fichier", importRows("rbXml", xml));
        assertEquals(1, annexe.table.getTable().getRowCount());
    }

    @Test
    public void editsARowCopiedFromAnotherFlux() throws Exception {
        File other = folder.newFile("autre-budget.xml");
        // Changing the collectivité code from 123 to 124 makes the second flux distinct from the
        // first.
        FileUtils.writeStringToFile(other, FileUtils.readFileToString(TestWorkspace.BUDGET, "UTF-8")
                .replace("<CodColl V=\"123\"/>", "<CodColl V=\"124\"/>"), "UTF-8");
        facade.createFluxFromFile(other, TestWorkspace.USER);
        // Copying from an existing flux takes no file, so null is passed and the file name field
        // is left as it was.
        assertEquals("Import terminé avec succés.", importRows("rbExists", null));

        // Row 1 is the copied loan; "1000" must come back as a BigDecimal of scale 0 to equal new
        // BigDecimal("1000").
        assertEquals(new BigDecimal("1000"), saveAmount(1, "1000"));
    }

    /** The example's XML filter lists folders and XML files; the suffix is added to the name typed. */
    @Test
    public void savesAnXmlExampleFromItsFilteredDialog() throws Exception {
        // getXmlExample opens the save dialog, which is then found among the windows showing.
        TestWorkspace.act(annexe.table::getXmlExample);
        JDialog dialog = TestWorkspace.showing(JDialog.class);
        JFileChooser chooser = TestWorkspace.onEdt(() -> TestWorkspace.components(dialog, JFileChooser.class).get(0));
        // The XML filter is picked by its description among the chooser's filters.
        FileFilter xml = Arrays.stream(chooser.getChoosableFileFilters()).filter(filter -> "Fichiers XML".equals(filter.getDescription())).findFirst().get();
        // Folders must pass the filter so the user can browse, while a .csv file is refused.
        assertTrue(xml.accept(folder.getRoot()));
        assertFalse(xml.accept(folder.newFile("emprunts.csv")));

        TestWorkspace.onEdt(() -> {
            // The name is given without a suffix; the assertion below expects ".xml" to have been
            // added.
            chooser.setSelectedFile(new File(folder.getRoot(), "exemple"));
            chooser.approveSelection();
            return null;
        });
        // The example is written once the dialog's loop has ended.
        TestWorkspace.onEdt(() -> null);

        // The written file carries the suffix added by the example action.
        assertTrue(new File(folder.getRoot(), "exemple.xml").isFile());
    }

    /** Types the amount into the row editor for this row, saves it and returns the row's amount. */
    private Object saveAmount(int row, String typed) throws Exception {
        // Every step runs on the event thread, and the model's value is read right after the save.
        return TestWorkspace.onEdt(() -> {
            annexe.table.getTable().setRowSelectionInterval(row, row);
            // The amount field is reached through the label whose text contains "Montant initial";
            // getLabelFor is cast to the formatted field it is bound to.
            JFormattedTextField field = (JFormattedTextField) TestWorkspace.components(annexe.pnlRow, JLabel.class).stream()
                    .filter(label -> label.getText().contains("Montant initial")).findFirst().get().getLabelFor();
            field.setText(typed);
            // commitEdit parses the typed text with the field's format and throws a ParseException
            // if the text cannot be read.
            field.commitEdit();
            annexe.pnlRow.save();
            // The amount is read from the table model at path "EMPRUNT.MtEmprOrig", not from the
            // field, so this checks what save stored.
            return annexe.model.getRow(row).getValue("EMPRUNT.MtEmprOrig");
        });
    }

    /** Opens the import dialog of the loans table; its choices are private fields. */
    /** Runs the import with this choice and file (none for another flux); returns its message. */
    private String importRows(String choice, File file) throws Exception {
        PnlImport pnl = openImport();
        TestWorkspace.onEdt(() -> {
            // The choice names a private radio button of the import panel: rbCsv, rbXml or
            // rbExists.
            TestWorkspace.<JRadioButton>field(pnl, choice).setSelected(true);
            if (file != null) {
                TestWorkspace.<JTextField>field(pnl, "dfFileName").setText(file.getAbsolutePath());
            }
            return null;
        });
        // OK is clicked through act, outside the block above, after the choice and file name are
        // set.
        TestWorkspace.act(TestWorkspace.<AbstractButton>field(pnl, "pbOk")::doClick);
        return TestWorkspace.answerMessage();
    }

    private PnlImport openImport() throws Exception {
        TestWorkspace.act(() -> {
            try {
                // importFile throws a checked Exception, which the action cannot throw, so it is
                // wrapped.
                annexe.table.importFile();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        // The first PnlImport inside the showing import dialog is the one whose fields importRows
        // sets.
        return TestWorkspace.components(TestWorkspace.showing(DlgImport.class), PnlImport.class).get(0);
    }
}
