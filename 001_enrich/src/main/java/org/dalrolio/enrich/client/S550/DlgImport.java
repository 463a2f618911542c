/*
 * Builds a modal import dialog whose only content is a PnlImport panel, built either from an
 * annexe or from a title and xpath pair. Each of the four constructors stores its arguments in
 * fields and then calls initComponents, which reads those fields, so the assignments must come
 * first. Which PnlImport form is built depends only on whether title was set: the annexe
 * constructors leave it null and the xpath ones assign it.
 */
package org.dalrolio.enrich.client.S550;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;

import org.dalrolio.enrich.auth.EnrichUser;
import org.dalrolio.enrich.auth.UnauthorizedException;
import org.dalrolio.enrich.client.S530.PnlTable;
import org.dalrolio.enrich.client.facade.ServerFacade;
import org.dalrolio.enrich.server.common.AnnexeDTO;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;

public class DlgImport extends JDialog {

        //= Variables pour le premier constructeur
	private PnlImport		pnlImport;
	private FluxModel fm;
	private AnnexeDTO annexe;
	private PnlTable.AnnexeTableModel	model;
	private ServerFacade		facade;
	private EnrichUser 		user;
	
	//= Variables additionnelles pour le second constructeur
	private String xpath;
	private String title;
	
	/**
	 * The heading is built from annexe.getLibelle() inside the super call, so a null annexe throws
	 * before any field is set; the true argument makes the dialog modal.
	 */
	public DlgImport(JDialog parent, FluxModel fm, AnnexeDTO annexe, PnlTable.AnnexeTableModel model, ServerFacade facade, EnrichUser user) throws UnauthorizedException {

		super(parent, "Import de "+annexe.getLibelle(), true);
		
		this.fm = fm;
		this.annexe = annexe;
		this.model = model;
		this.facade = facade;
		this.user = user;
		
		initComponents();
	}

	public DlgImport(JFrame parent, FluxModel fm, AnnexeDTO annexe, PnlTable.AnnexeTableModel model, ServerFacade facade, EnrichUser user) throws UnauthorizedException {

		super(parent, "Import de "+annexe.getLibelle(), true);
		
		this.fm = fm;
		this.annexe = annexe;
		this.model = model;
		this.facade = facade;
		this.user = user;
		
		initComponents();
	}

	/**
	 * The title must be non-null for initComponents to build the xpath form; with a null title it
	 * takes the annexe branch, where annexe is null, and the heading reads "Import de null" by
	 * string concatenation.
	 */
	public DlgImport(JDialog parent, FluxModel fm, String title, String xpath, PnlTable.AnnexeTableModel model, ServerFacade facade, EnrichUser user) throws UnauthorizedException {

		super(parent, "Import de "+title, true);
		
		this.fm = fm;
		this.title = title;
		this.xpath = xpath;
		this.model = model;
		this.facade = facade;
		this.user = user;
		
		initComponents();
	}

	public DlgImport(JFrame parent, FluxModel fm, String title, String xpath, PnlTable.AnnexeTableModel model, ServerFacade facade, EnrichUser user) throws UnauthorizedException {

		super(parent, "Import de "+title, true);
		
		this.fm = fm;
		this.title = title;
		this.xpath = xpath;
		this.model = model;
		this.facade = facade;
		this.user = user;
		
		initComponents();
	}

	private void initComponents() throws UnauthorizedException {
		pnlImport = null;

		// The first two constructors never assign title, so for them this test always chooses the
		// annexe form.
		if(title == null)
		  pnlImport = new PnlImport(fm, annexe, model, facade, user);
		else
		  pnlImport = new PnlImport(fm, title, xpath, model, facade, user);
		
		// The panel is given this dialog before layout, so it holds a reference to the window it
		// sits in.
		pnlImport.setParent(this);
		
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		// A single GroupLayout puts container gaps on every side, and the Short.MAX_VALUE maximum
		// lets the panel grow with the dialog in both directions.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(pnlImport, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addContainerGap())
		);

		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(pnlImport, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addContainerGap())
		);

		// pack sizes the window to the panel's preferred size first, so setLocationRelativeTo
		// centres it over the parent using its final size.
		pack();
		setLocationRelativeTo(getParent());
	}
}
