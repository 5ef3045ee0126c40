package exs.serv;

import exc.com.GUtil;
import exc.com.WCBufferException;
import exc.com.WCBufferedStream;
import exc.com.WCObjectStream;
import exc.com.WCUtil;

import exs.dir.WCDirEntry;
import exs.dir.WCDirectory;
import exs.dir.WCDirectoryFactory;
import exs.io.WCFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Encapsulates an outgoing note. A note contains a to address, an optional
 * attachment and either a subject and body or a mail template and 
 * transaction data, at the option of the caller. When the note is finally
 * sent, then if a template was specified, the subject and body will
 * be fully constructed and availble via getSubject and getBody.  
 */
public class WCMail implements WCObjectStream {
    private int companyId_;
    private String to_;
    private String subject_;
    private String body_;
    private String[] parms_;
    private String templateName_;
    private WCMailAttachment attach_;
    private boolean html_;
    /**
     * cc_ and bcc_ are never null: setCarbonCopy and setBlindCarbonCopy ignore null, and toStream
     * and resolve use them directly.
     */
    private String cc_ = "";
    private String bcc_ = "";

    /**
     * Filled by resolve; not part of the streamed form.
     */
    private transient String[] recipients_;
    private transient boolean fResolved_ = false;
   
    /**
     * Used before fromStream or fromDisk fills the fields.
     */
    public WCMail() {
        to_ = "";
        subject_ = "";
    }

    /**
     * Creates a new outgoing note based on the specified note template.
     * The <code>to</code> parameter must be non-null. The subject and body
     * will be filled in when the note is resolved.  
     */
    public WCMail(int compId, String to, WCMailTemplate template, String[] parms,
                  WCMailAttachment attach) throws WCMailException {
        if (to == null) {
            throw new WCMailException("to", 100);
        }

        companyId_ = compId;
        to_ = to;
        // template must be non-null. Only its name is kept; resolve looks the template up again by
        // that name.
        templateName_ = template.getName();
        parms_ = parms;
        attach_ = attach;
    }

    /**
     * Create a note with the specified subject and body.
     */
    public WCMail(String to, String subject, String body, WCMailAttachment attach)
            throws WCMailException {
        if (to == null) {
            throw new WCMailException("to", 100);
        }

        to_ = to;
        subject_ = subject;
        body_ = body;
        attach_ = attach;
    }

    public WCMail(int compId, String to, String subject, String body,
        WCMailAttachment attach) throws WCMailException {
        this(to, subject, body, attach);

        companyId_ = compId;
    }

    public void addAttachment(WCMailAttachment attach) {
        attach_ = attach;
    }

    /**
     * Return stream encapsulation. This method is used
     * internally for interserver communications.
     */
    public WCBufferedStream toStream() {
        // Field order here must match fromStream exactly. Null strings are written as "", and
        // fromStream turns "" back into null, so the two are not told apart after a round trip.
        WCBufferedStream stream = new WCBufferedStream(1024);
        stream.bufferInt(companyId_);
        stream.bufferString(to_);

        if (templateName_ != null) {
            stream.bufferString(templateName_);
        } else {
            stream.bufferString("");
        }

        if (subject_ != null) {
            stream.bufferString(subject_);
        } else {
            stream.bufferString("");
        }

        if (body_ != null) {
            stream.bufferString(body_);
        } else {
            stream.bufferString("");
        }

        if (parms_ == null) {
            stream.bufferInt(0);
        } else {
            stream.bufferInt(parms_.length);
            for (int i = 0; i < parms_.length; i++) {
                stream.bufferString(parms_[i]);
            }
        }

        if (attach_ != null) {
            stream.bufferBoolean(true);
            // fromStream reads the attachment fields straight from this same stream, so this part
            // must match WCMailAttachment.fromStream.
            stream.buffer(attach_.toStream().toBytes());
        } else {
            stream.bufferBoolean(false);
        }

        stream.bufferString(cc_);
        stream.bufferString(bcc_);

        return stream;
    }

