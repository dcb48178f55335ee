/*
 * Declares only static fields: a base directory, an .apk extension, a buffer size and a slash.
 */
package com.talvora.sdk.install.increment.fileop;

public class ZipUtils
{
  private static String BASE_DIR = "";
  
  /** file extension. */
  public static final String EXT = ".apk";

  /** buffer size. */
  private static final int BUFFER = 1024;
  
  /** slash. */
  private static final String PATH = "/";
}
