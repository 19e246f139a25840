// Stand-in for the host class-reloading agent's API, not the real agent.
package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassEventListener;

/** Redefines the classes whose class files changed since they loaded, then tells the listeners. */
public class ReloaderUtil {
  private static final Map<String, File> files = new ConcurrentHashMap<String, File>();
  private static final Map<String, Long> times = new ConcurrentHashMap<String, Long>();
  private static final List<ClassEventListener> listeners = new CopyOnWriteArrayList<ClassEventListener>();
  private static Instrumentation instrumentation;

  public static void init(Instrumentation instrumentation) {
    ReloaderUtil.instrumentation = instrumentation;
  }

  public static void classLoaded(String className, File file) {
    files.put(className, file);
    times.put(className, file.lastModified());
  }

  public static void addClassEventListener(ClassEventListener listener) {
    listeners.add(listener);
  }

  public static void checkAndReload(Collection<Class<?>> classes) {
    // A copy: the listeners change the collection given.
    for (Class<?> klass : new ArrayList<Class<?>>(classes)) {
      File file = files.get(klass.getName());
      long time = file == null ? 0 : file.lastModified();
      if (file == null || time == times.get(klass.getName()))
        continue;
      times.put(klass.getName(), time);
      try {
        instrumentation.redefineClasses(new ClassDefinition(klass, Files.readAllBytes(file.toPath())));
      } catch (Exception e) {
        System.out.println("Cannot reload " + klass.getName() + ": " + e);
        continue;
      }
      for (ClassEventListener listener : listeners)
        listener.onClassEvent(klass);
    }
  }
}
