package com.lanretro.lib.retry;

import com.lanretro.lib.flex.FlexMap;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Works out the pauses between the attempts of a retried action: each pause doubles the one before, up to
 * 2^maxBackoff times the retry pause, give or take the jitter (a share of the pause).
 */
public final class RetryHelper {
    private final long retryPauseMillis;
    private final int maxBackoff;
    private final double jitter;

    private RetryHelper(long retryPauseMillis, int maxBackoff, double jitter) {
        this.retryPauseMillis = retryPauseMillis;
        this.maxBackoff = maxBackoff;
        this.jitter = jitter;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return the pauses of a new run of attempts
     */
    public Backoff newBackoff() {
        return new Backoff();
    }

    /**
     * The pauses of one run of attempts.
     */
    public final class Backoff {
        private int retries;

        private Backoff() {
        }

        public long nextPauseMillis() {
            long pause = retryPauseMillis << Math.min(retries++, maxBackoff);
            double spread = jitter * (2 * ThreadLocalRandom.current().nextDouble() - 1);
            return Math.max(1, Math.round(pause * (1 + spread)));
        }
    }

    /**
     * Builder for RetryHelper. Its settings keys are {@code retry_pause_millis} and {@code max_backoff}.
     */
    public static final class Builder {
        private long retryPauseMillis = 1000;
        private int maxBackoff = 6;
        private double jitter = 0.1;

        private Builder() {
        }

        /**
         * Standard defaults: a 1 s pause, doubled up to 6 times.
         */
        public Builder standardSettings(FlexMap config) {
            return settings(config, 1000, 6);
        }

        /**
         * Fast defaults, to fail fast: a 100 ms pause, doubled up to 3 times.
         */
        public Builder fastSettings(FlexMap config) {
            return settings(config, 100, 3);
        }

        public Builder fastSettings(Map<String, Object> config) {
            return fastSettings(FlexMap.over(config));
        }

        private Builder settings(FlexMap config, int defaultPauseMillis, int defaultMaxBackoff) {
            retryPauseMillis = config.getInteger("retry_pause_millis", defaultPauseMillis);
            maxBackoff = config.getInteger("max_backoff", defaultMaxBackoff);
            return this;
        }

        public Builder retryPauseMillis(long retryPauseMillis) {
            this.retryPauseMillis = retryPauseMillis;
            return this;
        }

        public Builder maxBackoff(int maxBackoff) {
            this.maxBackoff = maxBackoff;
            return this;
        }

        public Builder jitter(double jitter) {
            this.jitter = jitter;
            return this;
        }

        public RetryHelper build() {
            return new RetryHelper(retryPauseMillis, maxBackoff, jitter);
        }
    }
}
