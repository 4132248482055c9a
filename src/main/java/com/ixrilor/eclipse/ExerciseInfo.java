/*
 * Carries an exercise's descriptive fields and submission limits, and renders the full description
 * as an HTML document with the same angle-bracket test and escaping used for assessment
 * instructions.
 */
package com.ixrilor.eclipse;

import java.util.Map;

public class ExerciseInfo {

    public final String name;
    public final String shortDescription;
    public final String fullDescription;
    public final boolean requiresPassword;
    public final int maxFiles;
    public final int maxexetime;
    public final Map<String, String> requiredFiles;

    public ExerciseInfo(String name, String shortDescription, String fullDescription, boolean requiresPassword,
        int maxFiles, int maxexetime, Map<String, String> requiredFiles) {
        super();
        this.name = name;
        this.shortDescription = shortDescription;
        this.fullDescription = fullDescription;
        this.requiresPassword = requiresPassword;
        this.maxFiles = maxFiles;
        this.maxexetime = maxexetime;
        this.requiredFiles = requiredFiles;
    }

    private boolean isHtml(String text) {
        // The length lost by removing every '<' (or '>') gives that character's count, so
        // "<b>x</b>" has two of each and is taken as HTML.
        int ltCount = text.length() - text.replaceAll("<", "").length();
        int gtCount = text.length() - text.replaceAll(">", "").length();
        if (ltCount >= 1 && ltCount == gtCount) {
            return true;
        } else {
            return false;
        }
    }

    public String getFullDescriptionAsHtml() {
        if (isHtml(fullDescription)) {
            return ExerciseUtils.embedHtmlBody(fullDescription);
        } else {
            // Plain text goes through htmlspecialchars before the br tags are added, so the
            // inserted tags are not themselves escaped.
            return ExerciseUtils
                .embedHtmlBody(ExerciseUtils.htmlspecialchars(fullDescription).replaceAll("\\r?\\n", "<br/>\n"));
        }
    }

}
