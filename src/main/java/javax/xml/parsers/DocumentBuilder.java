package javax.xml.parsers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Defines the API to obtain DOM Document instances from an
 * XML document. Using this class, an application programmer can
 * obtain a {@link org.w3c.dom.Document} from XML.
 *
 * <ul>
 * <li>{@link #parse(File f)}</li>
 * <li>{@link #parse(InputSource is)}</li>
 * <li>{@link #parse(InputStream is)}</li>
 * <li>{@link #parse(String uri)}</li>
 * </ul>
 *
 * The parse methods of this class are all defined to throw
 * {@link java.lang.IllegalArgumentException}. This
 * exception is to be thrown if any of the parse method arguments
 * is null.
 */

public abstract class DocumentBuilder {

    /**
     * <p>Default protected constructor to "hide" this class.</p>
     *
     */
    protected DocumentBuilder() {
    }


    /**
     * Indicates whether or not this parser is configured to
     * understand namespaces.
     *
     * @return true if this parser is configured to understand
     *         namespaces; false otherwise.
     */
    public abstract boolean isNamespaceAware();


    /**
     * Indicates whether or not this parser is configured to
     * validate XML documents.
     *
     * @return true if this parser is configured to validate
     *         XML documents; false otherwise.
     */
    public abstract boolean isValidating();


    /**
     * Set the {@link org.xml.sax.EntityResolver} to be used
     * to resolve entities during parsing.
     *
     * @param er  The entity resolver to be used to resolve entities
     *            present in the XML document to be parsed.
     */
    public abstract void setEntityResolver(EntityResolver er);


    /**
     * Specify the {@link org.xml.sax.ErrorHandler} to be used
     * by the parser.
     *
     * @param eh The error handler to be used by the parser.
     */
    public abstract void setErrorHandler(ErrorHandler eh);


    /**
     * Parse the content of the given {@link org.xml.sax.InputSource}
     * as an XML document and return a new DOM {@link org.w3c.dom.Document}
     * object.
     *
     * @param is InputSource containing the content to be parsed.
     *
     * @return A new DOM Document object.
     *
     * @throws IOException                  If any IO errors occur.
     * @throws org.xml.sax.SAXException     If any parse errors occur.
     * @throws IllegalArgumentException When <code>is</code> is <code>null</code>.
     *
     * @see org.xml.sax.ErrorHandler
     * @see org.xml.sax.SAXException
     * @see org.xml.sax.SAXParseException
     */
    public abstract Document parse(InputSource is)
        throws SAXException, IOException, IllegalArgumentException;


    /**
     * Parse the content of the given {@link java.io.File}
     * as an XML document and return a new DOM {@link org.w3c.dom.Document}
     * object.  An {@link java.lang.IllegalArgumentException IllegalArgumentException}
     * is thrown if the <code>File</code> is <code>null</code>.
     *
     * @param f The file containing the XML to parse.
     *
     * @return A new DOM Document object.
     *
     * @throws IOException                  If any IO errors occur.
     * @throws org.xml.sax.SAXException     If any parse errors occur.
     * @throws IllegalArgumentException When <code>f</code> is <code>null</code>.
     *
     * @see org.xml.sax.ErrorHandler
     * @see org.xml.sax.SAXException
     * @see org.xml.sax.SAXParseException
     */
    public Document parse(File f)
        throws SAXException, IOException, IllegalArgumentException {
        // The null check happens here, before delegating, so the abstract InputSource overload
        // never receives a wrapper around null. Callers get the documented
        // IllegalArgumentException rather than whatever error the implementation would raise
        // later.
        if (f == null){
            throw new IllegalArgumentException();
        }
        // The file's URI becomes the system identifier, so the parser opens the file itself.
        // Relative references in the document, such as external entities, then resolve against the
        // file's own location rather than the working directory.
        return parse(new InputSource(f.toURI().toASCIIString()));
    }


    /**
     * Parse the content of the given {@link java.io.InputStream}
     * as an XML document and return a new DOM {@link org.w3c.dom.Document}
     * object. An <code>IllegalArgumentException</code> is thrown if the
     * {@link java.io.InputStream} is null.
     *
     * @param is InputStream containing the content to be parsed.
     *
     * @return A new DOM Document object.
     *
     * @throws IOException If any IO errors occur.
     * @throws org.xml.sax.SAXException If any parse errors occur.
     * @throws IllegalArgumentException If {@code is} is {@code null}.
     *
     * @see org.xml.sax.ErrorHandler
     * @see org.xml.sax.SAXException
     * @see org.xml.sax.SAXParseException
     */
    public Document parse(InputStream is)
        throws SAXException, IOException, IllegalArgumentException {
        // Same guard as the File overload, so a null stream fails before any InputSource is built.
        if (is == null) {
          throw new IllegalArgumentException();
        }
        // The stream is wrapped without a system identifier, so relative URIs in the document have
        // no base to resolve against. Callers who need one should build an InputSource, set its
        // system identifier, and call the InputSource overload instead.
        return parse(new InputSource(is));
    }

    /**
     * <p>Parse the content of the given URI as an XML document
     * and return a new DOM {@link org.w3c.dom.Document} object.
     * An {@link java.lang.IllegalArgumentException IllegalArgumentException}
     * is thrown if the URI is <code>null</code>.
     * </p>
     *
     * @param uri The location of the content to be parsed.
     *
     * @return A new DOM Document object.
     *
     * @throws IOException If any IO errors occur.
     * @throws org.xml.sax.SAXException If any parse errors occur.
     * @throws IllegalArgumentException When <code>uri</code> is <code>null</code>.
     *
     * @see org.xml.sax.ErrorHandler
     * @see org.xml.sax.SAXException
     * @see org.xml.sax.SAXParseException
     */
    public Document parse(String uri)
        throws SAXException, IOException, IllegalArgumentException {
        // Only null is rejected here. An empty string is passed on and left to the implementation.
        if (uri == null) {
          throw new IllegalArgumentException();
        }
        // The string is taken as a system identifier naming where the document lives, never as XML
        // content. To parse XML held in a string, wrap it in a reader inside an InputSource.
        return parse(new InputSource(uri));
    }

    /**
     * Obtain a new instance of a DOM
     * {@link org.w3c.dom.Document} object to build a DOM tree with.
     *
     * @return A new instance of a DOM Document object.
     */
    public abstract Document newDocument();

}
