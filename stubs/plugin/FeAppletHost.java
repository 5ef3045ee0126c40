package plugin;

import exc.fe.FeApplet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the browser's Java plug-in, which can't be had here: it shows FeApplet in a frame as
 * a page would, with the page's parameters and document base from the command line; showDocument
 * hands the URL to the desktop's opener (start on the PATH, see stubs/bin/start), else prints it,
 * and showStatus prints. Start: java -cp ... plugin.FeAppletHost documentbase [NAME=value ...]
 */
public class FeAppletHost implements AppletStub, AppletContext
{
  final URL base;
  final Map<String, String> parms = new HashMap<>();

  FeAppletHost(String[] args) throws IOException
  {
    base = new URL(args[0]);
    for (int i = 1; i < args.length; i++)
      parms.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
  }

  public static void main(String[] args) throws IOException
  {
    Applet applet = new FeApplet();
    applet.setStub(new FeAppletHost(args));
    Frame frame = new Frame("FeApplet");
    frame.add(applet);
    frame.setSize(200, 100);
    frame.setVisible(true);
    applet.init();
    applet.start();
  }

  public boolean isActive() { return true; }
  public URL getDocumentBase() { return base; }
  public URL getCodeBase() { return base; }
  public String getParameter(String name) { return parms.get(name); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) { }

  public AudioClip getAudioClip(URL url) { return null; }
  public Image getImage(URL url) { return null; }
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return null; }
  public void showDocument(URL url) { showDocument(url, "_self"); }

  public void showDocument(URL url, String target)
  {
    try
    {
      new ProcessBuilder("start", url.toString()).inheritIO().start();
    }
    catch (IOException e)
    {
      System.out.println(url);
    }
  }

  public void showStatus(String status) { System.out.println(status); }
  public void setStream(String key, InputStream stream) { }
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return null; }
}
