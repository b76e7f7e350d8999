/*
 * Abstract ContentProvider base holding a ThreadLocal Boolean, inTransaction, so each thread keeps
 * its own flag.
 */
package com.mivorio.dev658380.app648075;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction;

    public SQLiteContentProvider() {
        super();
        inTransaction = new ThreadLocal<Boolean>();
    }

}
