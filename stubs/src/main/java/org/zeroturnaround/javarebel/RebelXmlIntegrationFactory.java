// Stand-in for the host class-reloading agent's API, not the real agent.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URL;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RebelXmlIntegrationFactory {
  private static final RebelXmlIntegrationFactory instance = new RebelXmlIntegrationFactory();

  public static RebelXmlIntegrationFactory getInstance() {
    return instance;
  }

  /** A source for each classpath dir named in the folder's rebel.xml; null where there is none. */
  public RebelSource[] getRebelClassPathSources(URL url) {
    File xml = new File(url.getPath(), "rebel.xml");
    if (!"file".equals(url.getProtocol()) || !xml.isFile())
      return null;
    try {
      NodeList names = (NodeList) XPathFactory.newInstance().newXPath().evaluate("//classpath/dir/@name",
          new InputSource(xml.toURI().toString()), XPathConstants.NODESET);
      RebelSource[] sources = new RebelSource[names.getLength()];
      for (int i = 0; i < sources.length; i++)
        sources[i] = new RebelSource(new File(names.item(i).getNodeValue()));
      return sources;
    } catch (Exception e) {
      throw new IllegalStateException("Cannot read " + xml, e);
    }
  }
}
