// Stand-in for the host class-reloading agent's API, not the real agent.
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the processors registered per class name for the agent to run. */
public class IntegrationFactory implements Integration {
  private static final IntegrationFactory instance = new IntegrationFactory();
  private final Map<String, List<ClassBytecodeProcessor>> processors = new ConcurrentHashMap<String, List<ClassBytecodeProcessor>>();

  public static IntegrationFactory getInstance() {
    return instance;
  }

  public synchronized void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor) {
    List<ClassBytecodeProcessor> list = processors.get(className);
    if (list == null)
      processors.put(className, list = new ArrayList<ClassBytecodeProcessor>());
    list.add(processor);
  }

  public List<ClassBytecodeProcessor> getProcessors(String className) {
    return processors.get(className);
  }
}
