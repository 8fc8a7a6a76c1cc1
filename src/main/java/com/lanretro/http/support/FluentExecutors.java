package com.lanretro.http.support;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.apache.http.client.HttpClient;
import org.apache.http.client.fluent.Executor;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for creating Executor objects used with HttpClient 4.
 */
public final class FluentExecutors {
    private static final Logger logger = LoggerFactory.getLogger(FluentExecutors.class);

    private FluentExecutors() {}

    /**
     * Creates an Executor with an SSL connection manager using the specified SSL trust managers
     * (which are used to verify the server certificate) and flag for whether hostname verification
     * should be performed.
     *
     * Hostname verification is conventionally only skipped for testing purposes, typically when
     * running a mock HTTPS server locally that does not support a hostname, but only a loopback
     * address.
     *
     * @param trustManagers SSL trust managers; if null, standard JVM trust managers are used
     * @param useHostnameVerification true if standard hostname verification should be performed
     * @return Executor as described
     */
    private static Executor newExecutorWithSSL(TrustManager[] trustManagers, boolean useHostnameVerification)
    {
        // Initialize SSL context with trustManagers. If trustManagers is null, then default JVM
        // trust managers are used.

        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, null);
        }
        catch (GeneralSecurityException e) {
            throw new CreateExecutorException("SSL problem", e);
        }

        HostnameVerifier hostnameVerifier;
        if (useHostnameVerification) {
            // Standard hostname verification
            hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
        }
        else {
            // Skip hostname verification
            hostnameVerifier = NoopHostnameVerifier.INSTANCE;
        }

        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
                .<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new SSLConnectionSocketFactory(sslContext, hostnameVerifier))
                .build();

        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        cm.setDefaultMaxPerRoute(100);
        cm.setMaxTotal(200);
        cm.setValidateAfterInactivity(1000);

        HttpClient httpClient = HttpClientBuilder.create()
                .setConnectionManager(cm)
                .build();

        return Executor.newInstance(httpClient);
    }

    /**
     * Creates Executor using trust manager populated by the X.509 certificates (perhaps bundled
     * against a server by a certificate authority) loaded from a stream of PEM-encoded certificates.
     *
     * @param inputStream input stream to read certificates from
     * @param useHostnameVerification true if standard hostname verification should be performed
     * @return Executor as described
     */
    private static Executor newTrustExecutor(InputStream inputStream, boolean useHostnameVerification)
            throws GeneralSecurityException, IOException
    {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null);

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        int certNumber = 0;
        for (Certificate cert : cf.generateCertificates(inputStream)) {
            // Accessing certificate features like getSubjectX500Principal requires downcast to
            // X509Certificate.
            certNumber++;
            X509Certificate x509Cert = (X509Certificate) cert;

            // Use certificate number and DN as alias in trust store for this certificate
            StringBuilder sb = new StringBuilder();
            sb.append("Certificate ").append(certNumber);
            X500Principal principal = x509Cert.getSubjectX500Principal();
            if (principal != null) {
                sb.append(": ").append(principal.toString());
            }
            String alias = sb.toString();

            if (logger.isInfoEnabled()) {
                logger.info(alias);
            }

            ks.setCertificateEntry(alias, x509Cert);
        }

        String algorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(algorithm);
        trustManagerFactory.init(ks);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

        if (logger.isInfoEnabled()) {
            logger.info("Using truststore containing {} X.509 certificate(s)", certNumber);
        }

        return newExecutorWithSSL(trustManagers, useHostnameVerification);
    }

    /**
     * Creates an Executor that will trust a server signed with the given signing certificate at
     * the specified path.
     *
     * @param trustCertPath path of certificate
     * @param useHostnameVerification true if standard hostname verification should be performed
     * @return the Executor
     * @throws CreateExecutorException problem loading or parsing certificate at path
     */
    public static Executor newExecutorTrustCertAtPath(String trustCertPath, boolean useHostnameVerification)
    {
        if (logger.isInfoEnabled()) {
            logger.info("Creating trust store from certificate file: {}", trustCertPath);
        }

        Executor executor;
        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(trustCertPath))) {
            executor = newTrustExecutor(inputStream, useHostnameVerification);
        }
        catch (IOException e) {
            throw new CreateExecutorException("Problem loading certificate file: " + trustCertPath, e);
        }
        catch (GeneralSecurityException e) {
            throw new CreateExecutorException("SSL problem with certificate file: " + trustCertPath, e);
        }

        return executor;
    }

    /**
     * Creates an Executor that will trust a server signed with the given signing certificate.
     * The signing certificate is passed in as a string value in PEM form, in the form:
     * <pre>
     * -----BEGIN CERTIFICATE-----
     * cert here
     * -----END CERTIFICATE-----
     * </pre>
     *
     * @param trustCert certificate
     * @param useHostnameVerification true if standard hostname verification should be performed
     * @return the Executor
     * @throws CreateExecutorException problem parsing certificate
     */
    public static Executor newExecutorTrustCertString(String trustCert, boolean useHostnameVerification) {
        if (logger.isInfoEnabled()) {
            logger.info("Creating trust store from certificate string:\n{}", trustCert);
        }

        byte[] bytes = trustCert.getBytes(StandardCharsets.UTF_8);
        Executor executor;
        try (InputStream inputStream = new ByteArrayInputStream(bytes)) {
            executor = newTrustExecutor(inputStream, useHostnameVerification);
        }
        catch (IOException e) {
            throw new CreateExecutorException("I/O problem with certificate string", e);
        }
        catch (GeneralSecurityException e) {
            throw new CreateExecutorException("SSL problem with certificate string", e);
        }

        return executor;
    }

    /**
     * X509TrustManager that trusts all certificates, and not just those that can be validated by
     * the signing certificate.
     *
     * Do not use in production!
     */
    private static class InsecureTrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) {}

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) {}

        @Override
        public X509Certificate[] getAcceptedIssuers() { return null; }
    }

    /**
     * Creates an Executor that uses an InsecureTrustManager that will trust ANY server signing
     * certificate, but ONLY for testing purposes. Hostname verification is skipped.
     *
     * Do not use in production!
     *
     * @return the Executor
     * @throws CreateExecutorException problem initializing Executor
     */
    public static Executor newInsecureExecutor() {
        TrustManager[] trustManagers = { new InsecureTrustManager() };
        return newExecutorWithSSL(trustManagers, false);
    }
}
