/*
 * Instruments WebAppBootstrapFactory.scannerFor so that, right after its scan call returns, the
 * resolver and scanner it used are handed to ClasspathScannerUtil for later rescans. A class
 * without scannerFor gets only a warning and is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.vraptor.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.vraptor.ClasspathScannerUtil;

public class WebAppBootstrapFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {
  private final static Logger log = LoggerFactory.getInstance().productPrefix("VRaptor");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "scannerFor")) {
      log.warn("unsupported vraptor version");
      return;
    }

    CtMethod scannerMethod = ctClass.getDeclaredMethod("scannerFor");

    scannerMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("scan")) {
          // The inserted source refers to scannerFor's locals resolver and scanner by name; the
          // scan result is still returned as the call's value, so bootstrap continues as before.
          m.replace("$_ = $proceed($$); " + ClasspathScannerUtil.class.getName() + ".register(resolver, scanner);");
        }
      }
    });
  }
}
