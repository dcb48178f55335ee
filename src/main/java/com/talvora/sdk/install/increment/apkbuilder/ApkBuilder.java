/*
 * Contract for packing folders into one apk file from a command-line style argument array; its two
 * checked exceptions keep bad arguments apart from write failures, and a missing folder is
 * reported as FileNotFoundException.
 */
package com.talvora.sdk.install.increment.apkbuilder;

import android.content.Context;

import java.io.FileNotFoundException;

/**
 * <tt>ApkBuilder</tt> packs a folder into an apk.
 */
public interface ApkBuilder
{
  /**
   * build an apk.
   * 
   * @param args
   *          the output apk, then options: "-rf" folder adds every file below
   *          the folder, by its path relative to the folder.
   * @param context
   *          the caller's context.
   * @throws FileNotFoundException
   *           if a folder named by an option does not exist.
   * @throws WrongOptionException
   *           if an option is unknown or lacks its value.
   * @throws ApkCreationException
   *           if the apk can't be written.
   */
  void makeApk(String[] args, Context context) throws FileNotFoundException,
      WrongOptionException, ApkCreationException;

  /**
   * thrown for an unknown or incomplete option.
   */
  class WrongOptionException extends Exception
  {
    private static final long serialVersionUID = 4405239416397361571L;

    public WrongOptionException(String message)
    {
      super(message);
    }
  }

  /**
   * thrown when the apk can't be written.
   */
  class ApkCreationException extends Exception
  {
    private static final long serialVersionUID = -6224358618372113186L;

    public ApkCreationException(String message, Throwable cause)
    {
      // The cause carries the failure that stopped the write.
      super(message, cause);
    }
  }
}
