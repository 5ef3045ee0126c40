package exs.xml;

import exs.io.WCFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
<p>Class: WCXMLDocument</p>
<p>Description: XML document object that can be read from and written to a file.</p>

@see WCXML
@see WCXMLElement
*/
public class WCXMLDocument {
  /**
   * Number of numbered backup slots; renameBackups uses suffixes BACKUPS-1 down to 0, i.e. 9 to 0.
   */
  private static final int BACKUPS = 10;

  private Document doc_;

  /**
   * The document starts with no root element; callers build the tree through getDocument().
   */
  public WCXMLDocument() throws WCXMLException {
    try {
      DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder docBuilder               = docBuilderFactory.newDocumentBuilder();
      doc_                                     = docBuilder.newDocument();
    } catch (ParserConfigurationException pce) {
      throw new WCXMLException(pce);
    }
  } // WCXMLDocument/0
  
  /**
   * Any parser-configuration, I/O (including a missing file) or parse failure is rethrown as
   * WCXMLException, so callers handle a single exception type.
   */
  public WCXMLDocument(String file, String path) throws WCXMLException {
    try {
      DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
      // do not resolve external entities while parsing
      docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
      doc_ = docBuilder.parse(new InputSource
                              (new FileInputStream(new File(path, file + WCXML.EXT_XML))));
    } catch (ParserConfigurationException pce) {
      throw new WCXMLException(pce);
    } catch (IOException ioe) {
      throw new WCXMLException(ioe);
    } catch (SAXException saxe) {
      throw new WCXMLException(saxe);
    }
  } // WCXMLDocument/1

  public Document getDocument() { return doc_; }
  
  /**
   * renameBackups must run before the output stream is opened, because opening a FileOutputStream
   * truncates the existing file.
   */
  public void write(String file, String path) throws IOException {
    renameBackups(file, path);
    OutputFormat of = new OutputFormat();
    of.setIndenting(true);
    // Windows names get "\r\n", names starting with "MAC" get "\r", and all other systems get
    // "\n".
    String opSys = System.getProperty("os.name").toUpperCase();
    if (opSys.startsWith("WINDOWS")) {
      of.setLineSeparator("\r\n");
    } else if (opSys.startsWith("MAC")) {
      of.setLineSeparator("\r");
    } else {
      of.setLineSeparator("\n");
    }
    XMLSerializer ser = new XMLSerializer(of);
    OutputStream os = new BufferedOutputStream(new FileOutputStream(new File(path, file + WCXML.EXT_XML)));
    // The finally block closes the stream even when serialization throws.
    try {
      ser.setOutputByteStream(os);
      ser.serialize(doc_);
    } finally {
      os.close();
    }
  }

  /**
   * Walks i from 9 down to 0 to build names such as "cfg/pos9.xml" for file "pos" and path "cfg".
   * Each lower name is passed to WCFile.renameFile with the name one number higher, then removed.
   * A null path drops the directory prefix.
   */
  protected void renameBackups(String filename, String path) throws IOException {
    StringBuffer fn = new StringBuffer(64);
    StringBuffer fp = new StringBuffer(64);
    String prevFile = null;
    for (int i = BACKUPS-1; i>=0; i--) {
      fn.setLength(0);
      if (path != null) {
        fn.append(path);
        fn.append(File.separator);
      }
      fn.append(filename);
      fn.append(Integer.toString(i));
      fn.append(WCXML.EXT_XML);
      // The first pass (i = 9) only removes the highest slot and records its name.
      if (prevFile == null) {
        prevFile = fn.toString();
        WCFile.removeFile(prevFile);
      } else {
        WCFile.renameFile(fn.toString(), prevFile);
        WCFile.removeFile(fn.toString());
        prevFile = fn.toString();
      }
    }
    // After the loop prevFile names slot 0 ("cfg/pos0.xml" in the example), which is paired with
    // the current file's name.
    WCFile.renameFile(getFileName(filename, path), prevFile);
  }
  
  /**
   * For example ("pos", null) gives "pos.xml" and ("pos", "cfg") gives "cfg" + separator +
   * "pos.xml".
   */
  protected String getFileName(String filename, String path) {
    StringBuffer fn = new StringBuffer(64);
    if (path != null) {
      fn.append(path).append(File.separator);
    }
    fn.append(filename).append(WCXML.EXT_XML);
    return fn.toString();
  }

} // WCXMLDocument
