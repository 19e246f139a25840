/*
 * Starts an embedded Jetty server with one servlet context that sends each incoming request
 * through the VRaptor filter, with PicoContainer as VRaptor's component provider; main then blocks
 * in join until the server stops.
 */
package example;

import java.net.InetSocketAddress;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import br.com.caelum.vraptor.VRaptor;

/** Serves the web application folder given as argument on localhost, port from -Dport. */
public class Main {
  public static void main(String[] args) throws Exception {
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setResourceBase(args[0]);
    context.setInitParameter("br.com.caelum.vraptor.provider", "br.com.caelum.vraptor.ioc.pico.PicoProvider");
    context.addFilter(VRaptor.class, "/*", EnumSet.of(DispatcherType.REQUEST));
    // With no -Dport the server listens on 8080.
    Server server = new Server(new InetSocketAddress("localhost", Integer.getInteger("port", 8080)));
    server.setHandler(context);
    server.start();
    server.join();
  }
}
