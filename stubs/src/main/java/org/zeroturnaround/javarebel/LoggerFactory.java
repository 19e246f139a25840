// Stand-in for the host class-reloading agent's API, not the real agent.
package org.zeroturnaround.javarebel;

public class LoggerFactory {
  private static final LoggerFactory instance = new LoggerFactory();

  public static LoggerFactory getInstance() {
    return instance;
  }

  public Logger productPrefix(String prefix) {
    return new Logger(prefix);
  }
}
