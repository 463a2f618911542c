package org.dalrolio.enrich;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.dalrolio.enrich.auth.EnrichUser;
import org.dalrolio.enrich.client.facade.ServerFacade;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.dalrolio.enrich.stubs.site.UpdateSite;

/**
 * What the client tests share: the shipped settings pointed at a temporary work folder and at
 * the update-site stand-in, the user that Starter builds, a flux created through the facade, and
 * the means to drive the screens on the EDT while their handlers open modal dialogs.
 */
public final class TestWorkspace {

    public static final EnrichUser USER = new EnrichUser() {
        @Override
        public boolean hasRole(String role) {
            return true;
        }

        public String getUserId() {
            return "enrich-user";
        }
    };

    /** The server tests' budget document: valid against the stand-in schema, one DATA_EMPRUNT row. */
    public static final File BUDGET = new File("../003_server/src/test/resources/org/dalrolio/enrich/server/impl/budget-primitif-2025.xml");

    private TestWorkspace() {
    }

    /** Starts the update site; stop it with UpdateSite.stop(). */
    public static Properties configuration(File folder) throws IOException {
        Properties configuration = new Properties();
        try (InputStream in = new FileInputStream("config/enrich.properties")) {
            configuration.load(in);
        }
        configuration.setProperty("odm.update.url", UpdateSite.start(new File("../stubs/update-site/site"), 0));
        configuration.setProperty("root.location", new File(folder, "work").getPath());
        configuration.setProperty("root.location.temporaire", new File(folder, "tmp").getPath());
        for (String jar : new String[] {"odm.dsc.jar.file", "odm.print-comp.jar.file"}) {
            configuration.setProperty(jar, "../" + configuration.getProperty(jar));
        }
        return configuration;
    }

    /** A BP flux of the stand-in normes, as DlgNewFlux fills it. */
    public static FluxModel newFlux(ServerFacade facade, String codeCollectivite) throws Exception {
        FluxModel fm = new FluxModel();
        fm.setExercice(2025);
        fm.setNorme("M57");
        fm.setNatDec("BP");
        fm.setNatVote("1");
        fm.setCodePoste("0123456");
        fm.setCodeCollectivite(codeCollectivite);
        fm.setCodeBudget("01");
        facade.saveFlux(fm, USER);
        return fm;
    }

    /** Runs the call on the EDT and returns its result. */
    public static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /**
     * Runs a handler on the EDT and returns once it has ended or shows the modal dialog it waits
     * on: the event queued after it runs in that dialog's own event loop.
     */
    public static void act(Runnable handler) throws Exception {
        SwingUtilities.invokeLater(handler);
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** The components of the given type under root, in depth-first order. */
    public static <T extends Component> List<T> components(Container root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(components((Container) child, type));
            }
        }
        return found;
    }

    /** The showing window of the given type, or null. */
    public static <T extends Window> T showing(Class<T> type) throws Exception {
        return onEdt(() -> {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    return type.cast(window);
                }
            }
            return null;
        });
    }

    /**
     * Closes the option pane that shows, answering OK, and returns its text (its message, or the
     * text of the HTML pane ClientUtils.displayErrors puts in it); null when none shows.
     */
    public static String answerMessage() throws Exception {
        return onEdt(() -> {
            for (Window window : Window.getWindows()) {
                List<JOptionPane> panes = window.isShowing() ? components(window, JOptionPane.class) : new ArrayList<JOptionPane>();
                if (!panes.isEmpty()) {
                    Object message = panes.get(0).getMessage();
                    if (message instanceof Container) {
                        JEditorPane html = components((Container) message, JEditorPane.class).get(0);
                        message = html.getDocument().getText(0, html.getDocument().getLength());
                    }
                    panes.get(0).setValue(JOptionPane.OK_OPTION);
                    return message.toString();
                }
            }
            return null;
        });
    }

    /** Closes every window the test opened, which ends the modal loops still waiting. */
    public static void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    /** A private field of a screen, for the screens that offer no other handle on it. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object screen, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = screen.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(screen);
    }
}
