/*
 * Abstract ContentProvider base that keeps a per-thread transaction flag.
 */
package com.obvavik.shmohamad;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
