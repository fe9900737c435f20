/*
 * Holds the settings SWIP collection reads, created only through the nested Builder and then read
 * through getters. Callers chain Builder setters in any order; build() checks the required
 * suppliers and modules, then copies each field into a new instance. While copying, it fills unset
 * servers from the production flag and unset timings from the evaluation flag. After build, only
 * the user email, user GUID and opt-in flag can change. The database connection and PKIX
 * parameters are fetched from suppliers each time they are requested.
 */
package com.telletix.swip;

import com.telletix.swip.impl.SwipSettingsHelper;

import java.security.cert.PKIXParameters;
import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

public class SwipConfiguration {

    private String swipFolder;

    private String uploadServer;

    private String downloadServer;

    /**
     * Volatile, like userGuid and optIn, because these three have setters on the built object, so
     * a value written on one thread is seen by threads reading it later.
     */
    private volatile String userEmail;

    private volatile String userGuid;

    private String customerId;

    private volatile boolean optIn;

    private boolean evaluation;

    private boolean production;

    private boolean configDownloadForced;

    private String requestUserAgent;

    /**
     * Read-only view of the list handed to the builder; build rejects a null or empty list, so it
     * holds at least one module at build time.
     */
    private List<Module> modules;

    /**
     * Never null on a built instance, since build refuses to proceed without it; the same holds
     * for pkixParametersSupplier.
     */
    private Supplier<Connection> databaseConnectionSupplier;

    private SwipDataPreprocessor swipPreprocessor;

    private SwipDataPostprocessor swipPostprocessor;

    private Supplier<PKIXParameters> pkixParametersSupplier;

    /**
     * Seconds; always positive once built, because zero or less is replaced by one day in
     * evaluation mode or one week otherwise.
     */
    private int collectionInterval;

    /**
     * Seconds; zero or less becomes zero, as both defaults for it are zero.
     */
    private int collectionInitialDelay;

    /**
     * Seconds; zero or less becomes 12 hours in evaluation mode or 1 hour otherwise.
     */
    private int uploadRetryInterval;

    private int uploadRetryInitialDelay;

    /**
     * Copied from the builder with no default or range check, so it stays 0 unless set; the same
     * goes for failuresToStopCollection.
     */
    private int failuresToThrottleCollection;

    private int failuresToStopCollection;

    /**
     * At least 1, because the builder starts it at 1 and its setter rejects anything lower.
     */
    private int throttledCollectionIntervalMultiplication;

    /**
     * Private so that instances come only from Builder.build, after its checks.
     */
    private SwipConfiguration() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getSwipFolder() {
        return this.swipFolder;
    }

    public String getUploadServer() {
        return this.uploadServer;
    }

    public String getDownloadServer() {
        return this.downloadServer;
    }

