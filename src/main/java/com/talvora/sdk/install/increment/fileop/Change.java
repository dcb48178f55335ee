/*
 * Applies an update directory to a target tree. changeFiles reads _update_info.txt line by line
 * and, by each line's first character, patches, moves, deletes or copies a file; entries that need
 * data take the next numbered _update_file_N in order. changeFile rebuilds a file from its old
 * content and a binary patch, writing through a temp file. fileCopy moves a file by copying it and
 * then deleting the source. Every entry path passes through targetPath, which refuses names that
 * resolve outside the target, and the info file is deleted only after every entry is applied.
 */
package com.talvora.sdk.install.increment.fileop;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

/**
 * <tt>Change</tt> will parse updated files so app could apply to.
 */
public class Change
{
  
  /**
   * apply a set of updated files to the app.
   * 
   * @param path
   *          target path.
   * @param upath
   *          provide updated files path.
   * @throws IOException
   *           if an entry can't be read or applied; the update info is kept.
   */
  public static void changeFiles(String path, String upath) throws IOException
  {
    currentDir = upath;
    // Index of the next _update_file_N; only entries that consume an update file advance it, so
    // deletes and u2 moves leave it unchanged.
    int fCount = 0;

    File info = new File(upath, "_update_info.txt");

    try
    {
      FileReader fr1 = new FileReader(info);
      BufferedReader br1 = new BufferedReader(fr1);
      String line = br1.readLine();
      while (line != null)
      {
        if (line.charAt(0) == 'u')
        {
          // u1<name> patches the file in place, with the same path as source and destination.
          if (line.charAt(1) == '1')
          {
            String target = targetPath(path, line.substring(2));
            changeFile(target, upath + "/_update_file_"
                + String.valueOf(fCount), target);
            fCount++;
          }
          else if (line.charAt(1) == '2')
          {
            // u2<from>*<to> moves a file inside the target without using an update file; the first
            // '*' separates the two names.
            int separator = line.indexOf('*');
            fileCopy(targetPath(path, line.substring(2, separator)),
                targetPath(path, line.substring(separator + 1)));
          }
          else
          {
            // Any other u entry patches <from> with the next update file, writes the result to
            // <to>, and deletes <from> when the paths differ.
            int separator = line.indexOf('*');
            changeFile(targetPath(path, line.substring(2, separator)), upath
                + "/_update_file_" + String.valueOf(fCount),
                targetPath(path, line.substring(separator + 1)));
            fCount++;
          }
        }
        else if (line.charAt(0) == 'd')
        {
          // The delete result is ignored, so a missing file is not an error.
          File filed = new File(targetPath(path, line.substring(1)));
          filed.delete();
        }
        else
        {
          // Any other first character copies the next update file to <name>, and the update file
          // is deleted after the copy.
          fileCopy(upath + "/_update_file_" + String.valueOf(fCount),
              targetPath(path, line.substring(1)));
          fCount++;
        }
        line = br1.readLine();
      }
      br1.close();
      fr1.close();
    }
    catch (Exception e1)
    {
      System.out.println(e1);
      // Rethrown after printing, so the caller sees the failure and the info file stays in place.
      throw e1;
    }

    info.delete();
  }

  /**
   * build the path of an entry below the target path.
   * 
   * @param path
   *          target path.
   * @param name
   *          entry name.
   * @return the joined path.
   * @throws IOException
   *           if the entry resolves outside the target path.
   */
  private static String targetPath(String path, String name) throws IOException
  {
    // Joined by plain concatenation, so path needs a trailing separator or name a leading one:
    // with path /data/app and name lib, the result /data/applib lies outside the base and is
    // refused.
    String full = path + name;
    String base = new File(path).getCanonicalPath();
    String target = new File(full).getCanonicalPath();
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    // Canonical forms resolve .. and symbolic links, so name ../x under /data/app/ becomes /data/x
    // and throws; the base itself is allowed. The joined path is returned without canonicalizing
    // it.
    if (!target.equals(base) && !target.startsWith(prefix))
    {
      throw new IOException("Invalid entry: " + name);
    }
    return full;
  }

