package com.lanretro.http.support;

import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.retry.RetryAfter;
import com.lanretro.lib.retry.RetryHelper;
import com.lanretro.lib.util.Exceptions;
import com.lanretro.lib.util.Strings;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs an HTTP request with retries as necessary.
 */
public final class HttpRequester {
    private static final Logger logger = LoggerFactory.getLogger(HttpRequester.class);

    /**
     * These are boxed Integers so Arrays.asList yields a List<Integer> for the builder's HashSet.
     * An int[] would become a single-element list.
     */
    private static final Integer[] STANDARD_RETRY_STATUS_CODES = {
            HttpStatus.SC_REQUEST_TIMEOUT,
            HttpStatusExtra.SC_TOO_MANY_REQUESTS,
    };

    // Configuration
    private final RetryHelper retryHelper;
    private final boolean isRetryFirstAuthChallenge; // Typical if server demands early revalidation of auth
    private final Set<Integer> retryStatusCodes;
    private final int attemptLimit;

    private HttpRequester(RetryHelper retryHelper,
            boolean isRetryFirstAuthChallenge,
            Set<Integer> retryStatusCodes,
            int attemptLimit)
    {
        this.retryHelper = retryHelper;
        this.isRetryFirstAuthChallenge = isRetryFirstAuthChallenge;
        // This copies the builder's set, so a builder can keep being changed or reused after
        // build() without affecting this requester.
        this.retryStatusCodes = Collections.unmodifiableSet(new HashSet<>(Objects.requireNonNull(retryStatusCodes,"retryStatusCodes")));
        this.attemptLimit = attemptLimit;
    }

    /**
     * Something that can take an HTTP response and return a value or throw an exception.
     *
     * @param <R> return type
     */
    public interface SuccessHandler<R> {
        R handle(HttpResponse response) throws InterruptedException;
    }

    /**
     * Something that can attempt recovery from an HTTP response and return a boolean value
     * of whether recovery was attempted successfully.
     */
    public interface RecoveryHandler {
        boolean handle(String context, HttpResponse response) throws InterruptedException;
    }

    /**
     * Something that can deal with an HTTP failure, which might not be of definite failure status
     * code 400 series (e.g., 408 "Request Timeout") and might have made multiple attempts.
     *
     * @param <R> return type
     */
    public interface FailureHandler<R> {
        R handle(int lastStatusCode, String message) throws InterruptedException;
    }

    /**
     * Something that can deal with an invocation Exception when making an HTTP call where an IO
     * error occurred or some other unrecoverable error occurred.
     *
     * @param <R> return type
     */
    public interface ExceptionHandler<R> {
        R handle(Exception e) throws InterruptedException;
    }

    /**
     * Produces an HTTP response, or throws an IOException if there is trouble in execution.
     *
     * This is generally a Fluent API Request invoked with a Fluent API Executor.
     */
    public interface ResponseSupplier {
        HttpResponse execute() throws IOException;
    }

    /**
     * Builder for HttpRequester.
     */
    public final static class Builder {
        /**
         * The constructor is private; instances come from HttpRequester.builder().
         */
        private Builder() { }

        private final RetryHelper.Builder retryHelperBuilder = RetryHelper.builder();
        private boolean isRetryFirstAuthChallenge;
        private final Set<Integer> retryStatusCodes = new HashSet<>(Arrays.asList(STANDARD_RETRY_STATUS_CODES));
        /**
         * -1 means no attempt limit. Any value of 0 or less behaves the same.
         */
        private int attemptLimit = -1;

        /**
         * Configures (or reconfigures) builder based on a config and the given standard defaults.
         *
         * Copies all attributes from the given config to this builder, overriding any standard
         * defaults not in the config.
         *
         * @param config config to use
         * @return the Builder
         * @see #builder() for standard defaults
         */
        @SuppressWarnings("WeakerAccess")
        public Builder settingsWithStandardDefaults(FlexMap config) {
            Objects.requireNonNull(config, "config");

            retryHelperBuilder.standardSettings(config);
            return this;
        }

