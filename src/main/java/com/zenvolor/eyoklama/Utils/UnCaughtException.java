package com.zenvolor.eyoklama.Utils;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stores an uncaught exception in the request log, then hands it on to the default handler that
 * was there before any of these. Every activity installs a new one, so the handler kept is the
 * last default that was not one of these, never a chain of them.
 */
public class UnCaughtException implements Thread.UncaughtExceptionHandler {

    private static Thread.UncaughtExceptionHandler previousHandler;
    private final Context context;

    public UnCaughtException(Context context) {
        this.context = context.getApplicationContext();

        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (!(currentHandler instanceof UnCaughtException))
            previousHandler = currentHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            StringWriter stackTrace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stackTrace));

            new DatabaseHelper(context, FileHelper.getInstance(context))
                    .insertLog("UncaughtException", thread.getName(), stackTrace.toString(), DatabaseHelper.DatabaseLogStatusType.Fail);
        } finally {
            if (previousHandler != null)
                previousHandler.uncaughtException(thread, throwable);
        }
    }
}
