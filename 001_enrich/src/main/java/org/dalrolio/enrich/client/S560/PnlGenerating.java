package org.dalrolio.enrich.client.S560;

/**
 * Static panel with no actions, shown by PnlVoter while the visualisation is being generated, for
 * instance right after sealing. It offers no new generation, so a running seal is left alone.
 */
public class PnlGenerating extends PnlUnavailable {

	public PnlGenerating() {
		super("<html>L'actualisation de la visualisation est en cours.<br/>Il vous faut patienter quelques minutes pour obtenir le résultat.<br/>Cet écran sera rafraichi automatiquement dès que les fichiers de visualisation<br/>seront disponibles.</html>");
	}
}