        /**
         * Configures (or reconfigures) builder based on a config and the given standard defaults.
         *
         * Copies all attributes from the given config to this builder, overriding any standard
         * defaults not in the config.
         *
         * Suitable as an alternative for standard processing when setting up Builder from
         * a YAML entry, for example.
         *
         * @param config config to use
         * @return the Builder
         * @see #builder() for standard defaults
         */
        @SuppressWarnings("unchecked")
        public Builder settingsWithStandardDefaults(Map<String, Object> config) {
            Objects.requireNonNull(config, "config");
            // This wraps the map and uses the FlexMap overload, so both paths apply the same
            // standard settings.
            return settingsWithStandardDefaults(FlexMap.over(config));
        }

        /**
         * Configures (or reconfigures) builder based on the given fast defaults and a config.
         *
         * Suitable when calls using this requester/executor generally need to fail fast.
         *
         * @param config config to use
         * @return the Builder
         * @see #builder() for standard defaults
         */
        @SuppressWarnings("WeakerAccess")
        public Builder settingsWithFastDefaults(FlexMap config) {
            Objects.requireNonNull(config, "config");

            retryHelperBuilder.fastSettings(config);
            return this;
        }

        /**
         * Configures (or reconfigures) builder based on the given fast defaults and a config.
         *
         * Suitable when calls using this requester/executor generally need to fail fast.
         *
         * Suitable as an alternative for standard processing when setting up Builder from
         * a YAML entry, for example.
         *
         * @param config config to use
         * @return the Builder
         * @see #builder() for standard defaults
         */
        @SuppressWarnings("unchecked")
        public Builder settingsWithFastDefaults(Map<String, Object> config) {
            Objects.requireNonNull(config, "config");

            retryHelperBuilder.fastSettings(config);
            return settingsWithFastDefaults(FlexMap.over(config));
        }

        /**
         * Sets retry pause.
         *
         * @param retryPauseMillis retry pause in milliseconds
         * @return the Builder
         * @see #builder() for standard defaults
         */
        @SuppressWarnings("WeakerAccess")
        public Builder retryPauseMillis(long retryPauseMillis) {
            retryHelperBuilder.retryPauseMillis(retryPauseMillis);
            return this;
        }

        /**
         * Sets maximum backoff in retry.
         *
         * @param maxBackoff maximum backoff
         * @return the Builder
         * @see #builder() for standard defaults
         */
        @SuppressWarnings("WeakerAccess")
        public Builder maxBackoff(int maxBackoff) {
            retryHelperBuilder.maxBackoff(maxBackoff);
            return this;
        }

        /**
         * Sets jitter value used in calculating retry intervals - see RetryHelper.
         *
         * @param jitter jitter value
         * @return the Builder
         * @see #builder() for standard defaults
         */
        @SuppressWarnings("WeakerAccess")
        public Builder jitter(double jitter) {
            retryHelperBuilder.jitter(jitter);
            return this;
        }

        /**
         * Retries immediately if the first auth challenge (e.g., "401 Unauthorized") is encountered.
         *
         * This setting retries the first auth challenge in case it is from early revalidation of authorization.
         * Later auth challenges are handled like any other status code.
         *
         * @return the Builder
         */
        @SuppressWarnings("WeakerAccess")
        public Builder retryFirstAuthChallenge() {
            this.isRetryFirstAuthChallenge = true;
            return this;
        }

        /**
         * Adds a specific HTTP status code on which to retry (e.g., 401 Unauthorized though that is not
         * auto-included retried).
         *
         * @param statusCode the status code to add
         * @return the Builder
         * @throws IllegalArgumentException if status code is in the standard processed 500 range
         * (500-599)
         */
        @SuppressWarnings("WeakerAccess")
        public Builder retryStatusCode(int statusCode) {
            // This check is redundant with isStatusCodeRecoverable, which always treats 5xx as
            // recoverable. It keeps the set to codes outside that range.
            if (statusCode >= 500 && statusCode <= 599) {
                throw new IllegalArgumentException("5xx server error status codes are always retried (do not add): " + statusCode);
            }

            retryStatusCodes.add(statusCode);
            return this;
        }

