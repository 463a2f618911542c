/*
 * Bootstraps the desktop client: it reads the command-line arguments, configures log4j from a
 * log4j.xml next to the configuration file, loads the configuration properties and validates them,
 * then builds a server facade and opens either the main window or a single flux editor. Whenever
 * configuration or facade creation fails, the parameters dialog is shown and the properties are
 * reloaded into the same Properties object before the step is retried. Static state (the config
 * file name, the first loaded properties, the logger and the singleton instance) is shared with
 * static helpers such as runExit and the uncaught-exception handler, so these work even when
 * construction fails.
 */
package org.dalrolio.enrich;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.saxon.dom.DocumentBuilderFactoryImpl;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.xml.DOMConfigurator;
import org.dalrolio.enrich.auth.EnrichUser;
import org.dalrolio.enrich.client.FrmEnrichissement;
import org.dalrolio.enrich.client.L500.DlgParameters;
import org.dalrolio.enrich.client.S510.FrmEditFlux;
import org.dalrolio.enrich.client.facade.ServerFacade;
import org.dalrolio.enrich.client.facade.impl.basic.BasicServerFacade;
import org.dalrolio.enrich.errors.UnexpectedErrorDlg;
import org.dalrolio.enrich.errors.UnexpectedException;
import org.dalrolio.enrich.server.impl.InitializationException;
import org.dalrolio.enrich.server.impl.ServerProvider;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.dalrolio.enrich.server.impl.conf.models.RepositoryModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class Starter {

	/**
	 * Static so that the static showParamFrame can reach it from main's error path; set only by
	 * parseArgs.
	 */
	private static String configFileName;
	private String fluxToOpen;
	/**
	 * Assigned right after argument parsing, so getInstance returns it even if the rest of the
	 * constructor later throws.
	 */
	private static Starter INSTANCE;
	/**
	 * Stays null when a single flux is opened, which makes finishDisplay a no-op in that mode.
	 */
	private FrmEnrichissement frm = null;
	/**
	 * Null until log4j has been configured, so the uncaught-exception handler falls back to
	 * standard output for earlier failures.
	 */
	private static Logger logger;
	/**
	 * Holds the first Properties object loaded; runExit reads its odm.totem.avoid-exit flag, and
	 * later in-place reloads of that same object are visible here.
	 */
	private static Properties STATIC_PROPERTIES = null;

	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
		// Installed first so that failures on any thread, including the Swing event thread, reach
		// the error dialog.
		Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtExceptionHandler());
		
		try {
    	    new Starter(args);
		}
		catch(Throwable t) {
			// Any startup failure is reported, the user gets one chance to edit the parameters,
			// and the client then stops with code 1 whatever the dialog's outcome.
			new CustomUncaughtExceptionHandler().uncaughtException(
				Thread.currentThread(), t);
			try {
				showParamFrame(null, null);
			} catch (FileNotFoundException ex) {
					java.util.logging.Logger.getLogger(Starter.class.getName()).log(Level.SEVERE, null, ex);
			} catch (IOException ex) {
				java.util.logging.Logger.getLogger(Starter.class.getName()).log(Level.SEVERE, null, ex);
			} finally {
				JOptionPane.showMessageDialog(null, "Suite à l'erreur précédente, le client va maintenant être stoppé.\n"
						+ "Vous pouvez redémarrer TotEM pour prendre en compte les changements de configuration éventuels.", "Avertissement", JOptionPane.INFORMATION_MESSAGE);
			}
			runExit(1);
		}
	}

	protected Starter(String[] args)  throws Exception {
		// Arguments must be parsed first: the log4j file location and the properties both derive
		// from configFileName, and new File(null) throws a NullPointerException when --config-file
		// is absent.
		parseArgs(args);
		INSTANCE = this;
		File configFile = new File(configFileName);

    	DocumentBuilderFactory domFactory = new DocumentBuilderFactoryImpl();
    	domFactory.setNamespaceAware(true);
		DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
		// log4j.xml is looked up in the directory that holds the configuration file, not in the
		// working directory.
		Document dom = domBuilder.parse(new File(configFile.getParentFile(), "log4j.xml"));
		DOMConfigurator.configure(dom.getDocumentElement());
		logger = LoggerFactory.getLogger(ServerProvider.class);
		Properties props = new Properties();
		load(props, configFile);
		// Only the first load is kept, so a later call to showParamFrame with null properties does
		// not replace it.
		if (STATIC_PROPERTIES == null) STATIC_PROPERTIES = props;
		// A missing facade type opens the parameters dialog before validation, which would
		// otherwise treat the empty value as a non-basic facade.
		if (StringUtils.isEmpty(props.getProperty("odm.totem.facade"))) {
				showParamFrame(props, configFile);
		}
		// Each failed check has already shown its warning; the loop ends only once the reloaded
		// properties pass, or the user cancels and runExit stops the process.
		while (!checkConfiguration(null, props)) {
				// L'utilisateur a une nouvelle fois le choix
				showParamFrame(props, configFile);
		}
		
		ServerFacade facade = null;
		// An InitializationException is reported and the user may edit the parameters, and the
		// facade is then built again from the reloaded properties; the UnexpectedException
		// wrappers from createFacade are not caught here and propagate to main.
		while (facade == null) {
			try {
				facade = createFacade(props);
			}
			catch(InitializationException ex) {
			    new CustomUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), ex);
				showParamFrame(props, configFile);
			}		
		}

		// A fixed local user that is granted every role.
		EnrichUser user = new EnrichUser() {
			@Override
			public boolean hasRole(String role) {
				return true;
			}

			public String getUserId() {
				return "enrich-user";
			}
		};
		// With --open-flux, the flux is looked up by id in the repository and only its editor is
		// shown, without the main window.
		if (fluxToOpen == null) {
			frm = new FrmEnrichissement(facade, configFileName,  user);
			frm.setVisible(true);
		} else {
			RepositoryModel rm = facade.getRepository(user);
			FluxModel fm = rm.getFluxById(fluxToOpen);
			new FrmEditFlux(fm, facade, user, null).setVisible(true);
		}
		// Unavailability of the ODM site is informational only: the client keeps running on
		// documents it downloaded earlier.
		if (!facade.isSiteOdmAvailable()) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			StringBuilder sb = new StringBuilder();
			sb.append("Le site internet ODM n'est pas accessible pour le moment : Totem ne peut donc vérifier la disponibilité d'éventuelles mises à jour des documents budgétaires.");
			sb.append("\nTotem peut néanmoins fonctionner sur la base des documents budgétaires préalablement téléchargés.");
			sb.append("\n");
			sb.append("\nAttention : ce message peut s'afficher pour une autre raison :");
			sb.append("\n dans le cas où vous utilisez un serveur proxy et qu'il est mal renseigné au niveau de TotEM (Paramétres de configuration - onglet général).");
			JOptionPane.showMessageDialog(frm, sb.toString(),
					"Erreur lors de l'initialisation (" + (sdf.format(new Date()))+ ")", JOptionPane.INFORMATION_MESSAGE);
		}

		// The check runs only when version.properties exists in the working directory and yields a
		// version; errors during the check are logged and do not stop startup.
		Version v = new Version(getVersionInUse());
		if (v.getVersion() != null) {
			try {
				if (!facade.isClientUpToDate(v)) {
					StringBuilder msg = new StringBuilder("Une nouvelle version de TotEM est disponible.\n");
					msg.append("La version installée est numérotée ").append(getVersionInUse()).append(".\n");
					msg.append("La nouvelle version de TotEM est numérotée ").append(v.getVersion()).append(".\n");
					JOptionPane.showMessageDialog(frm,
							msg.toString(), "Nouvelle version de TotEM disponible", JOptionPane.INFORMATION_MESSAGE);
				}

			} catch (Exception ex) {
				logger.error("Une erreur est survenue lors de la vérification de version.", ex);
			}
		}

	}

	/**
	 * Runs the modal parameters dialog on configFileName, then reloads the file; with null
	 * arguments it loads the properties itself, which is how main uses it after a failure.
	 */
	private static void showParamFrame(Properties props, File configFile) throws FileNotFoundException, IOException {
		/*
		 * Toutes les erreurs de chargement de configuration donnent la possibilité de corriger soi-même
		 */
		if (configFile == null) {
			configFile = new File(configFileName);
		}
		if (props == null) {
			props = new Properties();
			load(props, configFile);
			if (STATIC_PROPERTIES == null) STATIC_PROPERTIES = props;
		}
		DlgParameters dlg = new DlgParameters(null, configFileName,true);
		DlgParameters.DialogResult res = dlg.showDialog();
		// Cancel ends the process with code 0 unless avoid-exit is set, in which case execution
		// falls through to the reload.
		if (res == DlgParameters.DialogResult.Cancel) {
			runExit(0);
		}
		// Rechargement du fichier de propriétés
		props.clear();
		load(props, configFile);
	}

	/** Loads the file into props and closes it. */
	private static void load(Properties props, File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		}
	}

	public void finishDisplay() {
		// Only meaningful once the main window exists.
		if (frm != null) {
			frm.completeInitialization();
		}
	}

	/**
	 * Vérifier la cohérence de la configuration
	 * 
	 * @return true si OK
	 */
	private boolean checkConfiguration(Component parent, Properties configuration) {
		StringBuilder messageBuilder = new StringBuilder("Attention, le ou les problèmes de configuration suivants ont été détectés :\n");
		// The header length is kept so that any appended problem line can be detected by comparing
		// lengths at the end.
		int initLen = messageBuilder.length();
		// Basic mode needs a work folder, the update and download URLs, and both helper jar paths,
		// each jar also having to exist on disk; missing jars are added to the message but not
		// logged.
		if ("basic".equals(configuration.getProperty("odm.totem.facade"))) {
			if (StringUtils.isEmpty(configuration.getProperty("root.location"))) {
				logger.warn("Le dossier de travail n'est pas spécifié");
				messageBuilder.append("\n\t- Le dossier de travail n'est pas spécifié.");
			}
			if (StringUtils.isEmpty(configuration.getProperty("odm.update.url"))) {
				logger.warn("L'URL de mise à jour n'est pas spécifiée");
				messageBuilder.append("\n\t- L'URL de mise à jour n'est pas spécifiée.");
			}
			if (StringUtils.isEmpty(configuration.getProperty("odm.dsc.url"))) {
				logger.warn("L'URL de téléchargement pour DSC n'est pas spécifiée");
				messageBuilder.append("\n\t- L'URL de téléchargement pour DSC n'est spécifiée.");
			}
			if (StringUtils.isEmpty(configuration.getProperty("odm.print-comp.url"))) {
				logger.warn("L'URL de téléchargement pour PRINT-COMP n'est pas spécifiée");
				messageBuilder.append("\n\t- L'URL de téléchargement pour PRINT-COMP n'est spécifiée.");
			}
			if (StringUtils.isEmpty(configuration.getProperty("odm.dsc.jar.file"))) {
				logger.warn("DSC n'est pas configuré");
				messageBuilder.append("\n\t- DSC n'est pas configuré.");
			}
			else {
				// Vérification de présence de dsc.jar en local
				File dscJar = new File(configuration.getProperty("odm.dsc.jar.file"));
				if (!dscJar.exists()) {
					messageBuilder.append(String.format("\n\t- %s n'a pas été trouvé.", configuration.getProperty("odm.dsc.jar.file")));
				}
			}
			if (StringUtils.isEmpty(configuration.getProperty("odm.print-comp.jar.file"))) {
				logger.warn("PRINT-COMP n'est pas configuré");
				messageBuilder.append("\n\t- PRINT-COMP n'est pas configuré.");
			}
			else {
				// Vérification de présence du jar PRINT-COMP en local
				File printcompJar = new File(configuration.getProperty("odm.print-comp.jar.file"));
				if (!printcompJar.exists()) {
					messageBuilder.append(String.format("\n\t- %s n'a pas été trouvé.", configuration.getProperty("odm.print-comp.jar.file")));
				}
			}
		}
		else {
			// Every other facade value, including an empty one, is treated as remote and needs
			// only the server URL.
			if (StringUtils.isEmpty(configuration.getProperty("odm.server.url"))) {
				logger.warn("L'URL du serveur TotEM n'est pas spécifiée.");
				messageBuilder.append("\n\t- L'URL du serveur TotEM n'est spécifiée.");
			}
		}
		// For example, with only root.location missing, one line is appended, the length exceeds
		// initLen, and the warning is shown and false returned.
		if (messageBuilder.length() > initLen) {
			messageBuilder.append("\n\nVous devez les corriger dans l'écran \"Paramètres de configuration\" avant de pouvoir utiliser TotEM.");
			JOptionPane.showMessageDialog(parent, messageBuilder.toString(), "Attention", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Each flag consumes the following argument as its value; a flag given as the last argument
	 * throws ArrayIndexOutOfBoundsException, and unknown arguments are ignored.
	 */
	protected void parseArgs(String[] args) {
		for (int i = 0; i < args.length; i++) {
			if ("--config-file".equals(args[i])) {
				i++;
				configFileName = args[i];
			} else if ("--open-flux".equals(args[i])) {
				i++;
				fluxToOpen = args[i];
			}
		}
	}

	/**
	 * The property defaults to "basic". The http facade is found by class name at runtime, and
	 * reflection failures are wrapped in UnexpectedException. An unknown name exits with code 1,
	 * or, when runExit returns, is reported as an InitializationException, so the parameters
	 * dialog is offered again.
	 */
	private ServerFacade createFacade(Properties props) throws InitializationException {
		try {
			String facadeName = props.getProperty("odm.totem.facade", "basic");
			if ("basic".equals(facadeName)) {
				ServerProvider provider = new ServerProvider(props);
				// The shutdown hook stops the local server provider when the JVM exits; it is
				// registered only after the provider was constructed successfully.
				Runtime.getRuntime().addShutdownHook(new ServerStopper(provider));
				ServerFacade facade = new BasicServerFacade(provider);
				facade.setApplicationProperties(props);
				return facade;
			} else {
				if ("http".equals(facadeName)) {
					// Charger la classe par réflexion
					String serverUrl = props.getProperty("odm.server.url");
					// The class must offer a public constructor taking a single URL; a null server
					// URL makes new URL fail with MalformedURLException, which is wrapped.
					Class clazz = Class.forName("org.dalrolio.enrich.client.facade.impl.http.HttpServerFacade");
					Constructor<ServerFacade> constructor = clazz.getConstructor(URL.class);
					ServerFacade facade = constructor.newInstance(new URL(serverUrl));
					facade.setApplicationProperties(props);
					return facade;
				} else {
					System.err.println("facade inconnue: " + facadeName);
					// The throw is reached only when runExit returns, that is when avoid-exit is
					// "true".
					runExit(1);
					throw new InitializationException("facade inconnue: " + facadeName);
				}
			}
		} catch (MalformedURLException ex) {
			throw new UnexpectedException(ex);
		} catch (InstantiationException ex) {
			throw new UnexpectedException(ex);

		} catch (IllegalAccessException ex) {
			throw new UnexpectedException(ex);

		} catch (InvocationTargetException ex) {
			throw new UnexpectedException(ex);

		} catch (NoSuchMethodException ex) {
			throw new UnexpectedException(ex);
		} catch (ClassNotFoundException ex) {
			throw new UnexpectedException(ex);
		}
	}

	/**
	 * Null until a Starter has been constructed.
	 */
	public static Starter getInstance() {
		return INSTANCE;
	}

	public static void runExit(int retCode) {
		// Exits unless the first loaded properties set odm.totem.avoid-exit to exactly "true";
		// before any properties are loaded it always exits.
		if (STATIC_PROPERTIES == null || !"true".equals(STATIC_PROPERTIES.getProperty("odm.totem.avoid-exit"))) System.exit(retCode);
	}
	
    /**
     * Shutdown-hook thread whose only job is to stop the given server provider.
     */
    public static class ServerStopper extends Thread {
        private ServerProvider provider;
        public  ServerStopper(ServerProvider provider) {
            this.provider = provider;
        }
        @Override
        public void run() {
            provider.stop();
        }
    }

	/**
	 * Lecture du fichier version.properties.
	 * Si absent retourner null
	 */
	private String getVersionInUse() {
		try {
			Properties version = null;
			StringBuilder path = new StringBuilder();
			path.append(System.getProperty("user.dir")).append(File.separator).append("version.properties");
			logger.debug("PAth version.properties : " + path);
			File file = new File(path.toString());
			if (file.exists()) {
				version = new Properties();
				load(version, file);
			}
			return version == null ? null :  version.getProperty("odm.totem.version");
		} catch (Exception ex) {
			// Read errors are wrapped, so they escape the constructor instead of returning null.
			throw new UnexpectedException(ex);
		}
	}

    public static class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {


		@Override
		public void uncaughtException(Thread t, Throwable e) {
				// Logs through the application logger when available, then shows a modal error
				// dialog that is disposed when closed.
				if (logger != null) {
					logger.error("Une erreur inattendue est survenue", e);
				} else {
					System.out.println("Une erreur inattendue est survenue");
					e.printStackTrace();
				}
				UnexpectedErrorDlg dlg = new UnexpectedErrorDlg(null, true, e,
						new UnexpectedErrorDlg.CloseWindowRequestHandler() {
							public void onCloseWindowRequest(UnexpectedErrorDlg unexpectedErrorDlg) {
								unexpectedErrorDlg.dispose();
							}
						});
				dlg.setVisible(true);
			}
		}
	
}
