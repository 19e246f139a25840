// Stand-in for the host class-reloading agent's API, not the real agent.
package org.zeroturnaround.javarebel;

public class ConfigurationFactory {
  private static final ConfigurationFactory instance = new ConfigurationFactory();

  public static ConfigurationFactory getInstance() {
    return instance;
  }

  /** Milliseconds between checks for changed classes, from the system property check.interval. */
  public int getCheckInterval() {
    return Integer.getInteger("check.interval", 500);
  }
}
