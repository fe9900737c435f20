/*
 * Each run posts every .zip file in the configured upload folder to the improvement server and
 * deletes each file once it has been posted. Files whose post failed stay in the folder and are
 * tried again on the next run. Listeners get a failure carrying the first error if any post fails,
 * and a success otherwise, including when there is nothing to upload.
 */
package com.telletix.swip.service;

import com.telletix.swip.SwipConfiguration;
import com.telletix.swip.SwipException;
import com.telletix.swip.impl.ImprovementServerHelper;
import com.telletix.swip.impl.SwipSettingsHelper;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwipUploaderTask extends SwipStatusTask
{
    private static final Logger logger = LoggerFactory.getLogger(SwipUploaderTask.class);
    private final SwipSettingsHelper settings;

    public SwipUploaderTask(final SwipConfiguration swipConfig) {
        this.settings = new SwipSettingsHelper(swipConfig);
    }

    @Override
    public void run() {
        uploadSwipData(this.settings);
    }

    private void uploadSwipData(final SwipSettingsHelper settings) {
        logger.info("Retrying uploads");
        final File uploadDirectory = new File(settings.getSwipUploadFolder());
        // listFiles returns null when the folder is missing or unreadable. That case is handled
        // like an empty folder and is recorded as success.
        final File[] files = uploadDirectory.listFiles((dir, name) -> name.endsWith(".zip"));
        Exception firstFailureCause = null;
        if (files == null || files.length == 0) {
            logger.info("No data to upload");
        }
        else {
            logger.info("Uploading the Swip Data zip files");
            for (final File file : files) {
                try {
                    ImprovementServerHelper.postImprovementData(file.getAbsolutePath(), settings);
                    logger.info("Uploaded file {}", file.getName());
                    // A file that cannot be deleted stays in the folder and will be posted again
                    // on the next run.
                    if (!file.delete()) {
                        logger.warn("Failed to delete file {} after upload. Can be removed manually.", file.getName());
                    }
                }
                catch (SwipException se) {
                    logger.error("Error encountered when posting the Zip file {} with Swip data to the SWIP server", file.getName());
                    // The loop keeps going after a failure. For example, with three files where
                    // the first and third fail, the second is still uploaded and the first file's
                    // exception is reported.
                    firstFailureCause = ((firstFailureCause == null) ? se : firstFailureCause);
                }
            }
        }
        if (firstFailureCause != null) {
            this.recordFailure(firstFailureCause);
        }
        else {
            this.recordSuccess();
        }
    }
}
