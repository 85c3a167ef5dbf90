/*
 * Abstract ContentProvider base that holds a per-thread transaction flag.
 */
package com.mivorio.dev137436.app218323;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{

	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();


}
