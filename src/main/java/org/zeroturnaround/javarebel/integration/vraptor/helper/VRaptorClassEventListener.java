package org.zeroturnaround.javarebel.integration.vraptor.helper;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.vraptor.VRaptorReloader;

/**
 * Passes each reloaded class to VRaptorReloader, which re-registers it when it is a monitored
 * resource.
 */
public class VRaptorClassEventListener implements ClassEventListener {
  public static void initialize() {
    ReloaderUtil.addClassEventListener(new VRaptorClassEventListener());
  }

  public void onClassEvent(Class<?> klass) {
    VRaptorReloader.reloadComponent(klass, false);
  }
}
