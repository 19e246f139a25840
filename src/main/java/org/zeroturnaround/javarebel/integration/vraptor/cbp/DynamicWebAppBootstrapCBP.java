/*
 * Instruments DynamicWebAppBootstrap.configure so that, before its body runs, it hands its first
 * argument to ClasspathScannerUtil.register as the component registry. Every class it loads
 * through a forName call is also passed to VRaptorReloader.ignoreClass.
 */
package org.zeroturnaround.javarebel.integration.vraptor.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.vraptor.ClasspathScannerUtil;
import org.zeroturnaround.javarebel.integration.vraptor.VRaptorReloader;

public class DynamicWebAppBootstrapCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod configureMethod = ctClass.getDeclaredMethod("configure");
    configureMethod.insertBefore(ClasspathScannerUtil.class.getName() + ".register($1);");

    configureMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("forName")) {
          // The loaded class is kept as the call's result and then marked, so components loaded at
          // bootstrap are skipped by later scans; ignoreClass leaves @Resource classes unmarked.
          m.replace("$_ = $proceed($$); " + VRaptorReloader.class.getName() + ".ignoreClass($_);");
        }
      }
    });
  }
}
