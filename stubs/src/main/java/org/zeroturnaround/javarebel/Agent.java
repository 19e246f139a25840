// Stand-in for the host class-reloading agent, not the real agent: loads the plug-in, runs its
// processors on loading classes and reloads changed class files (ReloaderUtil).
package org.zeroturnaround.javarebel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.List;

import javassist.bytecode.ClassFile;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;

public class Agent implements ClassFileTransformer {
  /** java -javaagent:stand-in.jar=plug-in class name */
  public static void premain(String pluginClass, Instrumentation inst) throws Exception {
    ReloaderUtil.init(inst);
    final ClassLoader cl = ClassLoader.getSystemClassLoader();
    Plugin plugin = (Plugin) cl.loadClass(pluginClass).newInstance();
    System.out.println("Plugin " + plugin.getName() + " (" + plugin.getId() + ") by " + plugin.getAuthor() + ": " + plugin.getDescription());
    if (plugin.checkDependencies(cl, name -> cl.getResource(name.replace('.', '/') + ".class")))
      plugin.preinit();
    else
      System.out.println("Plugin " + plugin.getId() + " is off");
    inst.addTransformer(new Agent());
  }

  public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
    if (name == null)
      return null;
    String className = name.replace('/', '.');
    try {
      URL location = pd == null || pd.getCodeSource() == null ? null : pd.getCodeSource().getLocation();
      if (redefined == null && location != null && "file".equals(location.getProtocol())) {
        File file = new File(new File(location.toURI()), name + ".class");
        if (file.isFile())
          ReloaderUtil.classLoaded(className, file);
      }
      byte[] result = new String(bytes, "ISO-8859-1").contains("javax/servlet/ServletContext") ? addRebelServletContext(bytes) : bytes;
      List<ClassBytecodeProcessor> processors = IntegrationFactory.getInstance().getProcessors(className);
      for (int i = 0; processors != null && i < processors.size(); i++) {
        result = processors.get(i).process(loader, className, result);
        System.out.println("Applied " + processors.get(i).getClass().getName() + " to " + className);
      }
      return result == bytes ? null : result;
    } catch (Throwable e) {
      System.out.println("Processing " + className + " failed, it loads unchanged:");
      e.printStackTrace(System.out);
      return null;
    }
  }

  /** Makes the class that declares ServletContext, the container's context, a RebelServletContext. */
  private static byte[] addRebelServletContext(byte[] bytes) throws Exception {
    ClassFile cf = new ClassFile(new DataInputStream(new ByteArrayInputStream(bytes)));
    if (!Arrays.asList(cf.getInterfaces()).contains("javax.servlet.ServletContext"))
      return bytes;
    cf.addInterface(RebelServletContext.class.getName());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    cf.write(new DataOutputStream(out));
    return out.toByteArray();
  }
}
