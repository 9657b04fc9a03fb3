/*
 * Forwards app diagnostics to Firebase Crashlytics through static helpers: plain breadcrumb
 * messages, messages prefixed logcat-style with a priority letter and tag, and non-fatal errors
 * whose stack trace is rebuilt from a newline-separated text trace. It can also report whether the
 * previous run ended in a crash.
 */
package com.prilarex.crashreporting;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class CrashReporting {
    public static boolean didCrashOnPreviousExecution() {
        return FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution();
    }

    public static void log(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    /**
     * Builds "P/tag: message" and logs it as a breadcrumb; e.g. priority Log.WARN, tag "Net" and
     * message "timeout" give "W/Net: timeout". A priority outside the switch gets no prefix,
     * giving "Net: timeout".
     */
    public static void log(int priority,String tag, String message) {
        StringBuilder lStringBuilder = new StringBuilder();
        switch (priority) {
            case Log.ASSERT:
                lStringBuilder.append("A/");
                break;
            case Log.DEBUG:
                lStringBuilder.append("D/");
                break;
            case Log.ERROR:
                lStringBuilder.append("E/");
                break;
            case Log.INFO:
                lStringBuilder.append("I/");
                break;
            case Log.VERBOSE:
                lStringBuilder.append("V/");
                break;
            case Log.WARN:
                lStringBuilder.append("W/");
                break;
        }
        lStringBuilder.append(tag).append(": ").append(message);
        log(lStringBuilder.toString());
    }

    /**
     * The stacktrace must not be null, since isEmpty is called on it; an empty string keeps the
     * trace captured where the RuntimeException was created, which is this method.
     */
    public static void logErrorWithStacktrace(final String message, final String stacktrace) {
        final Throwable lError = new RuntimeException(message);
        if(!stacktrace.isEmpty()) {
            lError.setStackTrace(makeStacktrace(stacktrace));
        }
        FirebaseCrashlytics.getInstance().recordException(lError);
    }

    private static StackTraceElement[] makeStacktrace(final String stacktrace) {
        List<StackTraceElement> lTrace = new ArrayList<>();
        final String[] callstack = stacktrace.split("\n");
        for(String call : callstack) {
            final String[] args = call.split(":");
            final String funcName = args.length > 0 ? args[0] : "";
            final String fileStr = args.length > 1 ? args[1] : "" ;
            int line = 0;
            try {
                line = args.length > 2 ? Integer.parseInt(args[2]) : 0;
            }catch(NumberFormatException e) {
                // Unparsable line number: keep 0
            }
            lTrace.add(new StackTraceElement("", funcName, fileStr, line));
        }
        return lTrace.toArray(new StackTraceElement[lTrace.size()]);
    }
}
