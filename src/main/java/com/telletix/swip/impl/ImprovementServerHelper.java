/*
 * Talks to the SWIP server over HttpURLConnection. The upload posts a zip file's bytes as the
 * request body and checks the status class. The config download reads the whole body before
 * writing it into the Config folder. Both go through one helper that sets the configured
 * User-Agent, and both turn every I/O failure into a SwipException that names the URL.
 */
package com.telletix.swip.impl;

import com.telletix.swip.SwipException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the SWIP server: downloads config files and posts the zipped SWIP data.
 */
public final class ImprovementServerHelper {

    private static final Logger logger = LoggerFactory.getLogger(ImprovementServerHelper.class);

    private ImprovementServerHelper() {
    }

    /**
     * Posts the file to the upload URL. Any answer other than 2xx, and any I/O error, throws, so
     * the caller keeps the file.
     */
    public static void postImprovementData(final String filePath, final SwipSettingsHelper settings) throws SwipException {
        final String url = settings.getSwipServerUploadUrl();
        try {
            final HttpURLConnection connection = openConnection(url, settings);
            connection.setRequestMethod("POST");
            // Output must be enabled before getOutputStream, or no request body could be written.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/zip");
            try (OutputStream out = connection.getOutputStream()) {
                // Streams the file from disk into the request body, so the zip is not loaded into
                // memory here.
                Files.copy(Paths.get(filePath), out);
            }
            // Reading the response code completes the request, so a refused connection or a lost
            // connection surfaces here as an IOException.
            final int status = connection.getResponseCode();
            // Integer division groups the statuses into classes: 200 and 204 give 2 and pass,
            // while 302 gives 3 and 500 gives 5, and both throw.
            if (status / 100 != 2) {
                throw new SwipException("SWIP server " + url + " refused the upload with status " + status);
            }
            logger.debug("Posted {} to {}", filePath, url);
        } catch (IOException ex) {
            throw new SwipException("Failed to post " + filePath + " to " + url, ex);
        }
    }

    /**
     * Downloads the config file of that name into the Config folder, which is created when
     * missing. The file is written only once the whole answer is read.
     */
    public static void downloadConfigFile(final String fileName, final SwipSettingsHelper settings) throws SwipException {
        // The file name is appended after a slash, so "Tracker.xml" is fetched from the config
        // download URL plus "/Tracker.xml".
        final String url = settings.getSwipServerConfigDownloadUrl() + "/" + fileName;
        try {
            final HttpURLConnection connection = openConnection(url, settings);
            final int status = connection.getResponseCode();
            // Only exactly 200 is accepted here, while the upload accepts any 2xx status.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new SwipException("Download of " + url + " failed with status " + status);
            }
            final byte[] content;
            try (InputStream in = connection.getInputStream()) {
                // The whole body is held in memory first, so a read that fails midway throws
                // before anything is written, and an earlier copy of the file stays as it was.
                content = in.readAllBytes();
            }
            final Path configFolder = Files.createDirectories(Paths.get(settings.getSwipConfigFolder()));
            // Files.write with no options creates the file or truncates an existing one, so a
            // download replaces the earlier copy.
            Files.write(configFolder.resolve(fileName), content);
            logger.debug("Downloaded {}", url);
        } catch (IOException ex) {
            throw new SwipException("Failed to download " + url, ex);
        }
    }

    private static HttpURLConnection openConnection(final String url, final SwipSettingsHelper settings) throws IOException {
        // openConnection does not connect yet, so the method and the headers can still be set by
        // the callers.
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        final String userAgent = settings.getSwipConfiguration().getRequestUserAgent();
        // With no configured agent, the header is left at the connection's default.
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }
}
