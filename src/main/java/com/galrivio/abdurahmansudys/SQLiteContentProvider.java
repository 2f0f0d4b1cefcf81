/*
 * An abstract ContentProvider base that keeps a per-thread Boolean slot, created empty in the
 * constructor.
 */
package com.galrivio.abdurahmansudys;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> inTransaction;

	public SQLiteContentProvider() {
		inTransaction = new ThreadLocal<Boolean>();
	}
}