        /**
         * Replaces all current retry status codes with the given status codes (a common way to establish
         * a standard for a reused requester/executor).
         *
         * Null codes are ignored.
         *
         * @param statusCodes retry status codes
         * @return the Builder
         */
        @SuppressWarnings("WeakerAccess")
        public Builder retryStatusCodes(Collection<Integer> statusCodes) {
            Objects.requireNonNull(statusCodes, "statusCodes");

            // This clears first, so passing an empty collection removes the 408 and 429 defaults
            // and leaves only 5xx retried.
            retryStatusCodes.clear();
            for (Integer statusCode : statusCodes) {
                if (statusCode != null) {
                    // Each code goes through the single-code method, so a 5xx value here throws
                    // IllegalArgumentException as well.
                    retryStatusCode(statusCode);
                }
            }
            return this;
        }

        /**
         * Sets the number of attempts to limit retry to.
         *
         * @param attemptLimit attempt limit
         * @return the Builder
         * @see #builder() for standard defaults
         */
        @SuppressWarnings("WeakerAccess")
        public Builder attemptLimit(int attemptLimit) {
            this.attemptLimit = attemptLimit;
            return this;
        }

        /**
         * Creates the configured HttpRequester.
         *
         * @return the configured HttpRequester
         */
        public HttpRequester build() {
            return new HttpRequester(
                    retryHelperBuilder.build(),
                    isRetryFirstAuthChallenge,
                    retryStatusCodes,
                    attemptLimit
            );
        }
    }

    /**
     * Returns a builder for HttpRequester with the following defaults:
     *
     * - Retry status codes 408 (Request Timeout) and 429 (Too Many Requests)
     *     (standard 500-599 codes are always retried)
     * - No immediate retry of the first auth challenge
     * - Attempt limit of -1 (i.e., no limit)
     *
     * @return a builder as described
     */
    public static Builder builder() {
        return new Builder();
    }

    // Determines if HTTP status code is recoverable with retry
    private boolean isStatusCodeRecoverable(int statusCode) {
        // The 500-599 range is retried regardless of the configured set. That is why the builder
        // rejects adding those codes.
        return (statusCode >= 500 && statusCode <= 599) || retryStatusCodes.contains(statusCode);
    }

    // Determines if IO exception is recoverable with retry
    private static boolean isExceptionRecoverable(Exception e) {
        if (e instanceof IOException) {
            // This check must stay ahead of the cause checks below. A connect refusal is treated
            // as a server that is not up yet and is retried. A SocketException found only as the
            // cause is not retried.
            if (e instanceof HttpHostConnectException) {
                return true; // Probably server not up (yet), which is recoverable
            }

            if (e instanceof UnknownHostException) {
                return false;
            }

            if (e instanceof ClientProtocolException) {
                return false;
            }

            if (e instanceof SSLException) {
                return false; // e.g., certificate not trusted
            }

            // Only the direct cause is inspected, not deeper causes.
            Throwable cause = e.getCause();

            if (cause instanceof SSLException) {
                return false; // e.g., certificate not trusted
            }

            if (cause instanceof SocketException) {
                return false;
            }

            // Tolerate server resets, etc.
            return true;
        }

        // Anything that is not an IOException, such as a RuntimeException from a handler, is never
        // retried.
        return false;
    }

    /**
     * Each header starts on a new, indented line. That is why the log formats put no space after
     * "headers:".
     */
    private static String headersToString(HttpResponse response) {
        StringBuilder sb = new StringBuilder();
        for (Header header : response.getAllHeaders()) {
            sb.append("\n    ").append(header.toString());
        }
        return sb.toString();
    }

