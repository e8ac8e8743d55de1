/*
 * Runs install and uninstall against a temporary product root that holds lib/a.txt and bin/run.sh.
 * Patch jars are written without manifests into a patches folder beside the root. setUp builds a
 * fresh root for every test, so backup folders from one test cannot mark patches as installed in
 * another. tree snapshots every file and folder under the root, so an uninstall can be checked
 * against the state before install.
 */
package com.bea.cie.paf.attach;

import com.bea.cie.paf.TestJars;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PatchManagerTest
{
  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private PatchManager _manager;
  private File _root;

  @Before
  public void setUp() throws Exception
  {
    _manager = PatchManagerFactory.getFactory().getPatchManager();
    _root = _tmp.newFolder("root");
    new File(_root, "lib").mkdir();
    new File(_root, "bin").mkdir();
    write("lib/a.txt", "old a");
    write("bin/run.sh", "run");
  }

  @Test
  public void uninstallLeavesTheTreeAsItWasBeforeInstall() throws Exception
  {
    // replace.jar overwrites an existing file and carries a META-INF entry that must not reach the
    // root; add.jar creates plugins/b.txt in a folder that uninstall must remove again.
    String[] patches = {patch("replace.jar", new Object[]{"lib/a.txt", "new a", "META-INF/notes.txt", "n"}),
            patch("add.jar", new Object[]{"plugins/b.txt", "b"})};
    // Taken before install, so a leftover backup folder or plugins/ folder after uninstall shows
    // up as a difference.
    Map before = tree(_root, "", new HashMap());

    assertTrue(_manager.install(_root.getPath(), patches));
    assertEquals("new a", read("lib/a.txt"));
    assertEquals("b", read("plugins/b.txt"));
    assertFalse(new File(_root, "META-INF").exists());

    // The same array order is passed; uninstall takes the patches off in reverse.
    assertTrue(_manager.uninstall(_root.getPath(), patches));
    assertEquals(before, tree(_root, "", new HashMap()));
  }

  @Test
  public void installWithSubDirsLeavesOtherEntriesAlone() throws Exception
  {
    String patch = patch("both.jar", new Object[]{"lib/a.txt", "new a", "bin/run.sh", "new run"});
    // The scope "lib" becomes the prefix "lib/", so the bin/run.sh entry of the same jar is
    // skipped.
    assertTrue(_manager.install(_root.getPath(), "lib", new String[]{patch}));
    assertEquals("new a", read("lib/a.txt"));
    assertEquals("run", read("bin/run.sh"));
  }

  @Test
  public void failuresAreRefusedAndNamedInTheLastError() throws Exception
  {
    String missing = new File(_tmp.getRoot(), "missing.jar").getPath();
    // The missing jar is refused before any backup folder is made, so the root stays untouched.
    assertFalse(_manager.install(_root.getPath(), new String[]{missing}));
    assertTrue(_manager.getLastError().contains(missing));

    String patch = patch("p.jar", new Object[]{"lib/a.txt", "new a"});
    // No backup folder exists yet, so uninstalling first is refused.
    assertFalse(_manager.uninstall(_root.getPath(), new String[]{patch}));
    assertTrue(_manager.getLastError().contains("not installed"));

    assertTrue(_manager.install(_root.getPath(), new String[]{patch}));
    // The backup folder from the first install is still present, so a second install of the same
    // patch is refused.
    assertFalse(_manager.install(_root.getPath(), new String[]{patch}));
    assertTrue(_manager.getLastError().contains("already installed"));
    assertTrue(_manager.uninstall(_root.getPath(), new String[]{patch}));
    // Uninstall copies the kept original back over the patched file.
    assertEquals("old a", read("lib/a.txt"));
  }

  private String patch(String name, Object[] entries) throws Exception
  {
    // Patches live outside the root, so the tree snapshots hold only product files.
    return TestJars.write(new File(_tmp.getRoot(), "patches/" + name), null, entries).getPath();
  }

  private void write(String path, String content) throws Exception
  {
    FileOutputStream out = new FileOutputStream(new File(_root, path));
    out.write(content.getBytes("UTF-8"));
    out.close();
  }

  private String read(String path) throws Exception
  {
    return new String(Files.readAllBytes(new File(_root, path).toPath()), "UTF-8");
  }

  /**
   * Maps each path below dir to its bytes as text, and each folder to "".
   */
  private static Map tree(File dir, String path, Map files) throws Exception
  {
    File[] children = dir.listFiles();
    for (int x = 0; x < children.length; x++)
    {
      // Folders are keyed with a trailing slash and an empty value, so an empty leftover folder
      // still changes the map. Files are read as ISO-8859-1, which maps each byte to one char, so
      // any content compares exactly.
      String name = path + children[x].getName();
      if (children[x].isDirectory())
      {
        files.put(name + "/", "");
        tree(children[x], name + "/", files);
      }
      else
        files.put(name, new String(Files.readAllBytes(children[x].toPath()), "ISO-8859-1"));
    }
    return files;
  }
}