    /**
     * Populate this object from the specified stream. This
     * method is used internally for interserver 
     * communications.
     */
    public void fromStream(WCBufferedStream stream) throws WCBufferException {
        int count;
        boolean fHasAttachment;

        companyId_ = stream.unbufferInt();
        to_ = stream.unbufferString();
        templateName_ = stream.unbufferString();
        if (templateName_.length() == 0) {
            templateName_ = null;
        }

        subject_ = stream.unbufferString();
        if (subject_.length() == 0) {
            subject_ = null;
        }

        body_ = stream.unbufferString();
        if (body_.length() == 0) {
            body_ = null;
        }

        count = stream.unbufferInt();
        // A zero count gives null, so an empty parameter array comes back as null.
        if (count == 0) {
            parms_ = null;
        } else {
            parms_ = new String[count];
            for (int i = 0; i < parms_.length; i++) {
                parms_[i] = stream.unbufferString();
            }
        }

        fHasAttachment = stream.unbufferBoolean();
        // When the flag is false, attach_ keeps whatever value it already had.
        if (fHasAttachment) {
            attach_ = new WCMailAttachment();
            attach_.fromStream(stream);
        }

        // cc and bcc are last and optional, so a stream that ends after the attachment still
        // parses, with both set to "".
        if (stream.more()) {
          cc_ = stream.unbufferString();
        } else {
          cc_ = "";
        }
        if (stream.more()) {
          bcc_ = stream.unbufferString();
        } else {
          bcc_ = "";
        }
    } // fromStream

    /**
     * The first call to any of these getters does the directory lookups and template formatting,
     * and may throw.
     */
    public final String getBody() throws WCMailException {
        resolve();
        return body_;
    }

    public final String[] getRecipients() throws WCMailException {
        resolve();
        return recipients_;
    }

    public final String getTo() throws WCMailException {
        resolve();
        return to_;
    }

    public final String getCC() throws WCMailException {
        resolve();
        return cc_;
    }

    public final String getBCC() throws WCMailException {
        resolve();
        return bcc_;
    }

    public final String getSubject() throws WCMailException {
        resolve();
        return subject_;
    }

    public final boolean isHTML() throws WCMailException {
        resolve();
        return html_;
    }

    /**
     * Does not resolve, unlike the getters above.
     */
    public final WCMailAttachment getAttachment() {
      return attach_;
    }

    public final boolean hasAttachment() {
      return attach_ != null;
    }

    public final boolean hasMultipleRecipients() {
      // Reads to_ as it is now, resolved or not. A comma at index 0 does not count.
      return to_.indexOf(',') > 0;
    }

    public void send() throws WCMailException {
      resolve();
      WCMailService.send(this);
    }

