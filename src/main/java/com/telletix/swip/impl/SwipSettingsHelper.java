/*
 * Builds local folder paths and server URLs from a SwipConfiguration, and formats the current time
 * in GMT. Path joining adds the separator only when the base lacks a trailing one. Whether the
 * host counts as an internal install is decided by trying to resolve a fixed list of DNS names.
 * The result is cached in a static field, so all instances share one answer for the life of the
 * JVM.
 */
package com.telletix.swip.impl;

import com.telletix.swip.SwipConfiguration;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwipSettingsHelper {

    private static final Logger logger = LoggerFactory.getLogger(SwipSettingsHelper.class);

    /**
     * Resolving any one of these names is enough to mark the install as internal.
     */
    private static final String[] INTERNAL_DNS_NAMES = {"internal-one.example",
            "internal-two.example",
            "internal-three.example"};

    /**
     * Null until the first check; volatile makes a stored answer visible to every thread, though
     * two threads arriving together may each run the lookup.
     */
    private static volatile Boolean isInternal;

    private final SwipConfiguration swipConfig;

    public SwipSettingsHelper(final SwipConfiguration swipConfig) {
        this.swipConfig = swipConfig;
    }

    public SwipConfiguration getSwipConfiguration() {
        return swipConfig;
    }

    public String getSwipConfigFolder() {
        return combinePaths(swipConfig.getSwipFolder(), "Config", File.separator);
    }

    public String getSwipUploadFolder() {
        return combinePaths(swipConfig.getSwipFolder(), "Upload", File.separator);
    }

    public String getSwipServerUploadUrl() {
        return combinePaths(swipConfig.getUploadServer(), "Upload.ashx", "/");
    }

    public String getSwipServerConfigDownloadUrl() {
        return combinePaths(swipConfig.getDownloadServer(), "Config", "/");
    }

    private String combinePaths(final String path1, final String path2, final String nameSeparator) {
        return path1.endsWith(nameSeparator) ? path1 + path2 : path1 + nameSeparator + path2;
    }

    public static boolean isInternalInstallDetected() {
        if (isInternal == null) {
            isInternal = checkIfInternal();
        }
        return isInternal;
    }

    public boolean isInternalInstall() {
        return isInternalInstallDetected();
    }

    private static boolean checkIfInternal() {
        // Names are tried in order; the first one that resolves ends the loop, so later names are
        // not looked up.
        for (String dnsName : INTERNAL_DNS_NAMES) {
            try {
                InetAddress.getByName(dnsName);
                return true;
            } catch (UnknownHostException ignored) {
                logger.debug("Dns look up failed for {}", dnsName);
            }
        }
        logger.info("Could not resolve any of the internal dns names. Assuming the installation is External");
        return false;
    }

    public String getCurrentGMTTime(final String format) {
        String dateTimeFormat = format;
        if (dateTimeFormat == null) {
            // Default pattern: 'd' prints the day without a leading zero, and the time uses
            // hyphens, so 9:07:03 becomes "09-07-03".
            dateTimeFormat = "yyyy-MM-d'T'HH-mm-ss";
        }

        Date currentDate = new Date(System.currentTimeMillis());
        // SimpleDateFormat keeps mutable state, so a new instance per call avoids sharing one
        // across threads.
        DateFormat dateFormat = new SimpleDateFormat(dateTimeFormat);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(currentDate);
    }
}
