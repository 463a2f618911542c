package org.dalrolio.enrich;

/**
 * Une version du client, avec sa date et sa description quand le site de mise à jour les donne.
 */
public class Version {

    private String version;
    private String date;
    private String description;

    public Version(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
