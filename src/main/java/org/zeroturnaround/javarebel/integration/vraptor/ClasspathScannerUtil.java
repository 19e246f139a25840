/*
 * Captures VRaptor's component scanner, classpath resolver and component registry from
 * instrumented VRaptor code, then uses them to rescan the classpath and register components added
 * after startup. scanAndLoad does nothing until both register overloads have run, and
 * VRaptorReloader.beforeRequest calls it after reloading monitored classes. getWebInfClasses and
 * mergeMaps are called from code woven into the scanner's scan method to add extra classpath
 * source directories to the scan result.
 */
package org.zeroturnaround.javarebel.integration.vraptor;

import br.com.caelum.vraptor.ComponentRegistry;
import br.com.caelum.vraptor.scan.ClasspathResolver;
import br.com.caelum.vraptor.scan.ComponentScanner;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;

public class ClasspathScannerUtil {
  private final static Logger log = LoggerFactory.getInstance().productPrefix("VRaptor");
  /**
   * Filled in by bytecode inserted into WebAppBootstrapFactory.scannerFor (scanner, resolver) and
   * DynamicWebAppBootstrap.configure (registry); all three stay null until those run.
   */
  private static ComponentScanner componentScanner;
  private static ClasspathResolver resolver;
  private static ComponentRegistry componentRegistry;

  public static void register(ClasspathResolver resolver, ComponentScanner componentScanner) {
    ClasspathScannerUtil.componentScanner = componentScanner;
    ClasspathScannerUtil.resolver = resolver;
  }

  public static void register(ComponentRegistry componentRegistry) {
    ClasspathScannerUtil.componentRegistry = componentRegistry;
  }

  public static void scanAndLoad() {
    // If any holder is still null, bootstrap has not reached the instrumented points yet, so the
    // scan is skipped without logging.
    if (componentScanner == null || resolver == null || componentRegistry == null)
      return;

    log.log("Scanning classpath for components");

    Collection<String> classNames = componentScanner.scan(resolver);

    for (String className : classNames) {
      // Skips classes loaded at bootstrap or registered by an earlier scan and classes already
      // tracked as resources, so no component is registered twice.
      if (VRaptorReloader.isIgnored(className))
        continue;

      try {
        log.echo("Registering new component: " + className);
        // Class.forName resolves through this class's own loader; a name it cannot find is logged
        // below and the loop moves on. The order matters: reloadComponent first gives an @Resource
        // class its routes, deepRegister then adds the class to the container, and ignoreClass
        // marks non-resource classes so later scans skip them.
        Class<?> clazz = Class.forName(className);
        VRaptorReloader.reloadComponent(clazz, true);
        componentRegistry.deepRegister(clazz);
        VRaptorReloader.ignoreClass(clazz);
      } catch (ClassNotFoundException e) {
        log.error(e);
      }
    }
  }

  public static File[] getWebInfClasses(URL original) {
    // Returns one File per source, in source order, or null when no sources are reported; a null
    // result makes the woven scan code behave as before.
    RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(original);
    if (sources != null) {
      File[] result = new File[sources.length];
      for (int i = 0; i < result.length; i++) {
        result[i] = sources[i].getFile();
      }
      return result;
    }

    return null;
  }

  /**
   * Merges the contents of {@code source} into {@code result}
   */
  public static void mergeMaps(Map<String, Set<String>> result, Map<String, Set<String>> source) {
    // For a key present in both maps, the source set is added into the existing set in place; for
    // a new key, the source's set object itself is stored. Example: result {A:[x]} and source
    // {A:[y], B:[z]} give {A:[x,y], B:[z]}.
    for (Map.Entry<String, Set<String>> entry : source.entrySet()) {
      String key = entry.getKey();
      Set<String> existing = result.get(key);
      if (existing == null)
        result.put(key, entry.getValue());
      else
        existing.addAll(entry.getValue());
    }
  }
}
