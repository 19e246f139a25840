// Stand-in for the host class-reloading agent's API, not the real agent.
package org.zeroturnaround.javarebel.integration.support;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/** Chained edits of one class; after a failed skipIf... the rest of the chain does nothing. */
public class CBPs {
  private final CtClass ctClass;
  private boolean skip;

  private CBPs(CtClass ctClass) {
    this.ctClass = ctClass;
  }

  public static CBPs process(ClassPool cp, CtClass ctClass) {
    return new CBPs(ctClass);
  }

  public CBPs skipIfNoMethod(String name) {
    skip |= !JavassistUtil.hasDeclaredMethod(ctClass, name);
    return this;
  }

  public CBPs insertAfter(String name, String src) throws CannotCompileException, NotFoundException {
    if (!skip)
      ctClass.getDeclaredMethod(name).insertAfter(src);
    return this;
  }
}
