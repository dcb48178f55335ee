/*
 * Checks the makeApk arguments into a folder list, zips every file below those folders into a
 * temporary file under workDir, then renames it to the output path. Entry names are paths below
 * each folder joined with '/', whatever the platform separator.
 */
package com.talvora.sdk.install.increment.apkbuilder;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * <tt>ApkBuilderImpl</tt> writes the apk to a temporary file in its work
 * folder first and moves it to the output path when complete, so a failed
 * build leaves no partial apk behind.
 */
public class ApkBuilderImpl implements ApkBuilder
{
  /** buffer size. */
  private static final int BUFFER = 8192;

  private final String workDir;

  public ApkBuilderImpl(String workDir)
  {
    this.workDir = workDir;
  }

  @Override
  public void makeApk(String[] args, Context context) throws FileNotFoundException,
      WrongOptionException, ApkCreationException
  {
    if (args == null || args.length < 1)
    {
      throw new WrongOptionException("Missing output apk");
    }
    File outApk = new File(args[0]);
    List<File> folders = new ArrayList<File>();
    // Options come in pairs after the output: {"out.apk", "-rf", "a", "-rf", "b"} gives folders a
    // and b, and all are checked before anything is written.
    for (int i = 1; i < args.length; i += 2)
    {
      if (!"-rf".equals(args[i]))
      {
        throw new WrongOptionException("Unknown option: " + args[i]);
      }
      if (i + 1 >= args.length)
      {
        throw new WrongOptionException("Missing folder after " + args[i]);
      }
      File folder = new File(args[i + 1]);
      if (!folder.isDirectory())
      {
        throw new FileNotFoundException(folder.getAbsolutePath());
      }
      folders.add(folder);
    }

    // Named after the output, e.g. out.apk.tmp, so builds with the same output name share this
    // file.
    File tmp = new File(workDir, outApk.getName() + ".tmp");
    try
    {
      new File(workDir).mkdirs();
      ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tmp));
      try
      {
        for (File folder : folders)
        {
          // A file at the same relative path in two folders makes ZipOutputStream throw a
          // ZipException, which becomes an ApkCreationException.
          addFolder(zos, folder, "");
        }
      }
      finally
      {
        zos.close();
      }
      if (outApk.getParentFile() != null)
      {
        outApk.getParentFile().mkdirs();
      }
      outApk.delete();
      if (!tmp.renameTo(outApk))
      {
        throw new IOException("Can't move " + tmp + " to " + outApk);
      }
    }
    catch (IOException e)
    {
      // Any IO failure, including the rename, removes the temporary file.
      tmp.delete();
      throw new ApkCreationException("Can't create " + outApk, e);
    }
  }

  private void addFolder(ZipOutputStream zos, File folder, String prefix)
      throws IOException
  {
    // An unreadable folder yields null and adds nothing, without an error.
    File[] files = folder.listFiles();
    if (files == null)
    {
      return;
    }
    for (File file : files)
    {
      String name = prefix + file.getName();
      if (file.isDirectory())
      {
        // Folders get no entry of their own, so an empty folder leaves no trace in the apk.
        addFolder(zos, file, name + "/");
        continue;
      }
      zos.putNextEntry(new ZipEntry(name));
      InputStream in = new FileInputStream(file);
      try
      {
        byte[] buf = new byte[BUFFER];
        int n;
        while ((n = in.read(buf)) != -1)
        {
          zos.write(buf, 0, n);
        }
      }
      finally
      {
        in.close();
      }
      zos.closeEntry();
    }
  }
}
