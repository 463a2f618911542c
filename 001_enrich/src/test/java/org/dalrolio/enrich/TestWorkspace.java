package org.dalrolio.enrich;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.dalrolio.enrich.auth.EnrichUser;
import org.dalrolio.enrich.client.facade.ServerFacade;
import org.dalrolio.enrich.server.impl.conf.models.FluxModel;
import org.dalrolio.enrich.stubs.site.UpdateSite;

/**
 * What the client tests share: the shipped settings pointed at a temporary work folder and at
 * the update-site stand-in, the user that Starter builds, and a flux created through the facade.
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
}
