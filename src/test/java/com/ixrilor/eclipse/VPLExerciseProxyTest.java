/*
 * Runs each server call of VPLExerciseProxy against an ExerciseServer started once in this JVM
 * before all tests. The saved files, results and agreements that server keeps in memory carry over
 * from one test to the next. The proxy is built only after the trust store is set. Its Exercise
 * field holds a view whose showError just records messages, and submissions report through a
 * Handler whose future completes on the evaluation result.
 */
package com.ixrilor.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import server.ExerciseServer;

/**
 * Each job of the plug-in through VPLExerciseProxy, as ExerciseView calls it, against the stand-in
 * exercise server (stubs/server) started in-process.
 */
class VPLExerciseProxyTest {

    /**
     * Must equal the token and id of the user in data.json who logs in as student/student123;
     * every call below is made as that user.
     */
    static final String TOKEN = "3f6c2a9d8b7e41c0a5d2e9f1b4c7a608";
    static final int USER = 7;
    /**
     * Shared by all tests and filled by the view below, so a test that checks it clears it first.
     */
    static final List<String> errors = new ArrayList<>();
    static VPLExerciseProxy proxy;

    @BeforeAll
    static void startServer() throws Exception {
        Path certs = Paths.get("target/stub-cert").toAbsolutePath();
        // Ports 18443 and 18444 serve HTTPS and the monitor socket. On its first start the server
        // writes its certificate files into target/stub-cert.
        new ExerciseServer(18443, 18444, new File("stubs/server/data.json"), certs.toFile()).start();
        Path run = Paths.get("target/proxy-test").toAbsolutePath();
        Files.createDirectories(run.resolve("Ixrilor/.certificate"));
        // The server's notes name Ixrilor/.certificate as the plug-in's folder for keystore.jks.
        // The copy goes under the run folder, which becomes user.dir on the next lines.
        Files.copy(certs.resolve("keystore.jks"), run.resolve("Ixrilor/.certificate/keystore.jks"),
            StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("user.dir", run.toString());
        // The default SSL context reads this property when it is first built, so it must be set
        // before any HTTPS connection in the JVM; it lets the self-signed localhost certificate
        // pass.
        System.setProperty("javax.net.ssl.trustStore", certs.resolve("keystore.jks").toString());
        proxy = new VPLExerciseProxy("https://localhost:18443");
        // The view that made the proxy; its error dialogs are recorded here
        proxy.Exercise = new ExerciseView() {
            @Override
            public void showError(String message) {
                errors.add(message);
            }
        };
    }

    @Test
    void loginGivesTheTokenOrTheServersError() {
        // login answers a pair: the token and null on success, or null and the server's error
        // message.
        String[] right = proxy.login("student", "student123");
        assertEquals(TOKEN, right[0]);
        assertNull(right[1]);
        String[] wrong = proxy.login("student", "wrong");
        assertNull(wrong[0]);
        assertEquals("Invalid login, please try again", wrong[1]);
    }

    @Test
    void validateTokenAcceptsOnlyALiveToken() {
        assertTrue(proxy.validate_token(TOKEN));
        assertFalse(proxy.validate_token("0000dead"));
    }

    @Test
    void userIdLeadsToTheCourses() {
        int userid = proxy.fetchUserid(TOKEN);
        assertEquals(USER, userid);
        Map<Integer, String> courses = proxy.fetchCourses(TOKEN, userid);
        // Key 0 holds a prompt entry ahead of the user's courses, which are keyed by course id.
        assertEquals(Map.of(0, "Select Course", 101, "Java Programming", 102, "Timed Assessment"), courses);
        // getKeyFromValue is the reverse lookup, from name to id.
        assertEquals(101, VPLExerciseProxy.getKeyFromValue(courses, "Java Programming"));
    }

    @Test
    void courseListsSectionsAndPrograms() {
        assertEquals(Map.of(0, "Select Section", 11, "Basics", 12, "Web"), proxy.fetchSection(TOKEN, 101));
        assertEquals(Map.of(0, "Select Program", 1001, "Hello World", 1002, "Sum of Two Numbers", 1003, "Profile Page"),
            proxy.fetchActivities(TOKEN, 101, USER));
        // Asking by section 12 narrows the list to the one program in that section, and key 0
        // again holds a prompt.
        assertEquals(Map.of(0, "Select Program", 1003, "Profile Page"), proxy.fetchActivities_section(TOKEN, 12, 101, USER));
    }

    @Test
    void programInfoAndFilesBeforeAnyAttempt() {
        // Before any evaluation the grade is "-1". No test submits program 1004, so this holds in
        // any test order.
        assertEquals("-1", proxy.fetchGrade(TOKEN, 102, USER, 1004)[0]);
        ExerciseInfo info = proxy.fetchInfo(TOKEN, 1004);
        assertEquals("Reverse a String", info.name);
        assertEquals(30, info.maxexetime);
        assertEquals(Set.of("Reverse.java"), info.requiredFiles.keySet());
        // Nothing saved yet: the required files come back
        assertEquals(info.requiredFiles, proxy.fetch_saved_data(TOKEN, 1004));
        // The description's & and < are escaped and its line break turns into <br/>\n, as the rule
        // tests require.
        assertTrue(proxy.fetchInfo(TOKEN, 1002).getFullDescriptionAsHtml()
            .contains("&amp; keep main short.<br/>\nExample: when a &lt; b"));
        // The raw field keeps the server's text as it came, placeholder included.
        assertTrue(proxy.fetchInfo(TOKEN, 1003).fullDescription.contains("__USER__TOKEN"));
    }

    @Test
    void submitWithTheAnswerAtOnce() throws Exception {
        Handler handler = new Handler();
        String hello = "public class Hello { public static void main(String[] a) { System.out.println(\"Hello, World!\"); } }";
        assertTrue(proxy.submit(Map.of("/Greeting/src/Hello.java", hello, "/Greeting/notes.txt", "x"), TOKEN, 1001, "java",
            Set.of("Hello.java"), USER, 30, handler));
        // A zero timeout passes only if onResult ran before submit returned, so this result is
        // expected directly rather than through the monitor socket.
        EvaluationResult result = handler.result.get(0, TimeUnit.SECONDS);
        assertEquals("Proposed grade: 10 / 10", result.grade);
        assertEquals(" 10 ", ExerciseView.gradeval);
        assertTrue(result.getFeedbackAsHtml().contains("<h1>Prints the greeting (passed)"));
        // Only the required file was saved, under its own name
        assertEquals(Map.of("Hello.java", hello), proxy.fetch_saved_data(TOKEN, 1001));
        // The server rounds the score for get_score, so 10.0 gives "10". State 2 in the completion
        // list means every test passed.
        assertEquals("10", proxy.fetchGrade(TOKEN, 101, USER, 1001)[0]);
        assertEquals(2, proxy.fetchCompleted(TOKEN, 101, USER).get(1001));
        // dategraded is the evaluation time in seconds, so any graded result gives a positive
        // number.
        assertTrue(((Number) proxy.fetchDategraded(TOKEN, USER, 1001)).longValue() > 0);
    }

    @Test
    void submitFollowedThroughTheMonitorSocket() throws Exception {
        Handler handler = new Handler();
        assertTrue(proxy.submit(Map.of("/Sum/src/Sum.java", "int a = in.nextInt();", "/Sum/src/Calc.java",
            "static int add(int a, int b) { return a + b; }"), TOKEN, 1002, "java", Set.of("Sum.java", "Calc.java"), USER,
            60, handler));
        // Here the result comes over the monitor socket on another thread, hence the wait of up to
        // 20 seconds.
        EvaluationResult result = handler.result.get(20, TimeUnit.SECONDS);
        // 7.5 of 10 means three quarters of the program's tests matched, since the server computes
        // passed / total x maximum. Not all passing leaves completion state 1.
        assertEquals("Proposed grade: 7.5 / 10", result.grade);
        assertTrue(handler.progress.contains("Retrieving result ..."));
        assertEquals(1, proxy.fetchCompleted(TOKEN, 101, USER).get(1002));
    }

    @Test
    void submissionLackingRequiredFilesIsRefused() {
        Handler handler = new Handler();
        // Calc.java is required but not given. submit returns false with a progress message and
        // never calls onResult.
        assertFalse(proxy.submit(Map.of("/Sum/src/Sum.java", "x"), TOKEN, 1002, "java", Set.of("Sum.java", "Calc.java"),
            USER, 60, handler));
        assertTrue(handler.progress.get(0).contains("Check whether the all required files added"));
        assertFalse(handler.result.isDone());
        // No server to save to: nothing is evaluated
        Handler unsaved = new Handler();
        // Nothing listens on port 18445, so saving fails and the first progress message reports
        // it.
        assertFalse(new VPLExerciseProxy("https://localhost:18445").submit(Map.of("/Sum/src/Sum.java", "x"), TOKEN, 1002,
            "java", Set.of("Sum.java"), USER, 60, unsaved));
        assertTrue(unsaved.progress.get(0).startsWith("Files not saved"));
    }

    @Test
    void serverExceptionIsReportedThroughTheView() {
        errors.clear();
        // An unknown token makes the server answer an invalidtoken exception. The proxy then
        // returns null and reports two messages through the view, in this order.
        assertNull(proxy.fetchInfo("0000dead", 1001));
        assertEquals(List.of(" Error Talking to the server, Check whether the server is up",
            "Issue in fetching the Activity Info maxexetime"), errors);
    }

    @Test
    void courseTimerCalls() {
        // Course 101 has no timer, so only available=false comes back.
        assertEquals(false, proxy.coursetimer_available(TOKEN, 101).get("available"));
        JSONObject available = proxy.coursetimer_available(TOKEN, 102);
        assertEquals(true, available.get("available"));
        assertEquals(false, available.get("canstart"));
        // instructionTimer is the seconds left until the start. A positive value means course
        // 102's timer has not begun, which is why canstart is false.
        assertTrue((Long) available.get("instructionTimer") > 0);
        assertTrue(proxy.coursetimer_iagree(TOKEN, USER, 102));
        JSONObject enrolled = proxy.coursetimer_enrollcheck(TOKEN, 102, USER);
        assertEquals(true, enrolled.get("enrolled"));
        // closetime minus currenttime spans the rest of the wait plus the whole duration, so more
        // than 900 seconds are expected.
        assertTrue((Long) enrolled.get("closetime") - (Long) enrolled.get("currenttime") > 900);
        JSONObject userData = proxy.coursetimer_userData(TOKEN, 102);
        assertEquals(0L, userData.get("lock"));
        assertEquals(0L, userData.get("completed"));
    }

    @Test
    void firstLoginMakesTheCertificateKeystore() throws Exception {
        String userDir = System.getProperty("user.dir");
        Path run = Files.createTempDirectory(Paths.get(userDir), "login");
        System.setProperty("user.dir", run.toString());
        try {
            assertTrue(ExerciseView.createjksScript("myscript.sh", "sh "));
        } finally {
            System.setProperty("user.dir", userDir);
        }
        Path folder = run.resolve("Ixrilor/.certificate");
        // The expected files are the script under the given name, ixrilor.crt and keystore.jks,
        // all in Ixrilor/.certificate under the swapped user.dir.
        assertTrue(Files.exists(folder.resolve("myscript.sh")) && Files.exists(folder.resolve("ixrilor.crt")));
        assertTrue(Files.exists(folder.resolve("keystore.jks")));
    }

    /**
     * Records progress messages in order and completes the future with the first result; complete
     * ignores any later result.
     */
    static class Handler implements SubmissionProgressHandler {
        final List<String> progress = new ArrayList<>();
        final CompletableFuture<EvaluationResult> result = new CompletableFuture<>();

        @Override
        public void onProgress(String msg) {
            progress.add(msg);
        }

        @Override
        public void onResult(EvaluationResult evaluation) {
            result.complete(evaluation);
        }
    }
}
