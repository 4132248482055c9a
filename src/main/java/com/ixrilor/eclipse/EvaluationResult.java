/*
 * Holds one evaluation outcome (compilation output, feedback text and two grade strings) and
 * renders the feedback as an HTML document by tagging each line according to its first character
 * and passing the result to ExerciseUtils.embedHtmlBody.
 */
package com.ixrilor.eclipse;

public class EvaluationResult {

    public final String compilationOutput;
    public final String feedback;
    public final String grade;
    public final String gradeValue;

    public EvaluationResult(String compilationOutput, String feedback, String grade, String gradeValue) {
        this.compilationOutput = compilationOutput;
        this.feedback = feedback;
        this.grade = grade;
        this.gradeValue = gradeValue;
    }

    String getFeedbackAsHtml() {

        String prevTag = null;
        String tag = null;

        StringBuilder sb = new StringBuilder();

        // Consecutive lines starting with ">" share one pre block, while each "-" line gets its
        // own h1 and every other line its own p; for example ">a", ">b", "x" gives a pre holding a
        // and b, then a p holding x.
        String[] lines = feedback.split("\\r?\\n");
        for (String line : lines) {

            if (line.startsWith(">")) {
                tag = "pre";
                line = line.substring(1).trim();
            } else if (line.startsWith("-")) {
                tag = "h1";
                line = line.substring(1).trim();
            } else {
                tag = "p";
            }

            if (!tag.equals(prevTag) || tag.equals("h1") || tag.equals("p")) {
                if (prevTag != null) {
                    sb.append("</" + prevTag + ">\n");
                }
                sb.append("<" + tag + ">");
                prevTag = tag;
            }

            sb.append(ExerciseUtils.htmlspecialchars(line).replace("\\r?\\n", "<br>\n") + "\n");

        }

        // This closes the last open element and is skipped when the split yields no lines at all.
        if (prevTag != null) {
            sb.append("</" + prevTag + ">\n");
        }

        return ExerciseUtils.embedHtmlBody(sb.toString());
    }

}
