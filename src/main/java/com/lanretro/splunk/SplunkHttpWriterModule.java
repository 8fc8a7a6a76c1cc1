/*
 * Forwards messages to a Splunk HTTP Event Collector at /services/collector over HTTP or HTTPS.
 * The constructor reads the settings once, builds the endpoint URI and authorization header, picks
 * an HTTP executor based on proxy, SSL and certificate settings, and builds a retrying requester.
 * Each forward overload turns events into envelope maps holding index, sourcetype, event and time.
 * It joins them as JSON into a single gzip-compressed POST body and sends it through sendToSplunk.
 * On failure it logs a checklist of the active settings, updates the unsuccessful counters, and
 * throws an Error. The statistics counters are registered only in init, after super.init().
 */
package com.lanretro.splunk;

import com.lanretro.http.support.FluentExecutors;
import com.lanretro.http.support.HttpRequester;
import com.lanretro.http.support.ProxySupport;
import com.lanretro.lib.app.ForwarderModule;
import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.http.ProxySettings;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.MessageList;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.stats.ForwarderStatistics;
import com.lanretro.lib.util.Exceptions;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Strings;
import com.lanretro.lib.util.TimeUtils;
import com.lanretro.lib.util.UserAgent;

import java.net.SocketException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwards events via HTTP to the Splunk HTTP Event Collector.
 * <p>
 * If using SSL, this means you must supply one of:
 * <p>
 * <p>1. a certificate
 * hostname verification ON or OFF
 * SSL verification is irrelevant
 * <p>
 * <p>2. no certificate
 * SSL verification ON to attempt to verify the server's certificate (checks CA is trusted) - e.g. a self-signed cert in the right place
 * <p>
 * <p>3. no certificate
 * SSL verification OFF (insecure)
 */
public class SplunkHttpWriterModule extends ForwarderModule {
    /**
     * Static so that the static addSplunkTime can log as well as the instance methods.
     */
    private static final Logger logger =
            LoggerFactory.getLogger(SplunkHttpWriterModule.class);

    /**
     * These settings are all fixed in the constructor. They decide which executor is built, and
     * they are read again by exceptionMessage and failMessage to explain failures.
     */
    private final boolean useSSL;
    private final boolean useSSLVerification;
    private final String trustCertPath;
    private final boolean useHostnameVerification;
    private final URI uri;
    private final String token;
    /**
     * Built once from the token and added to every request, including each retry.
     */
    private final Header authorizationHeader;
    /**
     * Null when the setting is missing or blank, and then the key is left out of every envelope.
     */
    private final String index;
    private final String sourceType;
    private final boolean useProxy;
    private final ProxySettings proxySettings;
    /**
     * Chosen once in the constructor, and its trust setup depends on the proxy and SSL branch
     * taken there.
     */
    private final Executor executor;
    private final HttpRequester requester;
    private final ForwarderStatistics stats;

    /**
     * Returns the trimmed value, or null when the key is missing or only whitespace. For example "
     * main " gives "main" and "   " gives null, so eventToSplunkEvent can test for null alone.
     */
    private static String smartGetTrimmedString(final FlexMap config, final String key) {
        final String originalValue = config.getString(key);

        if (originalValue != null) {
            final String trimmedValue = originalValue.trim();

            if (!trimmedValue.isEmpty()) {
                return trimmedValue;
            }
        }

        return null;
    }

