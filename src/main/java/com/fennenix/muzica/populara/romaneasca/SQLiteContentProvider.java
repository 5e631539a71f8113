/*
 * Abstract ContentProvider base whose only state is a per-thread Boolean, which starts as null on
 * every thread.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
