package com.lanretro.http.support;

import com.lanretro.lib.http.ProxySettings;

import java.net.URI;
import java.util.Objects;

import org.apache.http.HttpHost;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods to deal with proxy settings.
 */
public final class ProxySupport {
    private static final Logger logger = LoggerFactory.getLogger(ProxySupport.class);

    private ProxySupport() {}

    /**
     * Converts URI to HttpHost, which is an object identifying an HTTP server.
     *
     * @param uri URI
     * @return HttpHost
     */
    private static HttpHost uriToHost(URI uri) {
        return new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
    }

    /**
     * Configures an Executor (for Apache fluent HTTP API) with proxy auth, if proxy user is set.
     * Does nothing if no proxy user is configured.
     *
     * @param proxySettings proxy settings to apply, null for none
     * @param executor Executor
     */
    public static void optionalConfigureAuth(ProxySettings proxySettings, Executor executor) {
        if (proxySettings != null) {
            Objects.requireNonNull(executor, "executor");

            if (proxySettings.getProxyUser() != null) {
                HttpHost host = uriToHost(proxySettings.getProxyURI());
                logger.debug("Configuring executor with proxy authentication and preemptive proxy auth");
                executor.auth(host, proxySettings.getProxyUser(), proxySettings.getProxyPassword())
                        .authPreemptiveProxy(host);
            }
        }
    }

    /**
     * Configures a request to use a proxy, if one is specified.
     *
     * @param context context for diagnostics
     * @param proxySettings proxy settings to apply, null for none
     * @param request the request
     */
    public static void optionalViaProxy(String context, ProxySettings proxySettings, Request request) {
        if (proxySettings != null) {
            HttpHost host = uriToHost(proxySettings.getProxyURI());
            if (logger.isDebugEnabled()) {
                logger.debug("{} - via proxy: {}", context, host);
            }

            request.viaProxy(host);
        }
    }
}
