// Stand-in for the host class-reloading agent's API, not the real agent.
package org.zeroturnaround.javarebel;

import java.io.File;

public class RebelSource {
  private final File file;

  public RebelSource(File file) {
    this.file = file;
  }

  public File getFile() {
    return file;
  }
}
