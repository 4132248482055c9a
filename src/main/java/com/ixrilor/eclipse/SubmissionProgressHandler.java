/*
 * Callback for submission progress messages and for an EvaluationResult.
 */
package com.ixrilor.eclipse;

interface SubmissionProgressHandler {

    void onProgress(String msg);

    void onResult(EvaluationResult result);

}
