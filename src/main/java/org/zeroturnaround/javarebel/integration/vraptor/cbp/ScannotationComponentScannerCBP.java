/*
 * Rewrites ScannotationComponentScanner.scan so that, besides the WEB-INF/classes location it
 * finds itself, it scans the directories returned by ClasspathScannerUtil.getWebInfClasses and
 * merges all the results. A local paths variable carries those directories from the
 * findWebInfClassesLocation call to the scanWebInfClasses call.
 */
package org.zeroturnaround.javarebel.integration.vraptor.cbp;

import java.io.File;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.vraptor.ClasspathScannerUtil;

public class ScannotationComponentScannerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These imports let the inserted source use Map and HashMap without package names.
    cp.importPackage("java.util");
    cp.importPackage("java.io");

    CtMethod scan = ctClass.getDeclaredMethod("scan");

    scan.addLocalVariable("paths", cp.get(File[].class.getName()));
    // paths starts as null, so if findWebInfClassesLocation is never reached, scanWebInfClasses
    // runs unchanged.
    scan.insertBefore("paths = null;");

    scan.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("findWebInfClassesLocation")) {
          // The original call runs twice: once for the method's own result and once more to get
          // the URL given to getWebInfClasses.
          m.replace("$_ = $proceed($$);" + "paths = " + ClasspathScannerUtil.class.getName() + ".getWebInfClasses($proceed($$));");
        }
        else if (m.getMethodName().equals("scanWebInfClasses")) {
          // When paths is set, each extra directory is scanned and merged first, then the original
          // location; two directories give three maps merged into result, and sets under a shared
          // key are combined. When paths is null, the original call alone is used.
          m.replace("Map result = new HashMap();" +
              "if (paths != null) {" +
              "  for (int i = 0; i < paths.length; i++) {" +
              "    Map map = scanWebInfClasses(paths[i].toURI().toURL());" +
              "    " + ClasspathScannerUtil.class.getName() + ".mergeMaps(result, map);" +
              "  }" +
              "  Map map = $proceed($$);" +
              "  " + ClasspathScannerUtil.class.getName() + ".mergeMaps(result, map);" +
              "  $_ = result;" +
              "} else {" +
              "  $_ = $proceed($$);" +
              "}");
        }
      }
    });
  }
}
