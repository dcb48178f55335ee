/*
 * Tests FileUtils.unzipFile for the files it writes and the progress it reports. Also tests that
 * Change.changeFiles, when an entry cannot be applied, leaves the old folder's files and the
 * update list in place.
 */
package com.talvora.sdk.install.increment.fileop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class FileUtilsTest
{
  @Test
  public void unzipWritesEntriesAndReportsEachNewPercentOnce() throws Exception
  {
    File tmp = Files.createTempDirectory("unzip").toFile();
    // 100000 seeded random bytes compress poorly, so the entry is long enough to produce many
    // progress steps.
    byte[] big = new byte[100000];
    new java.util.Random(2).nextBytes(big);
    File zip = new File(tmp, "data.zip");
    ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
    zos.putNextEntry(new ZipEntry("game.apk"));
    zos.write(big);
    zos.putNextEntry(new ZipEntry("obb/data.bin"));
    zos.write("data".getBytes("UTF-8"));
    zos.close();

    final List<Integer> progress = new ArrayList<Integer>();
    File dest = new File(tmp, "out");
    // Neither dest nor its obb subfolder exists beforehand; unzipping must create both.
    FileUtils.unzipFile(dest.getAbsolutePath(), zip.getAbsolutePath(), new FileUtils.OnUnZipChange()
    {
      public void onUnZipChange(int p)
      {
        progress.add(p);
      }
    });

    assertArrayEquals(big, Files.readAllBytes(new File(dest, "game.apk").toPath()));
    assertEquals("data", new String(Files.readAllBytes(new File(dest, "obb/data.bin").toPath()), "UTF-8"));
    // Progress must start at 0, end at 100, have steps in between and strictly rise, so no percent
    // is reported twice.
    assertEquals(0, (int) progress.get(0));
    assertEquals(100, (int) progress.get(progress.size() - 1));
    assertTrue(progress.size() > 2);
    for (int i = 1; i < progress.size(); i++)
    {
      assertTrue(progress.toString(), progress.get(i) > progress.get(i - 1));
    }
  }

  @Test
  public void changeFilesThrowsOnAnEntryThatFailsAndKeepsItsSourceAndTheUpdateInfo() throws Exception
  {
    // a patch for a file the old version lacks; a patched file and a new file put under "b",
    // which is a file in the old version
    for (String entry : new String[] { "u1/gone.txt", "u3/a.txt*/b/a.txt", "n/b/c.txt" })
    {
      // Each case gets fresh folders, so one case's outcome cannot affect the next.
      File old = Files.createTempDirectory("old").toFile();
      File upd = Files.createTempDirectory("upd").toFile();
      Files.write(new File(old, "a.txt").toPath(), "abc".getBytes("UTF-8"));
      Files.write(new File(old, "b").toPath(), "b".getBytes("UTF-8"));
      // The update list holds just the case's entry; the same update file is written for every
      // case.
      Files.write(new File(upd, "_update_info.txt").toPath(), (entry + "\n").getBytes("UTF-8"));
      Files.write(new File(upd, "_update_file_0").toPath(), new byte[] { 0, 0, 0, 1, 'X' });
      try
      {
        // Every case must end in an IOException; fail(entry) names the case that did not.
        Change.changeFiles(old.getAbsolutePath(), upd.getAbsolutePath());
        fail(entry);
      }
      catch (IOException expected)
      {
      }
      // Whichever entry failed, a.txt keeps "abc" and _update_info.txt remains; the entry serves
      // as the assertion message.
      assertEquals(entry, "abc", new String(Files.readAllBytes(new File(old, "a.txt").toPath()), "UTF-8"));
      assertTrue(entry, new File(upd, "_update_info.txt").exists());
    }
  }
}
