package com.galnevik.internal.common;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;

import okhttp3.internal.Util;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

/**
 * <p/>
 * Is a runnable to serialize object in storage in a separated thread.
 */
@Keep
@KeepPublicClassMembers
public final class WriteObjectRunnable implements Runnable
{
  private static final String TAG = WriteObjectRunnable.class.getSimpleName();
  private static final Locale LOC = Locale.ENGLISH;
  private final Serializable mContent;
  private final File mFile;
  
  /**
   * <p>
   * Create a runnable to serialize content in a separated thread.
   *
   * @param toStore   where to store content.
   * @param toPersist what to persist.
   */
  public WriteObjectRunnable(final File toStore, final Serializable toPersist)
  {
    mFile = toStore;
    mContent = toPersist;
  }
  
  @Override
  public final void run()
  {
    // The name stays on the thread after run returns, which also applies to threads reused by a
    // pool.
    Thread.currentThread().setName("Serialization-Thread");
    // Any old copy is removed first, so a failed write leaves no stale data behind.
    deleteFile(mFile);
    FileOutputStream fos = null;
    ObjectOutputStream oos = null;
    try
    {
      fos = new FileOutputStream(mFile);
      oos = new ObjectOutputStream(fos);
      oos.writeObject(mContent);
      oos.flush();
    }
    catch (final IOException e)
    {
      // Failures are only logged, so the caller cannot tell whether the file was written.
      Log.w(TAG, e);
    }
    finally
    {
      Util.closeQuietly(oos);
      Util.closeQuietly(fos);
    }
  }
  
  /**
   * <p>
   * Deletes passed file.
   *
   * @param fileToDelete to delete.
   */
  public static void deleteFile(final File fileToDelete)
  {
    // A missing file is a no-op. A failed delete is only logged.
    if (fileToDelete.exists())
    {
      final boolean isDeleted = fileToDelete.delete();
      if (!isDeleted)
      {
        Log.w(TAG, String.format(LOC, "File '%s' wasn't deleted!", fileToDelete.getName()));
      }
    }
  }
}
