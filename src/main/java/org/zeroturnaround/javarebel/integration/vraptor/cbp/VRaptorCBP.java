/*
 * Instruments the VRaptor filter. After init(FilterConfig), it enables the reload listeners and
 * records the VRaptor version; inside doFilter, it calls VRaptorReloader.beforeRequest just before
 * each provideForRequest call. Nothing is changed when javax.servlet.FilterConfig cannot be found
 * in the class pool.
 */
package org.zeroturnaround.javarebel.integration.vraptor.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.vraptor.VRaptorReloader;
import org.zeroturnaround.javarebel.vraptor.VRaptorVersionDetector;

public class VRaptorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtClass filterConfig = cp.getOrNull("javax.servlet.FilterConfig");

    // Without FilterConfig the init signature cannot be resolved, so the class is left as it is.
    if (filterConfig == null)
      return;

    CtMethod initMethod = ctClass.getDeclaredMethod("init", new CtClass[]{ filterConfig });
    initMethod.insertAfter(VRaptorReloader.class.getName() + ".enableReloadListeners();");
    CtMethod doFilterMethod = ctClass.getDeclaredMethod("doFilter");
    doFilterMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("provideForRequest")) {
          // The change check runs before the request's components are provided, so classes
          // reloaded by that check are what the request gets.
          m.replace(VRaptorReloader.class.getName() + ".beforeRequest();" + "$_ = $proceed($$); ");
        }
      }
    });

    // A second insertAfter on init goes through the CBPs helper, which skips the class when it has
    // no init method.
    CBPs.process(cp, ctClass)
        .skipIfNoMethod("init")
        .insertAfter("init", VRaptorVersionDetector.class.getName() + ".detectVersion(this.getClass());");
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The cache key includes whether FilterConfig is present, because the output differs with and
    // without it.
    return CachingPolicy.keyOnClasses(cp, new String[] { "javax.servlet.FilterConfig" });
  }
}
