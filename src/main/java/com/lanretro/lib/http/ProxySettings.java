package com.lanretro.lib.http;

import java.net.URI;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The proxy to send HTTP requests through, taken from the environment: {@code HTTPS_PROXY} or {@code HTTP_PROXY}
 * (or their lower-case forms), such as {@code http://user:password@proxy:3128}, with the user and password in the
 * URI; {@code PROXY_FORCE_INSECURE=true} trusts any server certificate, for a proxy that opens TLS.
 */
public final class ProxySettings {
    private static final Logger logger = LoggerFactory.getLogger(ProxySettings.class);

    private final URI proxyURI;
    private final String proxyUser;
    private final String proxyPassword;
    private final boolean forceInsecure;

    private ProxySettings(URI proxyURI, boolean forceInsecure) {
        this.proxyURI = proxyURI;
        String userInfo = proxyURI.getUserInfo();
        int colon = userInfo == null ? -1 : userInfo.indexOf(':');
        this.proxyUser = colon < 0 ? userInfo : userInfo.substring(0, colon);
        this.proxyPassword = colon < 0 ? null : userInfo.substring(colon + 1);
        this.forceInsecure = forceInsecure;
    }

    /**
     * @return the proxy settings, or null when the environment names no proxy
     */
    public static ProxySettings createFromEnvironment() {
        String proxy = Stream.of("https_proxy", "HTTPS_PROXY", "http_proxy", "HTTP_PROXY")
                .map(System::getenv)
                .filter(value -> value != null && !value.trim().isEmpty())
                .findFirst().orElse(null);
        if (proxy == null) {
            logger.warn("A proxy is to be used, but none of HTTPS_PROXY and HTTP_PROXY is set");
            return null;
        }
        proxy = proxy.trim();
        URI uri = URI.create(proxy.contains("://") ? proxy : "http://" + proxy);
        return new ProxySettings(uri, Boolean.parseBoolean(System.getenv("PROXY_FORCE_INSECURE")));
    }

    public boolean isForceInsecure() {
        return forceInsecure;
    }

    /**
     * @return true if the connection to the proxy itself uses TLS
     */
    public boolean isSecure() {
        return "https".equalsIgnoreCase(proxyURI.getScheme());
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public URI getProxyURI() {
        return proxyURI;
    }

    /**
     * Appends the proxy settings, password hidden, to a summary of settings.
     *
     * @param proxySettings the proxy settings, or null for none
     * @param sb the summary
     */
    public static void optionalAppendSettings(ProxySettings proxySettings, StringBuilder sb) {
        if (proxySettings != null) {
            URI uri = proxySettings.proxyURI;
            sb.append("\n    * Proxy: ").append(uri.getScheme()).append("://").append(uri.getHost());
            if (uri.getPort() != -1) {
                sb.append(':').append(uri.getPort());
            }
            sb.append("\n    * Proxy User: ").append(proxySettings.proxyUser == null ? "not specified" : proxySettings.proxyUser)
                    .append("\n    * Force Insecure: ").append(proxySettings.forceInsecure);
        }
    }
}
