/*
 * Callback contract that reports whether attaching a file to a note succeeded or failed, passing
 * the attachment in both cases.
 */
package com.jalbevio.dnotes.utils.callbacks;

import com.jalbevio.dnotes.model.Attachment;

public interface NoteActionListener {
    void onAttachingFileFinished(Attachment attachment);
    void onAttachingFileErrorOccurred(Attachment attachment);
}
