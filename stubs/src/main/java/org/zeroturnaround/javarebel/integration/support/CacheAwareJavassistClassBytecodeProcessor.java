// Stand-in for the host class-reloading agent's API, not the real agent.
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/** Runs process on the class as a CtClass; keeps the result under the class name, input bytes and policy key. */
public abstract class CacheAwareJavassistClassBytecodeProcessor implements ClassBytecodeProcessor {
  private final Map<List<Object>, byte[]> cache = new ConcurrentHashMap<List<Object>, byte[]>();

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[0]);
  }

  public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
    ClassPool cp = new ClassPool(true);
    if (cl != null)
      cp.insertClassPath(new LoaderClassPath(cl));
    List<Object> key = Arrays.<Object>asList(className, ByteBuffer.wrap(bytecode), getCachingPolicy(cp, cl).key);
    byte[] result = cache.get(key);
    if (result == null) {
      try {
        CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
        process(cp, cl, ctClass);
        result = ctClass.toBytecode();
      } catch (Exception e) {
        throw new IllegalStateException("Cannot process " + className, e);
      }
      cache.put(key, result);
    }
    return result;
  }

  public static class CachingPolicy {
    private final String key;

    private CachingPolicy(String key) {
      this.key = key;
    }

    /** The key tells which of the named classes the pool finds. */
    public static CachingPolicy keyOnClasses(ClassPool cp, String[] classNames) {
      StringBuilder key = new StringBuilder();
      for (String name : classNames)
        key.append(name).append(cp.getOrNull(name) != null).append(';');
      return new CachingPolicy(key.toString());
    }
  }
}
