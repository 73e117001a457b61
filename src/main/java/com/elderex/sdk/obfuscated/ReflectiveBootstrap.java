package com.elderex.sdk.obfuscated;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Resolves the classes that the SDK names at run time. A name that this build holds gives that
 * class; any other name gives {@link Support}, the SDK's own class that carries every member the
 * call sites reach: logging, log level, request tracking and activity callbacks.
 */
public final class ReflectiveBootstrap {

    private ReflectiveBootstrap() {
    }

    /**
     * Never returns null or throws for a missing class: LinkageError also catches a class that is
     * found but fails to link or initialize, and that gives Support too.
     */
    public static Class<?> loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException | LinkageError e) {
            return Support.class;
        }
    }

    /** The SDK's own logging, request counting and activity callbacks. */
    public static final class Support implements Application.ActivityLifecycleCallbacks {

        /**
         * Volatile since d(int) may run on any thread and every write reads it; VERBOSE lets every
         * priority through.
         */
        private static volatile int level = Log.VERBOSE;
        /**
         * Request counters, changed only under the Support.class lock, so all instances share one
         * count.
         */
        private static int started;
        private static int finished;

        /**
         * Both constructors do nothing, so the class can be built with or without a Context.
         */
        public Support() {
        }

        public Support(Context context) {
        }

        /** Sets the lowest priority that is written. */
        public static void d(int priority) {
            level = priority;
        }

        /**
         * Returns 0 when the priority is below the level, else what Log.println returns;
         * String.valueOf turns a null message into "null".
         */
        private static int write(int priority, String tag, String message) {
            return priority < level ? 0 : Log.println(priority, tag, String.valueOf(message));
        }

        /**
         * Without args the message never reaches String.format, so a lone "%" is logged as is;
         * with args {5}, "%d%%" gives "5%".
         */
        private static String format(String message, Object[] args) {
            return args == null || args.length == 0 ? message : String.format(message, args);
        }

        /**
         * The letters map to priorities as a VERBOSE, b INFO, c ERROR, d DEBUG, e WARN; d(int)
         * sets the level instead of logging.
         */
        public static int a(String tag, String message) {
            return write(Log.VERBOSE, tag, message);
        }

        public static int a(String tag, String message, Throwable t) {
            return write(Log.VERBOSE, tag, message + '\n' + Log.getStackTraceString(t));
        }

        public static int a(String tag, String message, Object[] args) {
            return write(Log.VERBOSE, tag, format(message, args));
        }

        public static int b(String tag, String message) {
            return write(Log.INFO, tag, message);
        }

        public static int b(String tag, String message, Throwable t) {
            return write(Log.INFO, tag, message + '\n' + Log.getStackTraceString(t));
        }

        public static int b(String tag, String message, Object[] args) {
            return write(Log.INFO, tag, format(message, args));
        }

        public static int c(String tag, String message) {
            return write(Log.ERROR, tag, message);
        }

        public static int c(String tag, String message, Throwable t) {
            return write(Log.ERROR, tag, message + '\n' + Log.getStackTraceString(t));
        }

        public static int c(String tag, String message, Object[] args) {
            return write(Log.ERROR, tag, format(message, args));
        }

        public static int d(String tag, String message) {
            return write(Log.DEBUG, tag, message);
        }

        public static int d(String tag, String message, Throwable t) {
            return write(Log.DEBUG, tag, message + '\n' + Log.getStackTraceString(t));
        }

        public static int d(String tag, String message, Object[] args) {
            return write(Log.DEBUG, tag, format(message, args));
        }

        public static int e(String tag, String message) {
            return write(Log.WARN, tag, message);
        }

        public static int e(String tag, String message, Throwable t) {
            return write(Log.WARN, tag, message + '\n' + Log.getStackTraceString(t));
        }

        public static int e(String tag, String message, Object[] args) {
            return write(Log.WARN, tag, format(message, args));
        }

        /** A request was sent. */
        public void d() {
            synchronized (Support.class) {
                started++;
            }
        }

        /** A request ended, with a response or an error. */
        public void c() {
            synchronized (Support.class) {
                finished++;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            write(Log.DEBUG, "elderex.Activity", activity.getLocalClassName() + " created");
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
