package com.galnevik.internal.common;

import android.support.v4.app.LoaderManager;

/**
 * A {@link LoaderManager} that belongs to no fragment or activity; DataSet accepts it beside theirs.
 */
public abstract class ArtificialLoaderManager extends LoaderManager {
}