  /**
   * apply a patch file to a source file and write the result to the target.
   * 
   * @param src
   *          source path.
   * @param file
   *          provide updated file path.
   * @param dst
   *          target path.
   * @throws IOException
   *           if the patch can't be applied or the result can't be written.
   */
  public static void changeFile(String src, String file, String dst) throws IOException
  {
    File file1, file2, file3;
    int b;

    Segment seg = new Segment();
    file1 = new File(src);
    file2 = new File(file);
    // beside the update file, so merges of two updates at once don't share one temp file
    file3 = new File(file2.getParent() + "/_temp_08_80_2-222");

    // An empty update file means no change: neither file is touched and the update file is kept.
    if (file2.length() == 0)
    {
      return;
    }

    byte[] buf;
    // buf is two bytes longer than the larger file, so any run read from either file fits in it.
    if (file2.length() > file1.length())
    {
      buf = new byte[(int)file2.length() + 2];
    }
    else
    {
      buf = new byte[(int)file1.length() + 2];
    }

    try (FileInputStream fsIn = new FileInputStream(file2);
        FileInputStream fsc = new FileInputStream(file1);
        FileOutputStream fo = new FileOutputStream(file3))
    {
      int ctrlB, offV = 0;

      ctrlB = fsIn.read();
      while (ctrlB != -1)
      {
        // control byte: byte counts (minus one) of off1, len1 and len2
        int len2b = ctrlB & 3;
        ctrlB >>= 2;
        int len1b = ctrlB & 3;
        ctrlB >>= 2;
        // For example, control byte 0x16 gives len2b 2, len1b 1 and off1b 1, so off1 and len1 take
        // two bytes each and len2 three.
        int off1b = ctrlB;

        seg.len2 = seg.len1 = seg.off1 = 0;
        int c, i;
        // Each field is read high byte first: bytes 0x01 0x2C give off1 300.
        for (i = 0; i <= off1b; i++)
        {
          c = fsIn.read();
          seg.off1 <<= 8;
          seg.off1 += c;
        }
        for (i = 0; i <= len1b; i++)
        {
          c = fsIn.read();
          seg.len1 <<= 8;
          seg.len1 += c;
        }
        for (i = 0; i <= len2b; i++)
        {
          c = fsIn.read();
          seg.len2 <<= 8;
          seg.len2 += c;
        }

        // Source bytes between the last position and off1 are copied unchanged. The source stream
        // only moves forward, so segments must come in rising off1 order without overlap.
        if (offV < seg.off1)
        {
          fsc.read(buf, 0, seg.off1 - offV);
          fo.write(buf, 0, seg.off1 - offV);
          offV = seg.off1;
        }

        // The len1 bytes at off1 are read only to skip them, and then len2 new bytes come from the
        // patch. Example: at offV 0 with off1 10, len1 4 and len2 6, bytes 0 to 9 are copied, 10
        // to 13 dropped and 6 new bytes written, leaving offV at 14.
        fsc.read(buf, 0, seg.len1);
        offV += seg.len1;
        fsIn.read(buf, 0, seg.len2);
        fo.write(buf, 0, seg.len2);

        ctrlB = fsIn.read();
      }

      // Whatever remains of the source after the last segment is appended unchanged.
      b = fsc.read(buf);
      if (b != -1)
      {
        fo.write(buf, 0, b);
      }
    }
    catch (Exception e1)
    {
      System.out.println(e1);
      throw e1;
    }

    if (!dst.equals(src))
    {
      file1 = new File(dst);
      // Creates the directories above dst, up to its last slash; ii = -1 stops the loop there, and
      // a dst whose only slash is at index 0 gets none.
      if (!file1.exists())
      {
        for (int ii = dst.length() - 1; ii >= 0; ii--)
        {
          if (dst.charAt(ii) == '/')
          {
            if (ii > 0)
            {
              File parent = new File(dst.substring(0, ii));
              if (!parent.exists())
              {
                parent.mkdirs();
              }
              file1 = new File(dst);
            }
            ii = -1;
          }
        }
      }
    }

    try
    {
      // The temp result is copied over the destination, which for in-place patches is the source
      // file itself.
      FileOutputStream fso = new FileOutputStream(file1);
      FileInputStream tfi = new FileInputStream(file3);

      b = tfi.read(buf);
      while (b != -1)
      {
        fso.write(buf, 0, b);
        b = tfi.read(buf);
      }

      fso.close();
      tfi.close();
    }
    catch (Exception e1)
    {
      System.out.println(e1);
      throw e1;
    }

    // For a patch written to a new path, the old source is removed, so the entry acts as a move.
    if (!dst.equals(src))
    {
      new File(src).delete();
    }

    // The temp and update files are removed only after the result is written.
    file3.delete();

    file2.delete();

    return;
  }

  /**
   * copy a file.
   * 
   * @param src
   *          source path.
   * @param dst
   *          target path.
   * @throws IOException
   *           if the copy fails; the source is kept.
   */
  static void fileCopy(String src, String dst) throws IOException
  {
    File file1, file2;

    file1 = new File(src);
    file2 = new File(dst);
    // Uses the same parent-directory step as changeFile.
    if (!file2.exists())
    {
      for (int ii = dst.length() - 1; ii >= 0; ii--)
      {
        if (dst.charAt(ii) == '/')
        {
          if (ii > 0)
          {
            File parent = new File(dst.substring(0, ii));
            if (!parent.exists())
            {
              parent.mkdirs();
            }
            file2 = new File(dst);
          }
          ii = -1;
        }
      }
    }

    try
    {
      FileOutputStream fd = new FileOutputStream(file2);
      FileInputStream fs = new FileInputStream(file1);

      byte[] buf = new byte[1024];
      int b = fs.read(buf);
      while (b != -1)
      {
        fd.write(buf, 0, b);
        b = fs.read(buf);
      }

      fs.close();
      fd.close();
    }
    catch (Exception e1)
    {
      System.out.println(e1);
      throw e1;
    }

    // Reached only when the copy succeeded, so a failed copy keeps the source.
    file1.delete();
  }

  private static String currentDir = null;
}
