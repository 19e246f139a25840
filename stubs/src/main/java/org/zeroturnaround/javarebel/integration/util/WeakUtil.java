// Stand-in for the host class-reloading agent's API, not the real agent.
package org.zeroturnaround.javarebel.integration.util;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class WeakUtil {
  public static <T> Set<T> createWeakHashSet() {
    return Collections.newSetFromMap(new WeakHashMap<T, Boolean>());
  }
}
