/*
 * Turns a picked Uri into an Attachment off the main thread, then hands it to a NoteActionListener
 * while the launching activity is still usable. The activity is held only weakly so the task does
 * not keep it alive. If the activity has finished or been collected by the time the result
 * arrives, the file that was just created is deleted rather than left behind with no listener to
 * receive it.
 */
package com.jalbevio.dnotes.async;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import com.jalbevio.dnotes.DNApplication;
import com.jalbevio.dnotes.model.Attachment;
import com.jalbevio.dnotes.utils.FileUtils;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.NoOpHooks;
import com.jalbevio.dnotes.utils.UriResolver;
import com.jalbevio.dnotes.utils.callbacks.NoteActionListener;

import java.lang.ref.WeakReference;

public class AttachmentTask extends AsyncTask<Void, Void, Attachment> {

    private static final String TAG = "AttachmentTask";
    private final WeakReference<Activity> activityRef;
    private final NoteActionListener listener;
    private final Uri uri;


    public AttachmentTask(Activity activity, NoteActionListener listener, Uri uri) {
        this.activityRef = new WeakReference<>(activity);
        this.listener = listener;
        this.uri = uri;
    }

    private boolean isActivityAlive() {
        // A cleared reference and a finishing activity both count as not alive.
        return activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing();
    }

    @Override
    protected Attachment doInBackground(Void... params) {
        Logger.debug(TAG, "doInBackground()");

        // A null uri yields a null result, which onPostExecute passes on to onAttachingFileErrorOccurred.
        if (uri == null) {
            Logger.warning(TAG, "Uri for attachment is null");
            return null;
        }

        return FileUtils.createAttachment(uri);
    }

    @Override
    protected void onPostExecute(Attachment attachment) {
        Logger.debug(TAG, "onPostExecute()");

        // Check that the Activity reference is still alive
        if (isActivityAlive()) {
            Logger.info(TAG, "Activity reference still alive");

            if (attachment != null) {
                NoOpHooks.configureAttachment(attachment, TAG, true);
                // Fall back to the display name of the uri
                if (attachment.getName().isEmpty()) {
                    attachment.setName(UriResolver.getFileName(DNApplication.getAppContext(), uri));
                }
                listener.onAttachingFileFinished(attachment);

            } else {
                // Here attachment is null, so the listener receives null.
                listener.onAttachingFileErrorOccurred(attachment);
            }

            //noinspection UnnecessaryReturnStatement
            return;

        } else {
            // No listener is called on this branch, so the created file would otherwise stay on
            // disk unreferenced.
            Logger.warning(TAG, "Activity reference is not still alive. Deleting attachment file");
            if (attachment != null) {
                FileUtils.deleteFile(attachment.getUri().getPath());
            }
        }

    }

}
