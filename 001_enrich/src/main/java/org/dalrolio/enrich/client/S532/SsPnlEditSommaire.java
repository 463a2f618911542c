package org.dalrolio.enrich.client.S532;

import java.util.ArrayList;

import javax.swing.GroupLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.apache.commons.lang.BooleanUtils;
import org.dalrolio.enrich.client.S530.PnlEditRow;
import org.dalrolio.enrich.client.S530.PnlTable;
import org.dalrolio.enrich.client.facade.ServerFacade;
import org.dalrolio.enrich.errors.TotemException;
import org.dalrolio.enrich.server.common.ChampDTO;
import org.dalrolio.enrich.server.common.Pair;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;

/**
 * Lower half of the sommaire editor, with the refresh buttons above the row editor. It shares its
 * table model with the table above.
 */
public class SsPnlEditSommaire extends JPanel {

  public SsPnlEditSommaire(PnlEditRow pnlRow, ServerFacade facade, FluxModel flux, PnlTable.AnnexeTableModel model) {
    this.pnlRow = pnlRow;
    this.facade = facade;
    this.flux = flux;
    this.model = model;
    initSplitPane();
  }

  /**
   * initComponents() must run first so that splitter exists.
   */
  private void initSplitPane() {
    initComponents();
    pnlBoutonRefresh = new PnlRefreshAnnexe();
    splitter.setTopComponent(pnlBoutonRefresh);
    splitter.setBottomComponent(pnlRow);
  }

  /**
   * Assumes a field order: 0 is the annexe code enumeration, 1 is the presence flag and 2 is a
   * third field set to "". A row is added for every enumeration key not found among the rows. Rows
   * marked removed still count as found. For example, with keys A, B, C and a table holding A,
   * rows B and C are added and the message says 2. The message is shown even when the count is 0.
   */
  private void refreshPnlRow(boolean present) throws TotemException {
    ArrayList<ChampDTO> tmpChamps = facade.getChampsSommaire(flux).getChamps();
    ChampDTO listAnnexe = tmpChamps.get(0);
    ChampDTO presente = tmpChamps.get(1);

    ArrayList<PnlTable.Row> lst = model.getData(); //Liste final des annexes
    // A snapshot taken before any insertion, so rows added in this loop are not compared against.
    ArrayList<PnlTable.Row> lstTmp = new ArrayList<PnlTable.Row>(model.getData()); //Liste de base des annexes, utilisée pour la comparaison

    int nbLigneInsert = 0;
    //On parcours la liste des annexes possibles
    for (Pair pair : listAnnexe.getEnumerationValues()) {
      //Pour chaque annexe de la liste d'annexe possible, on la compare aux annexes de la table.
      //Si on ne trouve pas une annexe déjà existantes alors on ajoute une ligne avec l'annexe

      boolean ajouterNvlleLigne = true;
      //On parcours la liste des annexes de la table
      for (PnlTable.Row row : lstTmp) {
        String codeAnnexe = (String) row.getValue(listAnnexe.getCode());
        if (codeAnnexe.equals(pair.key)) {
          ajouterNvlleLigne = false;
          break;
        }

      }
      if (ajouterNvlleLigne) {
        PnlTable.Row newrow = new PnlTable.Row();
        newrow.setValue(listAnnexe.getCode(), pair.key);
        newrow.setValue(presente.getCode(), present);
        newrow.setValue(tmpChamps.get(2).getCode(), "");
        lst.add(newrow);
        nbLigneInsert++;
      }
    }

    StringBuilder message = new StringBuilder(String.valueOf(nbLigneInsert));
    message.append(" nouvelle(s) annexe(s) ont été ajoutés(es).");
    JOptionPane.showMessageDialog(this.getParent(), message.toString(), "Information", JOptionPane.INFORMATION_MESSAGE);
    // lst is the model's own list, so the rows are already in it. This call hands it back to the
    // model.
    model.setData(lst);
  }

  public void refreshListAnnexeWithPresent() throws TotemException {
    refreshPnlRow(true);
  }

  public void refreshListAnnexeWithoutPresent() throws TotemException {
    refreshPnlRow(false);
  }

  /**
   * A null presence value counts as false. Only rows whose value actually changes are set to
   * status 2, and the others keep their status. The table is then told of the new values.
   */
  private void setPresentPropertyForAll(boolean presentValue) throws TotemException {
    ArrayList<ChampDTO> tmpChamps = facade.getChampsSommaire(flux).getChamps();
    ChampDTO presente = tmpChamps.get(1);

    for (PnlTable.Row row : model.getData()) {
      Boolean currentValue = (Boolean) row.getValue(presente.getCode());
      if (BooleanUtils.toBooleanDefaultIfNull(currentValue, false) != presentValue) {
        row.setValue(presente.getCode(), presentValue);
        // statut 2 : ligne modifiée
        row.setStatus(2);
      }
    }
    model.fireTableRowsUpdated(0, model.getRowCount() - 1);
  }

  public void checkAllAnnexes() throws TotemException {
    setPresentPropertyForAll(true);
  }

  public void uncheckAllAnnexes() throws TotemException {
    setPresentPropertyForAll(false);
  }

  // <editor-fold defaultstate="collapsed" desc=" Generated Code ">
  // //GEN-BEGIN:initComponents
  private void initComponents() {

    splitter = new JSplitPane();

    splitter.setOrientation(JSplitPane.VERTICAL_SPLIT);
    splitter.setName("splitter");

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addComponent(splitter, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 422, Short.MAX_VALUE)
      );
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addComponent(splitter, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
      );
  }// </editor-fold>//GEN-END:initComponents
  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JSplitPane splitter;
  // End of variables declaration//GEN-END:variables
  private PnlEditRow pnlRow;
  private PnlRefreshAnnexe pnlBoutonRefresh;
  private ServerFacade facade;
  private PnlTable.AnnexeTableModel model;
  FluxModel flux;
}
