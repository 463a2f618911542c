/*
 * Builds Commons HttpClient clients and request methods from a Properties set whose proxy settings
 * are read through ParamsUtils. getHttpClient sets the proxy host and port. When a proxy user is
 * given, it also installs NT credentials if a domain is set, or username/password credentials
 * otherwise. newGetMethod and newPostMethod append the current time in milliseconds to the URI;
 * POST does this only when a proxy host is set. A nested retry handler decides whether a failed
 * request may be sent again.
 */
package org.dalrolio.enrich.server.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.NoHttpResponseException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.dalrolio.enrich.auth.ParamsUtils;
import org.dalrolio.enrich.errors.UnexpectedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetAccess {
	private static Logger logger = LoggerFactory.getLogger(NetAccess.class);
	
	public static HttpClient getHttpClient(Properties props) {
		ParamsUtils.ProxyConfiguration proxyConf = ParamsUtils.getProxyConfig(props);
		// The port stays 0 when none is configured. A non-numeric port aborts with a
		// RuntimeException before any client is built.
		int intProxyPort = 0;
		if (proxyConf.getPort() != null)
			try {
				intProxyPort = Integer.parseInt(proxyConf.getPort());
			} catch (NumberFormatException nfEx) {
				throw new RuntimeException(proxyConf.getPort() + " n'est pas un numéro de port valide.");
			}
		HttpClient client = new HttpClient();
		HostConfiguration hc = new HostConfiguration();
		
		if (proxyConf.getHost() != null) {
			hc.setProxy(proxyConf.getHost(), intProxyPort);
			client.setHostConfiguration(hc);
		}
		
		if (proxyConf.getUser() != null) {
			Credentials creds = null;
			if (proxyConf.getDomain() != null && proxyConf.getDomain().length() > 0) {
				// NTCredentials need a workstation name, which here is the name the loopback
				// address resolves to. A resolution failure is rethrown as UnexpectedException.
				String hostName = "127.0.0.1";
				try {
					InetAddress ip = InetAddress.getByName("127.0.0.1");
					hostName = ip.getHostName();
				} catch (UnknownHostException ex) {
					throw new UnexpectedException(ex);
				}
				creds = new NTCredentials(proxyConf.getUser(), proxyConf.getPassword(), hostName, proxyConf.getDomain());
			} else {
				creds = new UsernamePasswordCredentials(proxyConf.getUser(), proxyConf.getPassword());
				// Username and password are encoded in ISO-8859-1 for basic credentials, which
				// decides how non-ASCII characters are sent to the proxy.
				client.getParams().setCredentialCharset("ISO-8859-1");
			}
			// AuthScope.ANY makes the credentials apply to any proxy host, port and realm.
			client.getState().setProxyCredentials(AuthScope.ANY, creds);
		}
		return client;
	}
	
	public static GetMethod newGetMethod(Properties props, String uri) {
		ParamsUtils.getProxyConfig(props);
		// parametre horodate pour contourner les caches
		uri += (uri.contains("?") ? "&"	: "?") + System.currentTimeMillis();
		GetMethod method = new GetMethod(uri);
		// The 20000 ms socket read timeout applies to this GET only.
		method.getParams().setSoTimeout(20000);
		return method;
	}
	
	public static PostMethod newPostMethod(Properties props, String uri) {
		ParamsUtils.ProxyConfiguration proxyConf = ParamsUtils.getProxyConfig(props);
		if (proxyConf.getHost() != null) {
			// Unlike GET, a POST URI gets the time stamp only when a proxy host is configured.
			uri += (uri.contains("?") ? "&"	: "?") + System.currentTimeMillis();
		}
		return new PostMethod(uri);
	}
	
	
	private static class HttpMethodRetryHandler
			implements org.apache.commons.httpclient.HttpMethodRetryHandler {
		private static Logger	logger					= LoggerFactory.getLogger(HttpMethodRetryHandler.class);
		private int				nombreDeTemptative	= 5;
	
		public HttpMethodRetryHandler(int nbTentative) {
			nombreDeTemptative = nbTentative;
		}
	
		/**
		 * Checks run in order. The attempt limit comes first, then NoHttpResponseException is
		 * retried, then unknown-host, no-route and timeout errors are refused. Any other error is
		 * retried only if the request was never fully sent. With a limit of 5, for example, the
		 * fifth failure returns false whatever its cause.
		 */
		public boolean retryMethod(HttpMethod hm, IOException ioe, int executionCount) {
			logger.debug("Tentative n° : " + executionCount, ioe);
			if (executionCount >= nombreDeTemptative)
				return false;
			else if (ioe instanceof NoHttpResponseException)
				return true;
	        else if (ioe instanceof UnknownHostException
	        		|| ioe instanceof NoRouteToHostException
	        		|| ioe instanceof SocketTimeoutException) {
	        	logger.debug("Erreur de connexion !");
				return false;
			} else if (!hm.isRequestSent())
				return true;
			else
				return false;
		}
	
	}

}
