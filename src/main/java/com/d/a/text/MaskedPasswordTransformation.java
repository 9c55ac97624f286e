/*
 * Replaces the password text a view displays with asterisks, by wrapping the source in a
 * CharSequence whose characters all read as '*' while its length follows the source.
 */
package com.d.a.text;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

public class MaskedPasswordTransformation extends PasswordTransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new MaskedCharSequence(source);
    }

    private class MaskedCharSequence implements CharSequence {

        private CharSequence text;

        /**
         * Keeps the source by reference, so length and slices are read from it live.
         */
        public MaskedCharSequence(CharSequence source) {
            setText(source);
        }

		@Override
		public char charAt(int index) {
            // Ignores both the index and the source character, so every position draws as an
            // asterisk.
            return '*';
        }

        @Override
        public int length() {
            return getText().length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return getText().subSequence(start, end);
        }

		/**
		 * @return the text
		 */
		private CharSequence getText() {
			return text;
		}

		/**
		 * @param text the text to set
		 */
		private void setText(CharSequence text) {
			this.text = text;
		}
    }
}
