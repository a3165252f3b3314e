/*
 * Abstract ContentProvider base keeping a per-thread transaction flag, null until set.
 */
package com.velvevel.awing.campursarikoplo;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
