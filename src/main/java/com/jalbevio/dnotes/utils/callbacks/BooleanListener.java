/*
 * Callback contract that passes a single changed boolean value to a listener.
 */
package com.jalbevio.dnotes.utils.callbacks;

public interface BooleanListener {
    void onValueChanged(boolean value);
}
