package com.ixrilor.eclipse;

class ExerciseUtils {

    /**
     * Escapes the characters that HTML treats as markup, so "a < b & c" shows as written.
     */
    public static String htmlspecialchars(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
            .replace("'", "&#39;");
    }

    /**
     * Wraps an HTML fragment into a whole document for Browser.setText.
     */
    public static String embedHtmlBody(String body) {
        return "<html><body>" + body + "</body></html>";
    }

}
