/*
 * Abstract ContentProvider base that leaves each provider method to subclasses and holds one
 * ThreadLocal Boolean, so each thread sees its own value.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
	// ---------------------------------------------------------------------------
	// Instance variables
	// ---------------------------------------------------------------------------

    private final ThreadLocal<Boolean> threadFlag = new ThreadLocal<Boolean>();

}
