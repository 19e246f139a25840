// Stand-in for the host class-reloading agent's API, not the real agent.
package org.zeroturnaround.javarebel;

/** Prints each line with its prefix. */
public class Logger {
  private final String prefix;

  public Logger(String prefix) {
    this.prefix = prefix;
  }

  public void echo(String message) {
    System.out.println(prefix + ": " + message);
  }

  public void log(String message) {
    echo(message);
  }

  public void warn(String message) {
    echo("WARN " + message);
  }

  public void error(Throwable e) {
    echo("ERROR " + e);
    e.printStackTrace(System.out);
  }
}
