/*
 * Checks that the plug-in switches on only when VRaptor's classes can be found, and that preinit
 * registers a processor for five VRaptor classes.
 */
package org.zeroturnaround.javarebel.integration.vraptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.vraptor.cbp.VRaptorCBP;

public class VRaptorPluginTest {
  @Test
  public void switchesOnOnlyForVRaptorApplications() {
    VRaptorPlugin plugin = new VRaptorPlugin();
    final ClassLoader cl = getClass().getClassLoader();
    assertTrue(plugin.checkDependencies(cl, new ClassResourceSource() {
      public URL getClassResource(String name) {
        // Resolves names to class files on the test class path, where VRaptor is present, so the
        // check passes.
        return cl.getResource(name.replace('.', '/') + ".class");
      }
    }));
    assertFalse(plugin.checkDependencies(cl, new ClassResourceSource() {
      public URL getClassResource(String name) {
        // Finding no class file at all makes the check fail.
        return null;
      }
    }));

    plugin.preinit();
    for (String name : new String[] { "ioc.ResourceHandler", "VRaptor", "scan.WebAppBootstrapFactory",
        "scan.DynamicWebAppBootstrap", "scan.ScannotationComponentScanner" }) {
      // With nothing registered for the name the lookup gives null and this line throws, failing
      // the test.
      Object processor = IntegrationFactory.getInstance().getProcessors("br.com.caelum.vraptor." + name).get(0);
      assertEquals(VRaptorCBP.class.getPackage(), processor.getClass().getPackage());
    }
  }
}
