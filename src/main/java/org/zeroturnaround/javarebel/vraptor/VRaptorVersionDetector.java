/*
 * Reads the static VERSION field of VRaptor's filter class by reflection and logs it, or logs a
 * warning when that fails.
 */
package org.zeroturnaround.javarebel.vraptor;

import java.lang.reflect.Field;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class VRaptorVersionDetector {
  private final static Logger log = LoggerFactory.getInstance().productPrefix("VRaptor");

  /**
   * Logs the version that the VRaptor filter class declares in its VERSION constant.
   */
  public static void detectVersion(Class<?> filterClass) {
    try {
      Field version = filterClass.getDeclaredField("VERSION");
      version.setAccessible(true);
      log.log("VRaptor version " + version.get(null));
    } catch (Exception e) {
      // A missing or non-static field lands here, so the caller continues.
      log.warn("VRaptor version not found in " + filterClass.getName());
    }
  }
}
