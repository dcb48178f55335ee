/*
 * Checks that ApkBuilderImpl.makeApk zips a folder into the named archive with entry names
 * relative to that folder, and that a missing folder is reported as FileNotFoundException.
 */
package com.talvora.sdk.install.increment.apkbuilder;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Test;

public class ApkBuilderImplTest
{
  @Test
  public void packsTheFolderByRelativePaths() throws Exception
  {
    File work = Files.createTempDirectory("apkb").toFile();
    File folder = new File(work, "com.example.game");
    new File(folder, "res/raw").mkdirs();
    Files.write(new File(folder, "classes.dex").toPath(), "dex".getBytes("UTF-8"));
    Files.write(new File(folder, "res/raw/a.txt").toPath(), "a".getBytes("UTF-8"));
    File out = new File(work, "com.example.game_new.apk");

    // The arguments are the output path, the -rf flag and the folder to pack; the working
    // directory goes to the constructor.
    new ApkBuilderImpl(work.getAbsolutePath()).makeApk(new String[] { out.getAbsolutePath(), "-rf", folder.getAbsolutePath() }, null);

    ZipFile zip = new ZipFile(out);
    // There are two entries with no leading folder name: 3 bytes for "dex" and 1 byte for "a".
    assertEquals(2, zip.size());
    assertEquals(3, zip.getEntry("classes.dex").getSize());
    assertEquals(1, zip.getEntry("res/raw/a.txt").getSize());
    zip.close();
  }

  @Test(expected = FileNotFoundException.class)
  public void missingFolderIsFileNotFound() throws Exception
  {
    File work = Files.createTempDirectory("apkb").toFile();
    // The folder "none" is never created, so packing it must throw.
    new ApkBuilderImpl(work.getAbsolutePath()).makeApk(new String[] { new File(work, "x.apk").getAbsolutePath(), "-rf", new File(work, "none").getAbsolutePath() }, null);
  }
}
