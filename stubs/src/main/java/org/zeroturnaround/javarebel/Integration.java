// Stand-in for the host class-reloading agent's API, not the real agent.
package org.zeroturnaround.javarebel;

public interface Integration {
  void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor);
}
