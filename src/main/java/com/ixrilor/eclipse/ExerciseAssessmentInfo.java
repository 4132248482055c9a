/*
 * Wraps an assessment instruction as an HTML document. Text that looks like HTML passes through
 * unchanged; otherwise it is escaped and its line breaks become br tags.
 */
package com.ixrilor.eclipse;

class ExerciseAssessmentInfo {

    public final String assessmentInstruction;

    public ExerciseAssessmentInfo(String assessmentInstruction) {
        super();
        this.assessmentInstruction = assessmentInstruction;
    }

    private boolean isHtml(String text) {
        // Text counts as HTML when it has at least one '<' and equally many '>'; "a < b" counts as
        // plain text.
        int ltCount = text.length() - text.replaceAll("<", "").length();
        int gtCount = text.length() - text.replaceAll(">", "").length();
        if (ltCount >= 1 && ltCount == gtCount) {
            return true;
        } else {
            return false;
        }
    }

    public String getAssessmentInstruction() {
        if (isHtml(assessmentInstruction)) {
            return ExerciseUtils.embedHtmlBody(assessmentInstruction);
        } else {
            return ExerciseUtils
                .embedHtmlBody(ExerciseUtils.htmlspecialchars(assessmentInstruction).replaceAll("\\r?\\n", "<br/>\n"));
        }
    }

}
