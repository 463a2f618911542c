package org.dalrolio.enrich.server.impl.xml.element;

/**
 * Un élément VersionOutil d'un flux : l'outil et sa version.
 */
public class VersionOutil {

    private String outil;
    private String version;

    public String getOutil() {
        return outil;
    }

    public void setOutil(String outil) {
        this.outil = outil;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
