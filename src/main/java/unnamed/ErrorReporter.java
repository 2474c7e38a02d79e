package unnamed;

import talbeVik.StatusLog;

/** Logs the failure of a worker and its cause; no dialog stops the user. */
class ErrorReporter {

    static void report(Throwable failure, String workerName) {
        StringBuilder text = new StringBuilder("ERROR in " + workerName + ": " + failure);
        for (Throwable cause = failure.getCause(); cause != null; cause = cause.getCause()) {
            text.append(System.lineSeparator()).append("    caused by: ").append(cause);
        }
        StatusLog.log(text.toString());
        failure.printStackTrace();
    }
}
