/*
 * Instruments VRaptor's ResourceHandler so that it reports to VRaptorReloader. Its constructor
 * passes the handler, router and servlet context to register, and its handle method records the
 * routes built for each class. If no constructor taking Router, RoutesParser and ServletContext
 * exists, a warning is logged and the class is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.vraptor.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.vraptor.VRaptorReloader;

public class ResourceHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  private final static Logger log = LoggerFactory.getInstance().productPrefix("VRaptor");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtConstructor constructor;
    try {
      constructor = getConstructor(cp, ctClass);
    } catch (NotFoundException e) {
      log.warn("unsupported vraptor version");
      return;
    }
    // insertAfter runs after the constructor body, when this is fully built; $1 is the Router and
    // $3 the ServletContext, while the RoutesParser ($2) is not passed on.
    constructor.insertAfter(VRaptorReloader.class.getName() + ".register(this, $1, $3);");
    CtMethod handleMethod = ctClass.getDeclaredMethod("handle");
    handleMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("rulesFor")) {
          // Keeps rulesFor's return value and registers it under handle's local variable
          // annotatedType, which the inserted source refers to by name.
          m.replace("$_ = $proceed($$); " + VRaptorReloader.class.getName() +".registerResource(annotatedType, $_);");
        }
      }
    });
  }


  private CtConstructor getConstructor(ClassPool cp, CtClass ctClass) throws NotFoundException {
    return ctClass.getDeclaredConstructor(new CtClass[]{
        cp.getCtClass("br.com.caelum.vraptor.http.route.Router"),
        cp.getCtClass("br.com.caelum.vraptor.http.route.RoutesParser"),
        cp.getCtClass("javax.servlet.ServletContext")
    });
  }
}