    public SplunkHttpWriterModule(final Settings settings,
                                  final Source<Message> source) {
        super(settings, source);

        // Created here but not registered until init() runs.
        this.stats = new ForwarderStatistics(settings);

        final FlexMap config = FlexMap.over(settings);

        this.useSSL = config.getBoolean("use_ssl", true);
        /* note: SSL verification defaults to true, not false */
        this.useSSLVerification = config.getBoolean("use_ssl_verification", true);

        final String scheme = useSSL ? "https" : "http";
        final String host = config.getRequiredString("host");
        final int port = config.getInteger("port", 8088);

        this.uri = URI.create(scheme + "://" + host + ':' + port + "/services/collector");
        this.token = config.getRequiredString("token");
        // Sent as "Splunk <token>", the form the collector expects in the Authorization header.
        this.authorizationHeader = new BasicHeader("Authorization", "Splunk " + token);
        this.index = smartGetTrimmedString(config, "index");
        this.sourceType = smartGetTrimmedString(config, "sourcetype");
        // An empty cert path setting becomes null, and the branches below treat null as "no
        // certificate supplied".
        this.trustCertPath = getCertPath(config);
        this.useHostnameVerification = config.getBoolean("use_hostname_verification", false);
        this.useProxy = config.getBoolean("use_proxy", false);

        // Proxy details come from the environment, not from this module's settings. A null
        // proxySettings is the "no proxy" flag tested throughout the class.
        if (useProxy) {
            this.proxySettings = ProxySettings.createFromEnvironment();
        } else {
            this.proxySettings = null;
        }

        // In the proxy branch, the trust cert path, SSL verification and hostname verification
        // settings are not used. Only the proxy's own forceInsecure flag decides whether the
        // insecure executor is built.
        if (proxySettings != null) {
            if (proxySettings.isForceInsecure()) {
                executor = FluentExecutors.newInsecureExecutor();
            } else {
                executor = Executor.newInstance();
            }

            // Auth is attached to the executor here, so every request it sends through the proxy
            // carries it.
            ProxySupport.optionalConfigureAuth(proxySettings, executor);

            if (useSSL && proxySettings.isSecure()) {
                logger.info("Using SSL along with secure proxy. Communication will be secure.");
            } else if (useSSL) {
                /* not secure */
                logger.info("Using SSL with Splunk server but proxy is insecure. COMMUNICATION WILL BE INSECURE.");
            } else {
                /* not secure */
                logger.info("Not using SSL with Splunk and proxy is insecure. COMMUNICATION WILL BE INSECURE.");
            }

            if (logger.isInfoEnabled()) {
                logger.info("Use SSL: {}, and using proxy",
                        this.useSSL);
            }
        } else {
            // no proxy
            if (useSSL) {
                // Without a proxy, a supplied certificate takes precedence: use_ssl_verification
                // is only consulted when no certificate path is set.
                if (trustCertPath == null) {
                    /* no supplied certificate */
                    if (useSSLVerification) {
                        /* check the server's certificate - e.g. the CA that signed it must be known */
                        logger.info("Using SSL with normal SSL verification. Communication will be secure.");
                        executor = Executor.newInstance();
                    } else {
                        logger.warn("Using SSL without SSL verification. COMMUNICATION WILL BE INSECURE.");
                        executor = FluentExecutors.newInsecureExecutor();
                    }
                } else {
                    /* supplied certificate, whether or not SSL verification is enabled; trust ONLY this certificate */
                    if (useHostnameVerification) {
                        logger.info("Using SSL, trusting supplied certificate(s), with hostname verification. Communication will be secure.");
                    } else {
                        logger.info("Using SSL, trusting supplied certificate(s), without hostname verification. Communication will be secure.");
                    }

                    // This executor trusts only the supplied certificate, so the server's chain
                    // must validate against it.
                    executor = FluentExecutors.newExecutorTrustCertAtPath(trustCertPath, useHostnameVerification);
                }
            } else {
                /* not using SSL; insecure communication */
                logger.warn("Not using SSL. COMMUNICATION WILL BE INSECURE.");
                // Plain HTTP, so none of the trust settings matter.
                executor = Executor.newInstance();
            }

            if (logger.isInfoEnabled()) {
                logger.info("Use SSL: {}, trust cert path: {}, use Hostname verification: {}, use SSL verification: {}",
                        this.useSSL, Strings.doubleQuote(trustCertPath), this.useHostnameVerification, useSSLVerification);
            }
        }

        // With a proxy, the requester is also told to retry the first authentication challenge.
        // This goes together with the proxy auth configured on the executor above.
        if (proxySettings == null) {
            this.requester = HttpRequester.builder()
                    .settingsWithStandardDefaults(config)
                    .build();
        } else {
            this.requester = HttpRequester.builder()
                    .settingsWithStandardDefaults(config)
                    .retryFirstAuthChallenge()
                    .build();
        }

        if (logger.isInfoEnabled()) {
            logger.info("Splunk HTTP writer module has been loaded; index: {}, source type: {}",
                    Strings.doubleQuote(index),
                    Strings.doubleQuote(sourceType));
        }
    }

