/*
 * Registers the VRaptor integration with the reloading agent. preinit attaches a bytecode
 * processor to each of five VRaptor classes, and checkDependencies turns the plugin on only when
 * the VRaptor class file can be found. The other methods return fixed identifying text.
 */
package org.zeroturnaround.javarebel.integration.vraptor;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.vraptor.cbp.DynamicWebAppBootstrapCBP;
import org.zeroturnaround.javarebel.integration.vraptor.cbp.ResourceHandlerCBP;
import org.zeroturnaround.javarebel.integration.vraptor.cbp.ScannotationComponentScannerCBP;
import org.zeroturnaround.javarebel.integration.vraptor.cbp.VRaptorCBP;
import org.zeroturnaround.javarebel.integration.vraptor.cbp.WebAppBootstrapFactoryCBP;

public class VRaptorPlugin implements Plugin {
  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();
    ClassLoader cl = VRaptorPlugin.class.getClassLoader();
    // Together these processors put the resource handler, router, context, scanner and registry
    // into the static holders of VRaptorReloader and ClasspathScannerUtil, and add the per-request
    // reload check to the filter.
    integration.addIntegrationProcessor(cl, "br.com.caelum.vraptor.ioc.ResourceHandler", new ResourceHandlerCBP());
    integration.addIntegrationProcessor(cl, "br.com.caelum.vraptor.VRaptor", new VRaptorCBP());
    integration.addIntegrationProcessor(cl, "br.com.caelum.vraptor.scan.WebAppBootstrapFactory", new WebAppBootstrapFactoryCBP());
    integration.addIntegrationProcessor(cl, "br.com.caelum.vraptor.scan.DynamicWebAppBootstrap", new DynamicWebAppBootstrapCBP());
    integration.addIntegrationProcessor(cl, "br.com.caelum.vraptor.scan.ScannotationComponentScanner", new ScannotationComponentScannerCBP());
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Only looks up the class file as a resource through crs; the class loader argument is not
    // used.
    return crs.getClassResource("br.com.caelum.vraptor.VRaptor") != null;
  }

  public String getId() {
    return "vraptor_plugin";
  }

  public String getName() {
    return "VRaptor plugin";
  }

  public String getDescription() {
    // The description is returned as HTML list items joined with no separator.
    return "<li>Supports adding, modifying and removing controllers with @Resource annotation</li>" +
        "<li>Reloads methods marked with @GET, @POST, @DELETE, @PUT, @Path annotations</li>" +
        "<li>Works on Guice, Pico, Spring containers</li>";
  }

  public String getAuthor() {
    return "Sample Author";
  }

  public String getWebsite() {
    return null;
  }
}
