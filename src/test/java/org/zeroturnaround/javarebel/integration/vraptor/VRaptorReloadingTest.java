/*
 * Compiles small controllers from generated source, copies their class files into the web app's
 * class folders, and serves the app through embedded Jetty and the VRaptor filter. Each test then
 * overwrites or adds a class file, waits one check interval and reads the answer over HTTP. The
 * server and the folders are shared, so each test touches only its own class and path.
 */
package org.zeroturnaround.javarebel.integration.vraptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.EnumSet;
import java.util.Scanner;

import javax.servlet.DispatcherType;
import javax.tools.ToolProvider;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.javarebel.ConfigurationFactory;

import br.com.caelum.vraptor.VRaptor;

/**
 * A VRaptor application under the stand-in agent and the plug-in. Its WEB-INF/classes (package
 * app) holds a rebel.xml that names target/test-classes (package ide) as another class folder, which
 * VRaptor's scanner reads with javassist 3.12: test classes use no lambdas.
 */
public class VRaptorReloadingTest {
  private static final File WEB_INF_CLASSES = new File("target/webapp/WEB-INF/classes");
  private static final File IDE_CLASSES = new File("target/test-classes");
  private static Server server;

  @BeforeClass
  public static void start() throws Exception {
    // Leftovers from an earlier run are removed, so these classes are truly new when a test adds
    // them instead of being found at startup.
    new File(WEB_INF_CLASSES, "app/Added.class").delete();
    new File(WEB_INF_CLASSES, "app/AddedComponent.class").delete();
    new File(IDE_CLASSES, "ide/IdeAdded.class").delete();
    put(compile("app.Hello", "@Resource", "/hello", "hello"), WEB_INF_CLASSES);
    put(compile("app.Changed", "@Resource", "/changed", "old"), WEB_INF_CLASSES);
    put(compile("app.Removed", "@Resource", "/removed", "removed"), WEB_INF_CLASSES);
    put(compile("ide.Ide", "@Resource", "/ide", "ide"), IDE_CLASSES);

    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setResourceBase("target/webapp");
    context.setInitParameter("br.com.caelum.vraptor.provider", "br.com.caelum.vraptor.ioc.pico.PicoProvider");
    context.addFilter(VRaptor.class, "/*", EnumSet.of(DispatcherType.REQUEST));
    // Port 0 lets the system pick a free port; get reads the one in use from the connector.
    server = new Server(new InetSocketAddress("localhost", 0));
    server.setHandler(context);
    server.start();
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  @Test
  public void hooksTakeHoldAtStart() throws Exception {
    assertTrue(VRaptorReloader.getMonitoredClasses().contains(Class.forName("app.Hello")));
    assertEquals("hello", get("/hello"));
  }

  @Test
  public void changedControllerAnswersOnItsNewPathAfterTheCheckInterval() throws Exception {
    // The new version is compiled now but copied in only after the old route was seen to answer.
    String changed = compile("app.Changed", "@Resource", "/changed2", "new");
    assertEquals("old", getAfterCheckInterval("/changed"));
    put(changed, WEB_INF_CLASSES);
    // Just after the copy the old route still answers; the change shows only after another check
    // interval.
    assertEquals("old", get("/changed"));
    assertEquals("new", getAfterCheckInterval("/changed2"));
    // The old path gives 404: the reload replaced the class's routes instead of adding to them.
    assertEquals("404", get("/changed"));
  }

  @Test
  public void newControllerAnswers() throws Exception {
    put(compile("app.Added", "@Resource", "/added", "added"), WEB_INF_CLASSES);
    // ReloaderUtil has no record of a class that never loaded, so this route must come from a new
    // scan of the folder.
    assertEquals("added", getAfterCheckInterval("/added"));
  }

  @Test
  public void newComponentIsRegisteredByOneScanOnly() throws Exception {
    put(compile("app.AddedComponent", "@br.com.caelum.vraptor.ioc.Component", "/component", "component"), WEB_INF_CLASSES);
    // A @Component is no resource, so it gets no route and the path stays 404.
    assertEquals("404", getAfterCheckInterval("/component"));
    // Once scanned it is ignored, so later scans do not register it again.
    assertTrue(VRaptorReloader.isIgnored("app.AddedComponent"));
  }

  @Test
  public void controllerWithoutResourceNoLongerAnswers() throws Exception {
    put(compile("app.Removed", "", "/removed", "removed"), WEB_INF_CLASSES);
    assertEquals("404", getAfterCheckInterval("/removed"));
    assertFalse(VRaptorReloader.getMonitoredClasses().contains(Class.forName("app.Removed")));
  }

  @Test
  public void controllersInRebelXmlFoldersAnswer() throws Exception {
    assertEquals("ide", get("/ide"));
    put(compile("ide.IdeAdded", "@Resource", "/ide-added", "ide added"), IDE_CLASSES);
    assertEquals("ide added", getAfterCheckInterval("/ide-added"));
  }

  /** Compiles a controller into target/compiled and returns its class file's relative path. */
  private static String compile(String className, String annotation, String path, String body) throws Exception {
    File source = new File("target/sources/" + className.replace('.', '/') + ".java");
    source.getParentFile().mkdirs();
    // The part after the first dot becomes the class name, so names need exactly one package
    // level: app.Changed gives package app and class Changed.
    String name = className.substring(className.indexOf('.') + 1);
    // Path and body go into string literals unescaped, so they must hold no quote or backslash.
    Files.write(source.toPath(), ("package " + className.substring(0, className.indexOf('.')) + ";\n"
        + "import br.com.caelum.vraptor.*;\n"
        + annotation + " public class " + name + " {\n"
        + "  private final Result result;\n"
        + "  public " + name + "(Result result) { this.result = result; }\n"
        + "  @Path(\"" + path + "\") public void get() { result.use(br.com.caelum.vraptor.view.Results.http()).body(\"" + body + "\"); }\n"
        + "}\n").getBytes(StandardCharsets.UTF_8));
    // A result of 0 means success; --release 8 writes Java 8 class files and the test's class path
    // resolves the VRaptor types.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8",
        "-cp", System.getProperty("java.class.path"), "-d", "target/compiled", source.getPath()));
    return className.replace('.', '/') + ".class";
  }

  private static void put(String classFile, File dir) throws Exception {
    new File(dir, classFile).getParentFile().mkdirs();
    Files.copy(new File("target/compiled", classFile).toPath(), new File(dir, classFile).toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  private static String getAfterCheckInterval(String path) throws Exception {
    // With check.interval unset (500 ms) this sleeps 510 ms, a little more than one interval.
    Thread.sleep(ConfigurationFactory.getInstance().getCheckInterval() + 10);
    return get(path);
  }

  /** The body of the answer, or its status when that is not 200. */
  private static String get(String path) throws Exception {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    // Statuses other than 200 come back as text, such as 404, since getInputStream would throw for
    // 4xx and 5xx answers.
    if (connection.getResponseCode() != 200)
      return String.valueOf(connection.getResponseCode());
    try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
      // The \A delimiter matches only at the start, so next returns the whole body as one token;
      // an empty body would throw.
      return scanner.useDelimiter("\\A").next();
    }
  }
}
