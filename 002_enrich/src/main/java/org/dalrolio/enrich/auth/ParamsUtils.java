package org.dalrolio.enrich.auth;

import java.util.Properties;

import org.dalrolio.enrich.Constants;

/**
 * Static helpers that read settings from the application Properties.
 */
public class ParamsUtils 
{

    /**
     * Bean porteur des informations de configuration du proxy
     */
    public static class ProxyConfiguration
    {
        private String host;
        private String port;
        private String user;
        private String password;
        private String domain;
        
        public String getHost() {
            return host;
        }
        public String getPort() {
            return port;
        }
        public String getUser() {
            return user;
        }
        public String getPassword() {
            return password;
        }
        public String getDomain() {
            return domain;
        }
        
        /**
         * The setters are protected, so outside this package and subclasses the bean can only be
         * read.
         */
        protected void setHost(String host) {
            this.host = host;
        }
        protected void setPort(String port) {
            this.port = port;
        }
        protected void setUser(String user) {
            this.user = user;
        }
        protected void setPassword(String password) {
            this.password = password;
        }
        protected void setDomain(String domain) {
            this.domain = domain;
        }
    }
    
    /**
     * Retourne la configuration du proxy en utilisant tout d'abord les
     * données proxy TOTEM ; puis, si aucune n'est définie, les données
     * de proxy de l'appel de service de conversion PDF. 
     * 
     * @param props les propriétés chargées au démarrage de l'application
     * @return conteneur d'informations pour appeler le proxy.
     */
    public static ProxyConfiguration getProxyConfig(Properties props) 
    {

    	String proxySvr = null;
    	String proxyPort = null;
    	String proxyUsr = null;
    	String proxyPwd = null;
    	String proxyDomain = null;
    	
        // props must not be null. Any field may come back null when its key is absent.
        proxySvr = props.getProperty(Constants.PROP_TOTEM_PROXY_SERVER);
        proxyPort = props.getProperty(Constants.PROP_TOTEM_PROXY_PORT);
        proxyUsr = props.getProperty(Constants.PROP_TOTEM_PROXY_USER);
        proxyPwd = props.getProperty(Constants.PROP_TOTEM_PROXY_PASS);
        proxyDomain = props.getProperty(Constants.PROP_TOTEM_PROXY_DOMAIN);
        
        // si aucune propriété TOTEM n'a ete definie, on utilise celles DSC
        if (proxySvr == null 
        		&& proxyPort == null
        		&& proxyUsr == null
        		&& proxyPwd == null
        		&& proxyDomain == null) {
        
            // The fallback is all or nothing: one TOTEM key, even one set to an empty string,
            // blocks every DSC key, so TOTEM and DSC values are never mixed.
            proxySvr = props.getProperty(Constants.PROP_DSC_PROXY_SERVER);
            proxyPort = props.getProperty(Constants.PROP_DSC_PROXY_PORT);
            proxyUsr = props.getProperty(Constants.PROP_DSC_PROXY_USER);
            proxyPwd = props.getProperty(Constants.PROP_DSC_PROXY_PASS);
            proxyDomain = props.getProperty(Constants.PROP_DSC_PROXY_DOMAIN);
        }
        
        ProxyConfiguration proxyConfiguration = new ProxyConfiguration();
        proxyConfiguration.setHost(proxySvr);
        proxyConfiguration.setPort(proxyPort);
        proxyConfiguration.setUser(proxyUsr);
        proxyConfiguration.setPassword(proxyPwd);
        proxyConfiguration.setDomain(proxyDomain);
        
        return proxyConfiguration;
    }
    
}
