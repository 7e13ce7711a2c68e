package com.mivorio.dev137436.app217465;

import android.content.ContentProvider;

/**
 * Base class for SQLite-backed content providers.
 */
abstract public class SQLiteContentProvider extends ContentProvider {

    /**
     * Kept per thread, so each thread sees only its own transaction state.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
