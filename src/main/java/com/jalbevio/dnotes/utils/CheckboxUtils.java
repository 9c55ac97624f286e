package com.jalbevio.dnotes.utils;

public class CheckboxUtils {

    /**
     * "[x]" becomes "✓ " with a trailing space, which toMarkers removes again, so "[x]a" to "✓ a"
     * and back to "[x]a" is a clean round trip.
     */
    public static String toSymbols(String markown) {
        // Replace our checked and unchecked characters with symbols to the user sees these instead
        //  "✓" – check mark, unicode: 2713
        // "◻" - white small square unicode 25fb
        return markown.replace("[x]", "✓ ")
                .replace("[ ]", "◻");
    }

    /**
     * Only the bracket markers are removed; any spaces around them stay.
     */
    public static String stripMarkers(String markdown) {
        // Strip out the markers "[ ]" so TTS doesn't say these out loud
        markdown = markdown.replace("[x]", "");
        markdown = markdown.replace("[ ]", "");
        return markdown;
    }

    /**
     * Symbols that were typed into the text are also turned into markers.
     */
    public static String toMarkers (String symbols) {
        // Replace symbols with our checked and unchecked characters
        // "✓" – check mark, unicode: 2713
        // "◻" - white small square unicode 25fb

        return symbols.replace("✓ ", "[x]")
                .replace("◻", "[ ]");
    }
}
