/*
 * Callback contract invoked once a user confirms an action; it carries no data.
 */
package com.jalbevio.dnotes.utils.callbacks;

public interface ConfirmListener {
    void onConfirmed();
}
