package com.jalbevio.dnotes.utils.callbacks;

import com.jalbevio.dnotes.model.Attachment;

public interface NoteActionListener {
    void onNoteOpened(Attachment note);
    void onNoteSelected(Attachment note);
}