    /**
     * Executes request with retry and recovery.
     *
     * First, HTTP request is executed.
     *
     * Second, if successful response is received, the success handler is invoked (which can do any
     * processing appropriate to the success response).
     *
     * If an unsuccessful response is received and the status code is recoverable, the process
     * retries. Once the attempt limit is reached, the failure handler is invoked.
     *
     * If the status code is not recoverable and a recovery handler is specified, the recovery
     * handler is invoked (which can do recovery work such as refreshing a token); if it returns
     * true, the process retries immediately.
     *
     * If the status code is not recoverable, and a recovery handler is not specified or it returns
     * false, then the failure handler is invoked.
     *
     * If an exception occurs and is not recoverable, the exception handler is invoked (typically a
     * default action that throws the exception in an appropriate application RuntimeException
     * wrapper).
     *
     * Note the lack of checked exceptions in the logic, which is intended to enable invocation in
     * Java 8 lambdas without any unnecessary wrappers.
     *
     * @param context context in diagnostic messages
     * @param responseSupplier retrieves response
     * @param successHandler returns result on success
     * @param recoveryHandler attempts recovery on unrecoverable status code (can be null)
     * @param failureHandler returns result on definite failure
     * @param exceptionHandler returns result on exception
     * @param <R> return value type
     *
     * @return result as described
     * @throws InterruptedException if interrupt occurs while awaiting retry
     */
    public <R> R executeWithRetry(String context,
            ResponseSupplier responseSupplier,
            SuccessHandler<R> successHandler,
            RecoveryHandler recoveryHandler,
            FailureHandler<R> failureHandler,
            ExceptionHandler<R> exceptionHandler)
            throws InterruptedException
    {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(responseSupplier, "responseSupplier");
        Objects.requireNonNull(successHandler, "successHandler");
        // recoveryHandler is deliberately not checked here, because null means there is no
        // application recovery step.
        Objects.requireNonNull(failureHandler, "failureHandler");
        Objects.requireNonNull(exceptionHandler, "exceptionHandler");

        // State
        boolean hadAuthFailure = false;
        // This is tracked per call, so each invocation logs its first occurrence of an exception
        // class at WARN again.
        Set<Class<? extends Exception>> loggedExceptions = new HashSet<>();

        // Initialize backoff retry attempt logic
        int attempt = 0;
        // A fresh backoff for every call keeps pause growth from carrying over between calls.
        RetryHelper.Backoff backoff = retryHelper.newBackoff();

        // Continues until a terminal result or exception occurs
        while (true) {
            attempt++;

            // For example, a context of "fetch token" gives "fetch token attempt 2" on the second
            // pass. This string prefixes every log line of that attempt.
            String attemptContext = context + " attempt " + attempt;

            // Debug logging
            if (logger.isDebugEnabled()) {
                logger.debug(attemptContext);
            }

            // This is assigned on every path that reaches the sleep, so it needs no initial value.
            long pauseMillis;

            // Attempt request

            try {
                HttpResponse response = responseSupplier.execute();
                int statusCode = response.getStatusLine().getStatusCode();

                // Trace logging
                if (logger.isTraceEnabled()) {
                    logger.trace("{} - response status: {}, response headers: {}",
                            attemptContext,
                            statusCode,
                            headersToString(response)
                    );
                }

                // Success?
                if (statusCode >= 200 && statusCode <= 299) {
                    // Success
                    if (logger.isDebugEnabled()) {
                        logger.debug("{} - HTTP request succeeded: {}", attemptContext, response.getStatusLine());
                    }

                    return successHandler.handle(response);
                }

                // Not success

                // Prepare diagnostic reason

                String reason = response.getStatusLine().getReasonPhrase();

                String status;
                // An empty reason gives just "503". Otherwise the status reads "503 - Service
                // Unavailable".
                if (Strings.isEmpty(reason)) {
                    status = Integer.toString(statusCode);
                }
                else {
                    status = statusCode + " - " + reason;
                }

                // First auth challenge immediate retry?

                if (statusCode == HttpStatus.SC_UNAUTHORIZED && isRetryFirstAuthChallenge && !hadAuthFailure) {
                    hadAuthFailure = true;

                    if (logger.isDebugEnabled()) {
                        logger.debug("{} - first auth challenge: {}", attemptContext, status);
                        logger.debug("{} - first auth challenge - response headers:{}",
                                attemptContext,
                                headersToString(response)
                        );
                        if (response.getEntity() != null) {
                            logger.debug("{} - first auth challenge - response body:\n{}",
                                    attemptContext,
                                    EntityUtils.toString(response.getEntity())
                            );
                        }
                        logger.debug("{} - first auth challenge - retrying immediately", attemptContext);
                    }
                    // This skips the backoff and the attempt-limit check, but the attempt counter
                    // still advanced, so the next attempt logs as "attempt 2" and counts toward
                    // the limit. Because hadAuthFailure is now set, a second 401 in the same call
                    // is classified like any other code. 401 is not in the default retry set, so
                    // it goes to the recovery handler or the failure handler.
                    continue; // No backoff for first auth challenge
                }

                // Not recoverable?

                if (!isStatusCodeRecoverable(statusCode)) {
                    // Maybe application can recover?
                    if (recoveryHandler != null) {
                        if (logger.isInfoEnabled()) {
                            logger.info("{} - attempting recovery after failed request: {}",
                                    attemptContext,
                                    status
                            );
                        }

                        // A true result retries at once with no pause. The attempt-limit check is
                        // not reached on this path; only the attempt counter advances.
                        if (recoveryHandler.handle(attemptContext + " - recovery", response)) {
                            if (logger.isInfoEnabled()) {
                                logger.info("{} - failure was recovered - will retry immediately", attemptContext);
                            }

                            continue; // Immediate retry after recovery
                        }

                        if (logger.isInfoEnabled()) {
                            logger.info("{} - failure could not be recovered", attemptContext);
                        }
                    }

                    // Completely unrecoverable

                    if (logger.isInfoEnabled()) {
                        logger.info("{} - unrecoverable failed request: {}, response headers:{}",
                                attemptContext,
                                status,
                                headersToString(response)
                        );
                        if (response.getEntity() != null) {
                            logger.info("{} - unrecoverable failed request - response body:\n{}",
                                    attemptContext,
                                    EntityUtils.toString(response.getEntity())
                            );
                        }
                    }

                    // The message is prefixed so the failure handler can tell an unrecoverable
                    // code from an exhausted attempt limit.
                    return failureHandler.handle(statusCode, "Unrecoverable failed request: " + status);
                }

                // Possibly recoverable

                // Hit attempt limit?

                if (attemptLimit > 0 && attempt >= attemptLimit) {
                    // Fail based on limit reached
                    logger.warn("{} - potentially recoverable failed request, attempt limit reached: {}",
                            attemptContext,
                            status
                    );

                    // Fail via failure handler
                    return failureHandler.handle(statusCode, "No more attempts after failed request: " + status);
                }

                // Retry-After header set?

                Header retryAfterHeader = response.getFirstHeader(HttpHeaders.RETRY_AFTER);

                if (retryAfterHeader == null) {
                    // No header - default to backoff
                    if (logger.isTraceEnabled()) {
                        // With no header, the pause comes from the backoff, and the backoff
                        // advances.
                        logger.trace("{} - No {} header - will pause based on backoff", attemptContext, HttpHeaders.RETRY_AFTER);
                    }

                    pauseMillis = backoff.nextPauseMillis();
                }
                else {
                    String retryAfter = retryAfterHeader.getValue();

                    // Parse in hopes of getting a number of milliseconds from header

                    pauseMillis = RetryAfter.parseAsPauseMillis(retryAfter);
                    // A result of zero or less means the header could not be used, and the backoff
                    // decides the pause instead. When the header is good, the backoff is not
                    // advanced, so its next pause stays where it was.
                    if (pauseMillis <= 0) {
                        // Header is bad - default to backoff
                        if (logger.isTraceEnabled()) {
                            logger.trace("{} - Bad {} header (will pause based on backoff): {}",
                                    attemptContext,
                                    HttpHeaders.RETRY_AFTER,
                                    Strings.doubleQuote(retryAfter)
                            );
                        }

                        pauseMillis = backoff.nextPauseMillis();
                    }
                    else {
                        // Header is good - use it

                        if (logger.isTraceEnabled()) {
                            logger.trace("{} - Will pause based on {} header: {}",
                                    attemptContext,
                                    HttpHeaders.RETRY_AFTER,
                                    Strings.doubleQuote(retryAfter)
                            );
                        }
                    }
                }

                logger.warn("{} - potentially recoverable failed request (will retry in {}ms): {}",
                        attemptContext,
                        pauseMillis,
                        status
                );

                if (logger.isInfoEnabled()) {
                    logger.info("{} - potentially recoverable failed request - response headers:{}",
                            attemptContext,
                            headersToString(response)
                    );
                    if (response.getEntity() != null) {
                        logger.info("{} - potentially recoverable failed request - response body:\n{}",
                                attemptContext,
                                EntityUtils.toString(response.getEntity())
                        );
                    }
                }
            }
            catch (InterruptedException e) {
                // Do not call exception handler with interrupt.
                throw e;
            }
            catch (Exception e) {
                // Any exception from the success, recovery or failure handlers also lands here,
                // not only I/O failures from the supplier. Since the handler interfaces can throw
                // only unchecked exceptions besides InterruptedException, those are never
                // IOExceptions and go straight to the exception handler without retry.
                if (!isExceptionRecoverable(e)) {
                    // Completely unrecoverable
                    logger.warn("{}", attemptContext, e);

                    // Fail via exception handler
                    return exceptionHandler.handle(e);
                }

                // Potentially recoverable

                // Hit attempt limit?

                if (attemptLimit > 0 && attempt >= attemptLimit) {
                    // Fail based on limit reached
                    logger.warn("{} - potentially recoverable exception but attempt limit reached",
                            attemptContext,
                            e
                    );

                    // Fail via exception handler
                    return exceptionHandler.handle(e);
                }

                // Exceptions always pause based on backoff

                pauseMillis = backoff.nextPauseMillis();

                // WARN level only for the first occurrence of each exception class
                if (!loggedExceptions.contains(e.getClass())) {
                    loggedExceptions.add(e.getClass());

                    logger.warn("{} - potentially recoverable exception (will retry in {} ms): {}",
                            attemptContext,
                            pauseMillis,
                            Exceptions.details(e)
                    );

                    if (logger.isInfoEnabled()) {
                        logger.info("{} - potentially recoverable exception call stack", attemptContext, e);
                    }
                }
                else if (logger.isInfoEnabled()) {
                    logger.info("{} - exception (will retry in {}ms): {}",
                            attemptContext,
                            pauseMillis,
                            Exceptions.details(e)
                    );
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("{} - sleeping {} ms before next attempt",
                        attemptContext,
                        pauseMillis
                );
            }

            // This sleep is outside the try, so an interrupt here propagates from the method
            // instead of reaching the exception handler. Every path that reaches it has assigned
            // pauseMillis, either from a positive Retry-After value or from the backoff.
            Thread.sleep(pauseMillis);
        }
    }

    /**
     * Convenience variant of executeWithRetry when there is no need for a recovery handler.
     */
    public <R> R executeWithRetry(String context,
            ResponseSupplier responseSupplier,
            SuccessHandler<R> successHandler,
            FailureHandler<R> failureHandler,
            ExceptionHandler<R> exceptionHandler)
            throws InterruptedException
    {
        // A null recovery handler sends unrecoverable status codes straight to the failure
        // handler.
        return executeWithRetry(
                context,
                responseSupplier,
                successHandler,
                null,
                failureHandler,
                exceptionHandler
        );
    }
}
