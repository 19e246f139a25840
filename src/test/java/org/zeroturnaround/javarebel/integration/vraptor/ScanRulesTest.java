/*
 * Checks two parts of the classpath scan: which class names VRaptorReloader reports as ignored,
 * and how ClasspathScannerUtil.mergeMaps combines annotation-to-class-name maps. VRaptorReloader
 * keeps this state in static members, so these calls leave their marks for later tests in the same
 * JVM.
 */
package org.zeroturnaround.javarebel.integration.vraptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import br.com.caelum.vraptor.Resource;
import br.com.caelum.vraptor.http.route.Route;

public class ScanRulesTest {
  @Resource
  public static class SomeResource {
  }

  @Test
  public void scanSkipsBootstrapComponentsAndMonitoredResourcesOnly() {
    VRaptorReloader.ignoreClass(String.class);
    VRaptorReloader.ignoreClass(SomeResource.class);
    assertTrue(VRaptorReloader.isIgnored("java.lang.String"));
    // Marking a @Resource class as ignored has no effect on its own.
    assertFalse(VRaptorReloader.isIgnored(SomeResource.class.getName()));

    // Registering it as a monitored resource, even with no routes, is what makes it ignored.
    VRaptorReloader.registerResource(SomeResource.class, Collections.<Route>emptyList());
    assertTrue(VRaptorReloader.isIgnored(SomeResource.class.getName()));
  }

  @Test
  public void mergeMapsJoinsTheSetsOfEachKey() {
    Map<String, Set<String>> result = new HashMap<String, Set<String>>();
    ClasspathScannerUtil.mergeMaps(result, map("Resource", "a.A"));
    ClasspathScannerUtil.mergeMaps(result, map("Resource", "b.B"));
    ClasspathScannerUtil.mergeMaps(result, map("Component", "c.C"));

    // Both merges under Resource end in one set, with a.A and b.B together.
    assertEquals(new HashSet<String>(Arrays.asList("a.A", "b.B")), result.get("Resource"));
    assertEquals(Collections.singleton("c.C"), result.get("Component"));
  }

  private static Map<String, Set<String>> map(String annotation, String className) {
    return Collections.<String, Set<String>>singletonMap(annotation, new HashSet<String>(Collections.singleton(className)));
  }
}
