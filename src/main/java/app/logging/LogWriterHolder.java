/*
 * Holds one mutable LogWriter reference, which stays null until assigned.
 */
package app.logging;

import app.logging.storage.LogWriter;

public final class LogWriterHolder implements LogWriterProvider {
    public LogWriter mWriter = null;
}