    /**
     * Reads this note from the specified file in the mail queue. 
     */
    protected void fromDisk(String fileName) throws WCMailException {
        FileInputStream f = null;
        BufferedInputStream buf;
        WCBufferedStream stream;
        byte[] data;

        try {
            // Cleared so the note read from disk is resolved again on first use.
            fResolved_ = false;

            f = new FileInputStream(fileName);
            buf = new BufferedInputStream(f);
            data = new byte[buf.available()];
            buf.read(data, 0, data.length);

            stream = new WCBufferedStream();
            stream.setBuffer(data);
            fromStream(stream);
        } catch(IOException e) {
            // Both failures are reported the same way, with the file name in front of the message.
            throw new WCMailException(fileName + " " + e.getMessage(), 
                1451);
        } catch(WCBufferException e) {
            throw new WCMailException(fileName + " " + e.getMessage(), 
                1451);
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch(IOException e) {
                    WCLogger.errorLog(this, "read: msg=" + e.getMessage());
                }
            }   
        }
    } // fromDisk

    /**
     * Writes the specified file to disk in the mail queue. 
     */
    protected void toDisk(String fileName) throws WCMailException {
        BufferedOutputStream output;
        String tempFileName;
        byte[] data;
        FileOutputStream file = null;

        try {
            // Write to temp. file since object can be large
            tempFileName = fileName + ".tmp";
            data = toStream().toBytes();
            file = new FileOutputStream(tempFileName);
            output = new BufferedOutputStream(file);
            output.write(data, 0, data.length);
            output.flush();
            file.close();
            // Nulled after a successful close so the finally block does not close it a second
            // time.
            file = null;

            // Quickly rename to fileName for processing by mailer
            WCFile.renameFile(tempFileName, fileName);
        } catch(java.io.IOException e) {
            throw new WCMailException(e.getMessage());
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch(IOException se) {}
            }
        }
    }

    public void setCarbonCopy(String c) { 
      if (c != null) {
        cc_ = c;
      }
    }
    public void setBlindCarbonCopy(String b) { 
      if (b != null) {
        bcc_ = b;
      }
    }

    protected void setTo(String to) {
      to_ = to;
      recipients_ = new String[] {to};
    }
    protected void setSubject(String s) { 
      subject_ = s; 
    }
    protected void setBody(String s) {
      body_ = s; 
    }

    private boolean isEmailAddress(String addr) {
        // The '@' must come after the first character, so "@x" is not treated as an address.
        return addr.indexOf('@') > 0; 
    }

    /**
     * This method does its work only once; later calls skip it.
     * It resolves recipient names to email addresses and, if a
     * template was specified, formats the subject and body.
     */
    private void resolve() throws WCMailException {
      WCDirectory dir = null;
      String compId = null; 
      String lang = null;
      String[] toList;
      String[] ccList;
      String[] bccList;
      StringBuffer toResolvedBuffer = new StringBuffer(64);
      StringBuffer ccResolvedBuffer = new StringBuffer(64);
      StringBuffer bccResolvedBuffer = new StringBuffer(64);
      int companyId = WCCompany.SYSTEM_COMPANY_ID;

      // Resolve once, and always register at the correct company
      if (!fResolved_ ) {
        // Holds to, then cc, then bcc tokens, in that order. The entries are rewritten below with
        // resolved addresses.
        recipients_ = createRecipientList();
        String[] originals = recipients_.clone();
        toList = GUtil.getTokens(to_, ',');
        ccList = GUtil.getTokens(cc_, ',');
        bccList = GUtil.getTokens(bcc_, ',');

        try {
          // Ensure correct company linked to thread
          WCCompanyFactory.instance().register(companyId_, Thread.currentThread());
          
          dir = WCDirectoryFactory.create();
          dir.connect();
          int n = 0;
          for (int i = 0; i < recipients_.length; i++) {
            boolean fSeen = false;
            for (int j = 0; j < i; j++) {
              fSeen = fSeen || recipients_[i].equals(originals[j]);
            }
            String originalAddr = recipients_[i]; 
            if (!isEmailAddress(recipients_[i])) {
              // Try to resolve name to email address
              WCDirEntry e = dir.read(recipients_[i]);
              // A name is replaced by the "email" value of its directory entry.
              recipients_[i] = e.getValue("email");

              // Language and company come from the first recipient that supplies them. If none
              // does, companyId stays the system company.
              if (lang == null) {
                // Save language for later formatting
                lang = e.getValue("lang"); 
                compId = e.getValue("compid"); 
                companyId = WCUtil.str2int(compId);
              }
            } else {
              // Already an email address. If no language is known yet,
              // get the language on file
              if (lang == null) {
                // More than one entry can be returned if the email 
                // address is attached to more than one account.
                // Take the first language found.
                WCDirEntry[] results = dir.search("email", recipients_[i], 1);
                if (results.length >= 1) {
                  // Found at least one entry with matching email address
                  lang = results[0].getValue("lang");                 
                  compId = results[0].getValue("compid"); 
                  companyId = WCUtil.str2int(compId);
                }
              }
            }

            // Matched on the token as written, not the resolved address, so each list gets the
            // resolved form of its own entries.
            if (!fSeen && isInList(toList, originalAddr)) {
              if (toResolvedBuffer.length() > 0) {
                toResolvedBuffer.append(",");
              }
              toResolvedBuffer.append(recipients_[i]);
            } 

            if (!fSeen && isInList(ccList, originalAddr)) {
              if (ccResolvedBuffer.length() > 0) {
                ccResolvedBuffer.append(",");
              }
              ccResolvedBuffer.append(recipients_[i]);
            } 

            if (!fSeen && isInList(bccList, originalAddr)) {
              if (bccResolvedBuffer.length() > 0) {
                bccResolvedBuffer.append(",");
              }
              bccResolvedBuffer.append(recipients_[i]);
            } 

            // Each address is sent to once.
            if (!fSeen) {
              recipients_[n++] = recipients_[i];
            }
          } // for
          String[] unique = new String[n];
          System.arraycopy(recipients_, 0, unique, 0, n);
          recipients_ = unique;

          // Save list of email addresses for use other methods
          to_ = toResolvedBuffer.toString();
          cc_ = ccResolvedBuffer.toString();
          bcc_ = bccResolvedBuffer.toString();

          if (templateName_ != null) {
            // Format the note using the specified template
            WCMailTemplate template;

            // Get template and format note
            template = WCMailService.getTemplate(templateName_);
            if (template == null) {
              throw new WCMailException("Unable to find note template=" 
                + templateName_);
            } else {
              // Default language when none is on file. Use EN_US.
              if (lang == null || lang.length() == 0) {
                // Used when no recipient supplied a language, or the language found was empty.
                lang = "EN_US";
              }
              
              template.formatSubjectBody(companyId, lang, parms_, this);
            }
          }

          // Case-insensitive, so a body containing "<HTML>" is also treated as HTML.
          html_ = body_ != null && body_.toLowerCase().indexOf("<html>") >= 0;
        } catch(WCServerException e) {
          // Logged and rethrown; the finally block still marks the note as resolved.
          WCLogger.errorLog(this, "resolve: " + e.getMessage());
          throw new WCMailException(e);
        } finally {
          // Signal to method that the object is resolved. Anything
          // after this point will skip this processing.
          fResolved_ = true;
          // The thread's company registration is removed whether or not resolution succeeded.
          WCCompanyFactory.instance().unregister(Thread.currentThread());
          
          if (dir != null) {
            dir.disconnect();
          }
        }
      } // if
    } // resolve

    /**
     * A list is skipped when its first token is empty, so an empty cc or bcc adds nothing. For
     * example, to "a,b" with empty cc and bcc gives ["a","b"].
     */
    private String[] createRecipientList() {
      String[] toList = GUtil.getTokens(to_, ',');
      String[] ccList = GUtil.getTokens(cc_, ',');
      String[] bccList = GUtil.getTokens(bcc_, ',');
      String toCCBCC[] = new String[0];
      
      if (toList.length > 0 && toList[0].length() > 0) {
        toCCBCC = toList;
      }
      if (ccList.length > 0 && ccList[0].length() > 0) {
        String[] tmp = new String[toCCBCC.length + ccList.length];
        System.arraycopy(toCCBCC, 0, tmp, 0, toCCBCC.length);
        System.arraycopy(ccList, 0, tmp, toCCBCC.length, ccList.length);
        toCCBCC = tmp;
      }
      if (bccList.length > 0 && bccList[0].length() > 0) {
        String[] tmp = new String[toCCBCC.length + bccList.length];
        System.arraycopy(toCCBCC, 0, tmp, 0, toCCBCC.length);
        System.arraycopy(bccList, 0, tmp, toCCBCC.length, bccList.length);
        toCCBCC = tmp;
      }
      return toCCBCC;
    }

    private boolean isInList(String[] list, String addr) {
      boolean fFound = false;

      for (int i = 0; i < list.length; i++) {
        // Exact, case-sensitive comparison.
        if (addr.equals(list[i])) {
          fFound = true;
          break;
        }
      }
      return fFound;
    }
}
