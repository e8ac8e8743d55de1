import com.bea.cie.paf.attach.CatalogHelper;
import com.bea.cie.paf.attach.PatchManager;
import com.bea.cie.paf.attach.PatchManagerFactory;

import java.io.File;
import java.util.Arrays;

/**
 * Installs or uninstalls patches on a product folder, or prints the product data of module jars,
 * through the library's public API. The implementation jar is found by the library, beside the
 * API jar. Run from the project's root after the build:
 *   java -cp target/com.bea.cie.paf.jar example/PatchExample.java install ROOT PATCH.jar...
 *   java -cp target/com.bea.cie.paf.jar example/PatchExample.java uninstall ROOT PATCH.jar...
 *   java -cp target/com.bea.cie.paf.jar example/PatchExample.java products MODULESDIR MODULE.jar...
 */
public class PatchExample
{
  public static void main(String[] args) throws Exception
  {
    String command = args.length < 3 ? "" : args[0];
    String[] files = new String[Math.max(args.length - 2, 0)];
    System.arraycopy(args, args.length - files.length, files, 0, files.length);

    if (command.equals("products"))
    {
      System.out.println(CatalogHelper.getHelper().getPatchProductData(Arrays.asList(files), new File(args[1])));
    }
    else if (command.equals("install") || command.equals("uninstall"))
    {
      PatchManager manager = PatchManagerFactory.getFactory().getPatchManager();
      boolean done = command.equals("install") ? manager.install(args[1], files) : manager.uninstall(args[1], files);
      System.out.println(done);
      if (!done)
      {
        System.out.println(manager.getLastError());
        System.exit(1);
      }
    }
    else
    {
      System.err.println("usage: PatchExample install|uninstall ROOT PATCH.jar... | products MODULESDIR MODULE.jar...");
      System.exit(2);
    }
  }
}
