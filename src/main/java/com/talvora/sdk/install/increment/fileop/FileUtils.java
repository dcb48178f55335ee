/*
 * Static file helpers for an upgrade: delete a file or a folder tree, copy one file, and unzip an
 * archive with percent progress. copyFile and unzipFile share the private copy loop; unzipFile
 * hands it a Progress that turns byte counts into percentages for the listener.
 */
package com.talvora.sdk.install.increment.fileop;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * <tt>FileUtils</tt> deletes, copies and unzips the files of an upgrade.
 */
public class FileUtils
{
  /** buffer size. */
  private static final int BUFFER = 8192;

  /**
   * listens to the progress of an unzip.
   */
  public interface OnUnZipChange
  {
    /**
     * @param progress
     *          0 to 100; called only when the value changes.
     */
    void onUnZipChange(int progress);
  }

  /**
   * delete a file.
   * 
   * @param path
   *          file path.
   * @return true if the file was deleted.
   */
  public static boolean deleteFile(String path)
  {
    File file = new File(path);
    // Returns false, without throwing, for a folder or a missing path.
    return file.isFile() && file.delete();
  }

  /**
   * delete a folder with everything below it.
   * 
   * @param path
   *          folder path.
   * @return true if the folder was deleted.
   */
  public static boolean deleteFolder(String path)
  {
    File folder = new File(path);
    if (!folder.isDirectory())
    {
      return false;
    }
    // Contents go first, depth first; their own failures are ignored, and the final delete then
    // returns false if anything remained.
    File[] files = folder.listFiles();
    if (files != null)
    {
      for (File file : files)
      {
        if (file.isDirectory())
        {
          deleteFolder(file.getAbsolutePath());
        }
        else
        {
          file.delete();
        }
      }
    }
    return folder.delete();
  }

  /**
   * copy a file, creating the folder of the copy if needed.
   * 
   * @param src
   *          source path.
   * @param dst
   *          target path.
   * @throws IOException
   *           if the copy fails.
   */
  public static void copyFile(String src, String dst) throws IOException
  {
    File dstFile = new File(dst);
    // Only the parent folder is made; an existing target is overwritten.
    if (dstFile.getParentFile() != null)
    {
      dstFile.getParentFile().mkdirs();
    }
    InputStream in = new FileInputStream(src);
    try
    {
      // Opened inside the input's try, so the input is closed even if this open fails.
      OutputStream out = new FileOutputStream(dstFile);
      try
      {
        copy(in, out, null);
      }
      finally
      {
        out.close();
      }
    }
    finally
    {
      in.close();
    }
  }

  /**
   * unzip every entry of a zip file below a folder.
   * 
   * @param destDir
   *          target folder, with or without a trailing "/".
   * @param zipPath
   *          zip file path.
   * @param listener
   *          told of the progress, by uncompressed bytes written.
   * @throws IOException
   *           if the zip can't be read, a file can't be written or an entry
   *           resolves outside the target folder.
   */
  public static void unzipFile(String destDir, String zipPath, OnUnZipChange listener)
      throws IOException
  {
    File dest = new File(destDir);
    // The trailing separator makes the prefix test exact: with base /d/out/, an entry resolving to
    // /d/out2/x is rejected.
    String base = dest.getCanonicalPath() + File.separator;
    ZipFile zipFile = new ZipFile(zipPath);
    try
    {
      long total = 0;
      Enumeration<? extends ZipEntry> entries = zipFile.entries();
      while (entries.hasMoreElements())
      {
        // The first pass sums uncompressed sizes; an unknown size, -1, counts as 0.
        total += Math.max(0, entries.nextElement().getSize());
      }
      Progress progress = new Progress(total, listener);
      // Reports 0 before any byte is written.
      progress.report(0);

      entries = zipFile.entries();
      while (entries.hasMoreElements())
      {
        ZipEntry entry = entries.nextElement();
        File target = new File(dest, entry.getName());
        // An entry such as ../x resolves outside the target and aborts the unzip; files written
        // before it stay.
        if (!target.getCanonicalPath().startsWith(base))
        {
          throw new IOException("Invalid entry: " + entry.getName());
        }
        if (entry.isDirectory())
        {
          target.mkdirs();
          continue;
        }
        // Parents are made here because an archive need not list directory entries before their
        // files.
        target.getParentFile().mkdirs();
        InputStream in = zipFile.getInputStream(entry);
        try
        {
          OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
          try
          {
            copy(in, out, progress);
          }
          finally
          {
            out.close();
          }
        }
        finally
        {
          in.close();
        }
      }
      // Forces 100 even when the total was 0 or the declared sizes did not match the bytes
      // written.
      progress.finish();
    }
    finally
    {
      zipFile.close();
    }
  }

  private static void copy(InputStream in, OutputStream out, Progress progress)
      throws IOException
  {
    byte[] buf = new byte[BUFFER];
    int n;
    while ((n = in.read(buf)) != -1)
    {
      out.write(buf, 0, n);
      if (progress != null)
      {
        progress.report(n);
      }
    }
  }

  /**
   * turns written bytes into a percentage and reports each new value once.
   */
  private static class Progress
  {
    private final long total;
    private final OnUnZipChange listener;
    private long done;
    /**
     * -1 so the first report, 0, always reaches the listener.
     */
    private int last = -1;

    Progress(long total, OnUnZipChange listener)
    {
      this.total = total;
      this.listener = listener;
    }

    void report(long bytes)
    {
      // E.g. total 200000 and 50000 bytes done give 25; the result is capped at 100, and a total
      // of 0 always gives 0.
      done += bytes;
      set(total <= 0 ? 0 : (int) Math.min(100, done * 100 / total));
    }

    void finish()
    {
      set(100);
    }

    private void set(int percent)
    {
      // Only changes pass, so a large archive read in 8192-byte blocks calls the listener at most
      // 101 times.
      if (percent != last)
      {
        last = percent;
        if (listener != null)
        {
          listener.onUnZipChange(percent);
        }
      }
    }
  }
}
