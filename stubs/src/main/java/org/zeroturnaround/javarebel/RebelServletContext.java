// Stand-in for the host class-reloading agent's API, not the real agent.
package org.zeroturnaround.javarebel;

/** The agent adds this interface to the servlet container's context class. */
public interface RebelServletContext {
  void removeAttribute(String name);
}