    public String getUserEmail() {
        return this.userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUserGuid() {
        return this.userGuid;
    }

    public void setUserGuid(String userGuid) {
        this.userGuid = userGuid;
    }

    public String getCustomerId() {
        return this.customerId;
    }

    public boolean isOptIn() {
        return this.optIn;
    }

    /**
     * One of the three settings that stay writable after build.
     */
    public void setOptIn(boolean optIn) {
        this.optIn = optIn;
    }

    public boolean isEvaluation() {
        return this.evaluation;
    }

    public boolean isProduction() {
        return this.production;
    }

    public boolean isConfigDownloadForced() {
        return this.configDownloadForced;
    }

    public String getRequestUserAgent() {
        return this.requestUserAgent;
    }

    public List<Module> getModules() {
        return this.modules;
    }

    /**
     * Calls the supplier on every invocation, so whether callers get a shared or a fresh
     * connection depends on that supplier; null only when no supplier is set, which build does not
     * allow.
     */
    public Connection getDatabaseConnection() {
        return this.databaseConnectionSupplier == null ? null : this.databaseConnectionSupplier.get();
    }

    public SwipDataPreprocessor getSwipPreprocessor() {
        return this.swipPreprocessor;
    }

    public SwipDataPostprocessor getSwipPostprocessor() {
        return this.swipPostprocessor;
    }

    /**
     * Like getDatabaseConnection, asks the supplier anew on each call.
     */
    public PKIXParameters getPkixParameters() {
        return this.pkixParametersSupplier == null ? null : this.pkixParametersSupplier.get();
    }

    public int getCollectionInterval() {
        return this.collectionInterval;
    }

    public int getCollectionInitialDelay() {
        return this.collectionInitialDelay;
    }

    public int getUploadRetryInterval() {
        return this.uploadRetryInterval;
    }

    public int getUploadRetryInitialDelay() {
        return this.uploadRetryInitialDelay;
    }

    public int getFailuresToThrottleCollection() {
        return this.failuresToThrottleCollection;
    }

    public int getFailuresToStopCollection() {
        return this.failuresToStopCollection;
    }

    public int getThrottledCollectionIntervalMultiplication() {
        return this.throttledCollectionIntervalMultiplication;
    }

    /**
     * Mutable, unsynchronized holder of settings; nothing is resolved until build, so setters may
     * come in any order, and each build call makes a new SwipConfiguration.
     */
    public static final class Builder {
        private static final String PROD_UPLOAD_SERVER = "https://api.vendor.example/swip/";

        private static final String PROD_DOWNLOAD_SERVER = "https://downloads.vendor.example/swip/";

        /**
         * Used for both upload and download when production is false and no server was given.
         */
        private static final String STAGING_SERVER = "http://203.0.113.54/swip/";

        private static final int COLLECTION_INTERVAL = 7 * 24 * 60 * 60; // 1 week in seconds

        private static final int COLLECTION_INTERVAL_EVAL = 1 * 24 * 60 * 60; // 1 day in seconds

        private static final int COLLECTION_INITIAL_DELAY = 0; // no delay

        private static final int COLLECTION_INITIAL_DELAY_EVAL = 0; // no delay

        private static final int UPLOAD_RETRY_INTERVAL = 1 * 60 * 60; // 1 hour in seconds

        private static final int UPLOAD_RETRY_INTERVAL_EVAL = 12 * 60 * 60; // 12 hours in seconds

        private static final int UPLOAD_RETRY_INITIAL_DELAY = 0; // no delay

        private static final int UPLOAD_RETRY_INITIAL_DELAY_EVAL = 0; // no delay

        private String swipFolder;

        private String uploadServer;

        private String downloadServer;

        private String userEmail;

        private String userGuid;

        private String customerId;

        private boolean optIn;

        private boolean evaluation;

        private boolean production;

        private boolean configDownloadForced;

        private String requestUserAgent;

        private List<Module> modules;

        private Supplier<Connection> databaseConnectionSupplier;

        private SwipDataPreprocessor swipPreprocessor;

        private SwipDataPostprocessor swipPostprocessor;

        private Supplier<PKIXParameters> pkixParametersSupplier;

        private int collectionInterval;

        private int collectionInitialDelay;

        private int uploadRetryInterval;

        private int uploadRetryInitialDelay;

        private int failuresToThrottleCollection;

        private int failuresToStopCollection;

        private int throttledCollectionIntervalMultiplication;

        /**
         * Defaults are opt-in, evaluation mode, forced config download and a multiplier of 1.
         * Production is the inverse of SwipSettingsHelper.isInternalInstallDetected(), evaluated
         * when builder() is called and overridable with withProduction.
         */
        private Builder() {
            this.optIn = true;
            this.evaluation = true;
            this.production = !SwipSettingsHelper.isInternalInstallDetected();
            this.configDownloadForced = true;
            this.throttledCollectionIntervalMultiplication = 1;
        }

        public Builder withSwipFolder(String swipFolder) {
            this.swipFolder = swipFolder;
            return this;
        }

        public Builder withUploadServer(String uploadServer) {
            this.uploadServer = uploadServer;
            return this;
        }

        public Builder withDownloadServer(String downloadServer) {
            this.downloadServer = downloadServer;
            return this;
        }

        public Builder withUserEmail(String userEmail) {
            this.userEmail = userEmail;
            return this;
        }

        public Builder withUserGuid(String userGuid) {
            this.userGuid = userGuid;
            return this;
        }

        public Builder withCustomerId(String customerId) {
            this.customerId = customerId;
            return this;
        }

        public Builder withOptIn(boolean optIn) {
            this.optIn = optIn;
            return this;
        }

        public Builder withEvaluation(boolean evaluation) {
            this.evaluation = evaluation;
            return this;
        }

        public Builder withProduction(boolean production) {
            this.production = production;
            return this;
        }

        public Builder withConfigDownloadForced(boolean configDownloadForced) {
            this.configDownloadForced = configDownloadForced;
            return this;
        }

        public Builder withRequestUserAgent(String requestUserAgent) {
            this.requestUserAgent = requestUserAgent;
            return this;
        }

        public Builder withModules(List<Module> modules) {
            this.modules = modules;
            return this;
        }

        public Builder withDatabaseConnectionSupplier(Supplier<Connection> databaseConnectionSupplier) {
            this.databaseConnectionSupplier = databaseConnectionSupplier;
            return this;
        }

        public Builder withSwipPreprocessor(SwipDataPreprocessor swipPreprocessor) {
            this.swipPreprocessor = swipPreprocessor;
            return this;
        }

        public Builder withSwipPostprocessor(SwipDataPostprocessor swipPostprocessor) {
            this.swipPostprocessor = swipPostprocessor;
            return this;
        }

        public Builder withPkixParametersSupplier(Supplier<PKIXParameters> pkixParametersSupplier) {
            this.pkixParametersSupplier = pkixParametersSupplier;
            return this;
        }

        /**
         * Zero or a negative value means the default chosen in build; the other timing setters
         * behave the same.
         */
        public Builder withCollectionInterval(int collectionIntervalSeconds) {
            this.collectionInterval = collectionIntervalSeconds;
            return this;
        }

        public Builder withCollectionInitialDelay(int collectionInitialDelaySeconds) {
            this.collectionInitialDelay = collectionInitialDelaySeconds;
            return this;
        }

        public Builder withUploadRetryInterval(int uploadRetryIntervalSeconds) {
            this.uploadRetryInterval = uploadRetryIntervalSeconds;
            return this;
        }

        public Builder withUploadRetryInitialDelay(int uploadRetryInitialDelaySeconds) {
            this.uploadRetryInitialDelay = uploadRetryInitialDelaySeconds;
            return this;
        }

        public Builder withFailuresToThrottleCollection(int failuresToThrottleCollection) {
            this.failuresToThrottleCollection = failuresToThrottleCollection;
            return this;
        }

        public Builder withFailuresToStopCollection(int failuresToStopCollection) {
            this.failuresToStopCollection = failuresToStopCollection;
            return this;
        }

        public Builder withThrottledCollectionIntervalMultiplication(int throttledCollectionIntervalMultiplication) {
            // Checked here rather than in build, so a bad value fails at once with
            // IllegalArgumentException instead of SwipException.
            if (throttledCollectionIntervalMultiplication < 1) {
                throw new IllegalArgumentException("Throttled collection interval multiplication must be higher or equal to 1.");
            }

            this.throttledCollectionIntervalMultiplication = throttledCollectionIntervalMultiplication;
            return this;
        }

        /**
         * Throws the unchecked SwipException if the database connection supplier, the PKIX
         * parameters supplier or a non-empty module list is missing; the checks run in that order,
         * so only the first problem is reported.
         */
        public SwipConfiguration build() throws SwipException {
            if (this.databaseConnectionSupplier == null) {
                throw new SwipException("SWIP configuration is missing database connection supplier.");
            }

            if (this.pkixParametersSupplier == null) {
                throw new SwipException("SWIP configuration is missing PKIXParameters supplier.");
            }

            if (this.modules == null || this.modules.isEmpty()) {
                throw new SwipException("SWIP configuration requires at least one module.");
            }

            final SwipConfiguration swipConfig = new SwipConfiguration();

            swipConfig.swipFolder = this.swipFolder;
            // An explicit server wins; otherwise production selects the production address and
            // non-production the staging one, e.g. withProduction(false) with no upload server
            // gives STAGING_SERVER.
            swipConfig.uploadServer = getOrDefault(this.uploadServer, this.production, PROD_UPLOAD_SERVER, STAGING_SERVER);
            swipConfig.downloadServer = getOrDefault(this.downloadServer, this.production, PROD_DOWNLOAD_SERVER, STAGING_SERVER);
            swipConfig.userEmail = this.userEmail;
            swipConfig.userGuid = this.userGuid;
            swipConfig.customerId = this.customerId;
            swipConfig.optIn = this.optIn;
            swipConfig.evaluation = this.evaluation;
            swipConfig.production = this.production;
            swipConfig.configDownloadForced = this.configDownloadForced;
            swipConfig.requestUserAgent = this.requestUserAgent;
            // A read-only view, not a copy: the built configuration cannot change the list, but
            // the original list passed to withModules still can, and those changes show through.
            swipConfig.modules = Collections.unmodifiableList(this.modules);
            swipConfig.databaseConnectionSupplier = this.databaseConnectionSupplier;
            swipConfig.swipPreprocessor = this.swipPreprocessor;
            swipConfig.swipPostprocessor = this.swipPostprocessor;
            swipConfig.pkixParametersSupplier = this.pkixParametersSupplier;
            // Timing defaults follow evaluation, not production: with no interval set and
            // evaluation true (the builder default) this becomes 86400 seconds, and with
            // evaluation false 604800.
            swipConfig.collectionInterval = getOrDefault(this.collectionInterval, this.evaluation, COLLECTION_INTERVAL_EVAL, COLLECTION_INTERVAL);
            swipConfig.collectionInitialDelay = getOrDefault(this.collectionInitialDelay, this.evaluation, COLLECTION_INITIAL_DELAY_EVAL, COLLECTION_INITIAL_DELAY);
            // Here evaluation gets the longer wait: unset with evaluation true gives 43200
            // seconds, with evaluation false 3600.
            swipConfig.uploadRetryInterval = getOrDefault(this.uploadRetryInterval, this.evaluation, UPLOAD_RETRY_INTERVAL_EVAL, UPLOAD_RETRY_INTERVAL);
            swipConfig.uploadRetryInitialDelay = getOrDefault(this.uploadRetryInitialDelay, this.evaluation, UPLOAD_RETRY_INITIAL_DELAY_EVAL, UPLOAD_RETRY_INITIAL_DELAY);
            // Throttle and stop thresholds and the multiplier pass through unchanged.
            swipConfig.failuresToThrottleCollection = this.failuresToThrottleCollection;
            swipConfig.failuresToStopCollection = this.failuresToStopCollection;
            swipConfig.throttledCollectionIntervalMultiplication = this.throttledCollectionIntervalMultiplication;

            return swipConfig;
        }

        /**
         * Only null triggers the default; any other string, blank included, is kept.
         */
        private String getOrDefault(String value, boolean condition, String valueIfTrue, String valueIfFalse) {
            if (value == null) {
                return condition ? valueIfTrue : valueIfFalse;
            }

            return value;
        }

        /**
         * Treats zero or less as unset, e.g. getOrDefault(-5, true, 86400, 604800) returns 86400
         * while getOrDefault(30, true, 86400, 604800) returns 30. An explicit zero therefore gives
         * the same result as leaving a value unset, which for the delays is zero anyway.
         */
        private int getOrDefault(int value, boolean condition, int valueIfTrue, int valueIfFalse) {
            if (value > 0) {
                return value;
            }

            return condition ? valueIfTrue : valueIfFalse;
        }
    }
}
