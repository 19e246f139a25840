// Stand-in for the host class-reloading agent's API, not the real agent.
package org.zeroturnaround.javarebel;

public interface ClassEventListener {
  /** Called after the class was reloaded. */
  void onClassEvent(Class<?> klass);
}