    @Override
    public void init() throws Exception {
        // The parent is initialised before the counters are registered with its statistics.
        super.init();

        /* register our stats counters */
        this.stats.register(this.statistics());
    }

    /**
     * Converts a timestamp to a floating-point Splunk time value (if possible).
     */
    private static void addSplunkTime(final Map<String, Object> event, final Map<String, Object> splunkEvent) {
        // Only the event's "time" field is used. When it is absent, the envelope has no time key.
        final Object eventTime = event.get("time");

        if (eventTime != null) {
            try {
                // Example: 1700000000123 ms gives 1700000000 seconds and 123 ms, so time becomes
                // the string "1700000000.123".
                final long epochMilliseconds = TimeUtils.decodeTime(eventTime);
                final long epochSeconds = epochMilliseconds / 1000L;
                final long milliseconds = epochMilliseconds % 1000L;

                // milliseconds are zero-padded so that e.g. 5 ms becomes ".005"
                String splunkTime = Long.toString(epochSeconds) + '.' + String.format("%03d", milliseconds);

                splunkEvent.put("time", splunkTime);
            } catch (final DateTimeException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Could not parse event time: {}", eventTime, e);
                }
            }
        }
    }

    /**
     * Converts an event (map) into a Splunk event (also a map).
     */
    private Map<String, Object> eventToSplunkEvent(final Map<String, Object> event) {
        // Sized for the four possible keys: index, sourcetype, event and time.
        final Map<String, Object> splunkEvent = new HashMap<>(4);

        if (index != null) {
            splunkEvent.put("index", index);
        }

        if (sourceType != null) {
            splunkEvent.put("sourcetype", sourceType);
        }

        // The whole original map is nested under "event", so its own "time" field is sent as well.
        splunkEvent.put("event", event);

        addSplunkTime(event, splunkEvent);

        return splunkEvent;
    }

    /**
     * Gives tailored hints only when no proxy is used. SSLHandshakeException is tested before
     * SSLException because it is a subclass and would otherwise be caught by the broader branch.
     * Any other case falls back to Exceptions.friendlyMessage.
     */
    private String exceptionMessage(final Exception exception) {
        Objects.requireNonNull(exception, "exception");

        if (proxySettings == null) {
            if (exception instanceof SSLHandshakeException) {
                if (useSSL) {
                    if (trustCertPath == null) {
                        return "SSL handshake problem."
                                + " Try supplying the server's SSL certificate in SSL Certificate Path,"
                                + " or replacing the SSL certificates in Splunk,"
                                + " or disabling SSL verification."
                                + " This forwarder is configured to use SSL"
                                + " and it is likely Splunk is using a private certificate authority (CA)."
                                + " Note: Splunk pre-installed certificates use a self-signed CA.";
                    } else {
                        return "SSL handshake problem."
                                + " The Splunk server's certificate cannot be validated against"
                                + " to the certificate supplied in the SSL Certificate Path."
                                + " Try changing the supplied certificate,"
                                + " or replacing the SSL certificates in Splunk,"
                                + " or disabling SSL verification.";
                    }
                } else {
                    return "SSL handshake problem."
                            + " This forwarder is not configured to use SSL,"
                            + " but somehow experienced an SSL handshake problem anyway.";
                }
            } else if (exception instanceof SSLException) {
                if (useSSL) {
                    return "SSL problem."
                            + " This forwarder is configured to use SSL"
                            + " but it is likely SSL is not enabled for the Splunk HTTP Event Collector.";
                } else {
                    return "SSL problem."
                            + " This forwarder is not configured to use SSL,"
                            + " but somehow experienced an SSL problem anyway.";
                }
            } else if (exception instanceof SocketException) {
                // A socket failure with SSL points at the server's SSL setup. Without SSL, it
                // points at the server expecting SSL.
                if (useSSL) {
                    return "Socket problem."
                            + " This forwarder is configured to use SSL,"
                            + " and there could be an SSL misconfiguration in Splunk.";
                } else {
                    return "Socket problem."
                            + " This forwarder is not configured to use SSL,"
                            + " but it is likely SSL is enabled for the Splunk HTTP Event Collector.";
                }
            }
        }

        return Exceptions.friendlyMessage(exception);
    }

    /**
     * Appends a checklist of the current settings to the base message. Each "ignored because" note
     * follows the same precedence the constructor used to pick the executor.
     */
    private String failMessage(final String baseMessage) {
        Objects.requireNonNull(baseMessage, "baseMessage");

        final int port = uri.getPort();
        final StringBuilder sb = new StringBuilder();

        sb.append(baseMessage)
                .append("\nDouble-check settings:")
                .append("\n    * Use SSL: ").append(useSSL)
                .append("\n    * Use SSL Verification: ").append(useSSLVerification);

        // The order matters: proxy first, then SSL off, then a supplied certificate overriding
        // verification, just as in the constructor.
        if (proxySettings != null) {
            sb.append("\n      (ignored because using proxy)");
        } else if (!useSSL) {
            sb.append("\n      (ignored because SSL is not enabled)");
        } else if (trustCertPath != null) {
            sb.append("\n      (ignored because SSL Certificate Path is supplied)");
        }

        sb.append("\n    * SSL Certificate Path");
        if (trustCertPath == null) {
            sb.append(" not specified");
        } else {
            sb.append(": ").append(trustCertPath);

            if (proxySettings != null) {
                sb.append("\n      (ignored because using proxy)");
            } else if (!useSSL) {
                sb.append("\n      (ignored because SSL is not enabled)");
            }
        }

        sb.append("\n    * Use Hostname Verification: ").append(useHostnameVerification);

        /* hostname verification only makes a difference when a certificate path is supplied */
        sb.append("\n      (only applies when using SSL Certificate Path)");

        sb.append("\n    * Host: ").append(uri.getHost())
                .append("\n    * Port: ");
        // URI.getPort() returns -1 when the URI has no explicit port.
        if (port == -1) {
            if (useSSL) {
                /* peculiarities of URI class is that it doesn't fill in commonly known default port number if unspecified */
                sb.append("443\n      (default for HTTPS since port was not supplied)");
            } else {
                sb.append("80\n      (default for HTTP since port was not supplied)");
            }
        } else {
            sb.append(port);
        }
        /* the token is a secret, so it is not written to the log */
        sb.append("\n    * Token: ").append("(hidden)")
                .append("\n    * Index");
        if (index == null) {
            sb.append(" not specified");
        } else {
            sb.append(": ").append(index);
        }

        sb.append("\n    * Source Type");
        if (sourceType == null) {
            sb.append(" not specified");
        } else {
            sb.append(": ").append(sourceType);
        }

        sb.append("\n    * Use Proxy: ").append(useProxy);

        // proxySettings may be null here. It is passed through unchanged for the helper to append
        // any proxy details.
        ProxySettings.optionalAppendSettings(proxySettings, sb);

        return sb.toString();
    }

    /**
     * Counts every send attempt made by this instance, and labels log lines. For example: "Send to
     * Splunk 3, one event, 512 bytes (uncompressed)".
     */
    private int sendCount = 0;

    private boolean sendToSplunk(final String eventContext,
                                 final byte[] body) throws InterruptedException {
        Objects.requireNonNull(eventContext, "eventContext");
        Objects.requireNonNull(body, "body");

        sendCount++;
        final String context = "Send to Splunk " + sendCount + ", "
                + eventContext + ", "
                + body.length + " bytes (uncompressed)";
        // The gzip entity is built once outside the lambda, so every retry sends the same
        // compressed body. The byte count in the context is measured before compression.
        final HttpEntity entity = EntityBuilder.create()
                .setBinary(body)
                .setContentType(ContentType.APPLICATION_JSON)
                .gzipCompress()
                .build();

        // The handlers in order are: build and execute the request, treat any response passed to
        // the success handler as success, log and return false on a status failure, and log and
        // return false on an exception. sendToSplunk returns whatever executeWithRetry returns.
        return requester.executeWithRetry(context,
                () -> {
                    // The request is rebuilt inside the lambda, so each attempt gets its own
                    // request object with the header and proxy routing applied.
                    final Request request = Request.Post(uri)
                            .userAgent(UserAgent.get())
                            .addHeader(authorizationHeader)
                            .body(entity);
                    ProxySupport.optionalViaProxy(context, proxySettings, request);
                    return executor.execute(request).returnResponse();
                },
                response -> true,
                (status, cause) -> {
                    logger.warn(failMessage(cause));

                    return false;
                },
                exception -> {
                    logger.warn(failMessage(exceptionMessage(exception)));

                    return false;
                });
    }

    /**
     * The body is the envelopes' JSON objects joined with no separator, for example
     * {"event":{...}}{"event":{...}}. The collector reads this as a batch in one request.
     */
    private void writeMessageList(final MessageList messageList) throws InterruptedException {
        final int count = messageList.size();
        final StringBuilder sb = new StringBuilder();

        // Make a single HTTP request with a body containing concatenated JSON objects.

        for (final Message message : messageList) {
            final Map<String, Object> splunkEvent = eventToSplunkEvent(message.toMap());

            sb.append(Json.toString(splunkEvent));
        }

        // Encoded as UTF-8 explicitly, so the body does not depend on the platform default
        // charset.
        final byte[] body = sb.toString().getBytes(StandardCharsets.UTF_8);

        if (sendToSplunk("list of " + count + " event(s)", body)) {
            stats.successful(count);
        } else {
            stats.unsuccessful(count);

            // Counters are updated before throwing. Because Error is not an Exception, handlers
            // that catch Exception do not catch it.
            throw new Error("Failed to send message list of " + count + " event(s)");
        }
    }

    private void writeSingle(final Map<String, Object> event) throws InterruptedException {
        final Map<String, Object> splunkEvent = eventToSplunkEvent(event);
        // A single event is serialised straight to bytes without the StringBuilder step.
        final byte[] body = Json.toBytes(splunkEvent);

        if (sendToSplunk("one event", body)) {
            stats.successful();
        } else {
            stats.unsuccessful();

            throw new Error("Failed to send single event");
        }
    }

    /**
     * Same batching as writeMessageList, but over plain maps, so no toMap conversion is needed.
     */
    private void writeCollection(final Collection<Map<String, Object>> events) throws InterruptedException {
        final int count = events.size();
        final StringBuilder sb = new StringBuilder();

        // Make a single HTTP request with a body containing concatenated JSON objects.

        for (final Map<String, Object> event : events) {
            final Map<String, Object> splunkEvent = eventToSplunkEvent(event);

            sb.append(Json.toString(splunkEvent));
        }

        final byte[] body = sb.toString().getBytes(StandardCharsets.UTF_8);

        if (sendToSplunk(count + " event(s)", body)) {
            stats.successful(count);
        } else {
            stats.unsuccessful(count);

            throw new Error("Failed to send collection of " + count + " event(s)");
        }
    }

    protected void forward(final MessageBatch msg) throws InterruptedException {
        // The batch is decoded into maps first and then sent as one collection.
        writeCollection(msg.decode());
    }

    protected void forward(final MessageList msg) throws InterruptedException {
        writeMessageList(msg);
    }

    protected void forward(final Map<String, Object> data,
                           final Map<String, Object> meta) throws InterruptedException {
        // meta is not used; only the event data is sent.
        writeSingle(data);
    }

    protected void forward(final Collection<Map<String, Object>> data,
                           final Map<String, Object> meta) throws InterruptedException {
        // meta is not used here either.
        writeCollection(data);
    }

    /**
     * Unlike smartGetTrimmedString, this does not trim the value. Strings.isEmpty alone decides
     * whether it becomes null.
     */
    private static String getCertPath(final FlexMap config) {
        final String value = config.getString("trust_cert_path");

        if (!Strings.isEmpty(value)) {
            return value;
        }

        return null;
    }
}
