// Stand-in for checklistview's ViewNotSupportedException (it.feio.android:checklistview, not served
// by the registry): thrown for a view ChecklistManager cannot convert.
package it.feio.android.checklistview.exceptions;

public class ViewNotSupportedException extends Exception {
    public ViewNotSupportedException(String message) {
        super(message);
    }
}
