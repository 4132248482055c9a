/*
 * Checks the HTML built from server text. It covers markup escaping and wrapping into a whole
 * document, then the rules by which a description, an assessment instruction and evaluation
 * feedback each become such a document, run on fixed inputs.
 */
package com.ixrilor.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ExerciseRulesTest {

    @Test
    void escapesMarkupAndWrapsADocument() {
        assertEquals("a &lt;b&gt; &amp; &quot;c&quot; &#39;d&#39;", ExerciseUtils.htmlspecialchars("a <b> & \"c\" 'd'"));
        assertEquals("<html><body><p>x</p></body></html>", ExerciseUtils.embedHtmlBody("<p>x</p>"));
    }

    @Test
    void descriptionPassesHtmlAndEscapesPlainText() {
        assertEquals("<html><body><b>x</b> <i>y</i></body></html>", info("<b>x</b> <i>y</i>").getFullDescriptionAsHtml());
        // Plain text gets its markup escaped, and each line break (\r\n here) becomes <br/>
        // followed by \n, so the \r is dropped.
        assertEquals("<html><body>if a &lt; b<br/>\nthen &amp;</body></html>", info("if a < b\r\nthen &").getFullDescriptionAsHtml());
        // One '<' against no '>' is not HTML
        assertEquals("<html><body>&lt;b&gt;x &gt;</body></html>", info("<b>x >").getFullDescriptionAsHtml());
    }

    @Test
    void assessmentInstructionFollowsTheSameRule() {
        assertEquals("<html><body><p>Start</p></body></html>",
            new ExerciseAssessmentInfo("<p>Start</p>").getAssessmentInstruction());
        assertEquals("<html><body>1 &lt; 2<br/>\nGo</body></html>",
            new ExerciseAssessmentInfo("1 < 2\nGo").getAssessmentInstruction());
    }

    @Test
    void feedbackMarksHeadingsGroupsPreformattedLinesAndEscapes() {
        EvaluationResult result = new EvaluationResult("", "-Test 1\n>got 1\n>  want 2\nnote <x>\nnext\n-Test 2", "", "");
        // Traced: "-Test 1" becomes an h1, and the two ">" lines share one pre with their leading
        // spaces gone. Each other line gets its own p, and every line, the last included, ends in
        // \n.
        assertEquals("<html><body><h1>Test 1\n</h1>\n<pre>got 1\nwant 2\n</pre>\n<p>note &lt;x&gt;\n</p>\n<p>next\n</p>\n"
            + "<h1>Test 2\n</h1>\n</body></html>", result.getFeedbackAsHtml());
    }

    private static ExerciseInfo info(String description) {
        return new ExerciseInfo("n", "s", description, false, 1, 1, Map.of());
    }
}
