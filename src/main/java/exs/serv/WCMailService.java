package exs.serv;

import exc.com.GRow;
import exc.com.WCCreateObjectException;
import exc.com.WCUtil;

import exs.cfg.R;
import exs.cfg.WCRegistry;
import exs.io.WCFile;
import exs.io.WCFileFilter;
import exs.io.WCIOException;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * WCMailService.
 *
 * Service class that retrieves, parses and sends mail.
 */
public class WCMailService extends WCService {

  /* MailSender reply constants. */
  private final static int UNKNOWN_RECIPIENT = 550;

  /* Debug flag. */
  private final static boolean debug = false;

  /* Service path names of mail files. */
  private final static String MAIL_PATH = "mail";
  private final static String ERROR_PATH = "errors";
  private final static String NOTES_PATH = "notes";

  /* Extension of mail files. */
  private final static String MAIL_EXT = "nte";
  private final static String TEXT_EXT = "txt";

  /**
   * These statics are filled by init() and read by the static send methods, so notes can only be
   * queued once a service instance has been initialized.
   */
  private static WCMailSender mailSender_ = null;
  private static WCMailFormat mailFormatter_ = null;
  private static String mailPath_ = null;
  private static String errorPath_ = null;
  private static Hashtable noteTemplates_ = null;
  private int sendInterval_;
  private int mailBatchSize_;
  private int mailSent_;
  private Hashtable retryList_ = new Hashtable();

  private static MailFileName mailFileName_ = null;

  /** Service registry parameters. */
  private static WCRegistry reg_ = null;

  private static WCCompanyFactory companyFactory_ = null;


  /**
   * Constructor.
   */
  public WCMailService() {
    // Each new instance replaces the shared file name generator and company factory used by the
    // static send methods.
    mailFileName_ = new MailFileName();
    companyFactory_ = WCCompanyFactory.instance();
  }

  /**
   * Initialization.
   *
   * @exception WCServerException Thrown for all exceptions
   */
  public void init() throws WCServerException {
    reg_ = WC.getRegistry();
    GRow parms = reg_.getRow("SERVICES", "MAI", "ATTRS");
    super.init();
    mailPath_ = WC.getServicePath(MAIL_PATH);
    createDir(mailPath_);
    // This relies on mailPath_ ending with a separator, as do moveToErrorDir and nextFileName,
    // which append file names to it directly.
    errorPath_ = new StringBuffer()
      .append(mailPath_)
      .append(ERROR_PATH)
      .append(File.separator)
      .toString();
    createDir(errorPath_);
    // Registry value 7 is the send interval in minutes; only exactly zero is defaulted, and a
    // negative value is kept.
    sendInterval_ = (int) parms.getNumber(R.MAI_INTERVAL);

    /* Default send interval of 5 minutes. */
    if (sendInterval_ == 0) {
      // The default is set before the conversion below, so it becomes 5 * 60000 = 300000 ms
      // between passes.
      sendInterval_ = 5;
    }

    /* Convert send interval from minutes to milliseconds. */
    sendInterval_ *= (60 * 1000);
    // Registry value 2 is the most files sent in one pass; zero or negative falls back to 50.
    mailBatchSize_ = (int) parms.getNumber(R.MAI_BATCH_SIZE);

    /* Default batch size of 50. */
    if (mailBatchSize_ <= 0) {
      mailBatchSize_ = 50;
    }

    /* Set footer text on WCMailTemplate class. */
    WCMailTemplate.setFooterText(parms.getText(R.MAI_FOOTER1), parms.getText(R.MAI_FOOTER2));

    /*
     * Mail params.
     * Mail format class is always first.
     */
    String mailServer = parms.getText(R.MAI_SMTP_SERVER);
    int mailPort = (int) parms.getNumber(R.MAI_SMTP_PORT);
    // Registry value 0 names the formatter class; send() later asks it whether an attachment may
    // go out.
    mailFormatter_ = getMailFormatter(parms.getText(R.MAI_FORMAT_CLASS));
    mailSender_ = new WCMailSender(mailServer, mailPort, parms.getText(R.MAI_FROM_EMAILADDR));
    // Templates are read from the notes service path and replace any set loaded by an earlier
    // init().
    noteTemplates_ = loadNoteTemplates("mail_notes_path");
  }

  /**
   * Execution stopped - not needed for mail service.
   */
  public void recover() {
  }

  /**
   * WCService interface. Never exits! (Unless turned off).
   */
  public void run() {
    // The loop ends only when the service is stopping, and that is checked after the sleep, so a
    // stop can wait up to one full send interval.
    while (true) {

      /* Process messages only if server up. */
      if (!WC.isServerMode(WC.DEMO)) {
        // No pass runs while server mode 2 is set, but the service still sleeps and checks for
        // stop.
        try {
          process();
        } catch (RuntimeException e) {
          e.printStackTrace();
          WCLogger.errorLog(this, e.toString());
        } catch (Exception e) {
          // Every exception from a pass is logged so the loop keeps running.
          WCLogger.errorLog(this, e.toString());
        }
      }
      WCUtil.sleep(sendInterval_);
      if (super.isStopping()) {
        break;
      }
    }
  }

  /**
   * Process public interface.
   */
  public void process() {

    /* Local vars and objects. */
    WCMail mail = null;
    // One buffer serves the sent message log lines of the whole pass.
    final StringBuffer sentMessageBuffer = new StringBuffer(64);

    /* Get list of nte files. */
    File mailDir = new File(mailPath_);
    String[] fileList = mailDir.list(new WCFileFilter(MAIL_EXT));
    // An empty queue skips connecting to the mail server.
    if (fileList.length == 0) {
      return;
    }

    /* Check batch size and sort file list. */
    int count = (fileList.length > mailBatchSize_) ? mailBatchSize_
      : fileList.length;
    // The whole listing is sorted and only the first count files form the batch; the rest wait
    // for later passes.
    WCFile[] mailList = new WCFile[fileList.length];
    for (int i = 0; i < fileList.length; i++) {
      mailList[i] = new WCFile(mailDir, fileList[i]);
    }
    WCUtil.sortList(mailList, true);

    /* Send mail. */
    mailSent_ = 0;
    // mailSent_, reset above, counts both normal sends and forwards to the admin.
    try {
      // One WCMail object is reloaded from each file in turn.
      mail = new WCMail();
      mailSender_.setDebug(debug_);
      mailSender_.connect();
      // The stop flag is checked per file, so stopping leaves the rest of the batch on disk for a
      // later pass.
      for (int i = 0; i < count && !stopping_; i++) {
        String fn = mailList[i].getAbsolutePath();
        try {
          mail.fromDisk(fn);
          mailSender_.send(mail);
          // The file is deleted only after a successful send, and its retry entry is cleared so a
          // later failure under the same name starts fresh.
          WCFile.removeFile(fn);
          retryList_.remove(mailList[i].getName());
          mailSent_++;
          logSentMessage(mail, sentMessageBuffer);
        } catch (WCMailException e) {
          if (mail != null) {
            WCLogger.errorLog(this, new StringBuffer()
              .append("Error sending ").append(fn)
              .append(" to ").append(mail.getTo())
              .append(" Msg=").append(e.getMessage())
              .toString());

            /* Forward message to admin if unknown recipient. */
            if ((e.getMailRC() == UNKNOWN_RECIPIENT)
              || (e.getResultCode() == 1115)) {
              // 550 is the SMTP unknown recipient reply. Such a note goes to the admin address
              // with the original recipient named, and the file is deleted instead of retried.
              try {
                String to = mail.getTo();
                WCLogger.infoLog(this,
                  "Forwarding message to admin for unknown recipient=" + to);
                mail.setTo(getAdminAddress());
                // The connection is reset before resending after the rejected recipient.
                mailSender_.resetConnection();
                mailSender_.send(mail,
                  "Error sending note to: " + to);
                WCFile.removeFile(fn);
                mailSent_++;
              } catch (Exception ex) {
                WCLogger.errorLog(this,
                  "Error forwarding message to admin. Msg="
                  + ex.getMessage());
                // If the admin forward fails too, the normal retry rule applies.
                if (!retry(mailList[i].getName())) {
                  moveToErrorDir(mailList[i].getName());
                }
              }
            }

            /* Retry message. */
            else if (!retry(mailList[i].getName())) {
              // A file fails at most twice. The first failure puts it on the retry list and leaves
              // it queued, and the second moves it to the error directory.
              moveToErrorDir(mailList[i].getName());
            }
          } else {
            WCLogger.errorLog(this, "Error loading mail file " + fn);
          }
        } catch (IOException e) {
          // A read error leaves the file queued without touching the retry list, so it is tried
          // again every pass.
          WCLogger.errorLog(this, "Error reading mail file "
            + mailList[i].getAbsolutePath());
        }
      }
    } catch (WCMailException e) {
      WCLogger.errorLog(this, "Error connecting to server. Msg="
        + e.getMessage());
    } finally {
      // This runs even when connect() failed.
      mailSender_.disconnect();
    }

    /* Log mail sent message. */
    WCLogger.infoLog(this, mailSent_ + " mail message(s) were sent.");
  }

  /**
   * Send message.
   *
   * @param noteFile Note file
   * @param to EMail address of recipient
   * @param parms Parameters
   */
  public static void send(String noteFile, String to, String[] parms) {
    // -1 selects the company of the calling thread in the full overload below.
    send(-1, noteFile, to, null, parms, null);
  }

  /**
   * Send message.
   *
   * @param noteFile Note file
   * @param to EMail address of recipient
   * @param cc Carbon copy addresses
   * @param parms Parameters
   */
  public static void send(String noteFile, String to, String cc,
    String[] parms) {
    send(-1, noteFile, to, cc, parms, null);
  }

  /**
   * Send message.
   *
   * @param noteFile Note file
   * @param to EMail address of recipient
   * @param parms Parameters
   * @param attach Attachment object
   */
  public static void send(String noteFile, String to, String[] parms,
    WCMailAttachment attach) {
    send(-1, noteFile, to, null, parms, attach);
  }

  /**
   * Send message.
   *
   * @param noteFile Note file
   * @param to EMail list of recipient
   * @param cc Carbon copy addresses
   * @param parms Parameters
   * @param attach Attachment object
   */
  public static void send(String noteFile, String to, String cc,
    String[] parms, WCMailAttachment attach) {
    send(-1, noteFile, to, cc, parms, attach);
  }

  /**
   * Send message.
   *
   * @param companyId Company identifier
   * @param noteFile Note file
   * @param to EMail address of recipient
   * @param parms Parameters
   * @param attach Attachment object
   */
  public static void send(int companyId, String noteFile, String to,
    String[] parms, WCMailAttachment attach) {
    send(companyId, noteFile, to, null, parms, attach);
  }

  /**
   * Send message.
   *
   * @param companyId Company identifier
   * @param noteFile Note file
   * @param to EMail list of recipient(s)
   * @param cc Carbon copy addresses
   * @param parms Parameters
   * @param attach Attachment object
   */
  public static void send(int companyId, String noteFile, String to,
    String cc, String[] parms, WCMailAttachment attach) {
    try {

      /* Send message for the note file. */
      if (noteTemplates_ == null) {
        // Before init() there are no templates and nothing is queued; the failure is only logged.
        throw new WCMailException("noteTemplates_", 52);
      }
      // Template names are stored in upper case, so the case of noteFile does not matter.
      WCMailTemplate template = (WCMailTemplate) noteTemplates_.get(noteFile
        .toUpperCase());
      if (template != null) {
        // When the formatter will not send the attachment, only the attachment is dropped and the
        // note still goes.
        if ((mailFormatter_ != null) && (attach != null)
          && !mailFormatter_.sendAttachment(attach)) {
          attach = null;
        }
        // A negative companyId means the company bound to the current thread.
        WCMail mail = new WCMail((companyId < 0 ? companyFactory_.get(
          Thread.currentThread()).getId() : companyId), to, template, parms,
          attach);
        if (cc != null) {
          mail.setCarbonCopy(cc);
        }
        // This only writes the note to the queue directory. process() sends it on a later pass, so
        // delivery errors never reach the caller.
        mail.toDisk(mailFileName_.nextFileName());
      }

      /* If template not defined, log message. */
      else {
        // A missing template is only debug-logged, and the caller gets no indication.
        WCLogger.debugLog(new StringBuffer()
          .append("WCMailService: Note to ").append(to)
          .append(" not sent because note template ").append("(").append(
            noteFile).append(") not found.").toString());
      }
    } catch (WCServerException e) {
      WCLogger.errorLog(new StringBuffer()
        .append("WCMailService: Error sending note (")
        .append(noteFile)
        .append(") to ")
        .append(to).append(". Msg=").append(e.getMessage())
        .toString());
    }
  }

  /**
   * Send message.
   *
   * @param mail Mail object
   */
  public static void send(WCMail mail) {
    try {
      // This also only queues the note; sending happens in process().
      mail.toDisk(mailFileName_.nextFileName());
    } catch (WCMailException e) {
      WCLogger.errorLog("WCMailService: Error sending note. Msg=" +
        e.getMessage());
    }
  }

  /**
   * Send admin email.
   *
   * @param subject Note subject
   * @param msg Note message
   */
  public static void sendAdmin(String subject, String msg) {
    sendAdmin(subject, msg, null);
  }

  /**
   * Send admin email. Uses a separate thread to send the message which could
   * end up being discarded if it cannot be delivered!
   *
   * @param subject Note subject
   * @param msg Note message
   * @param attach Attachment object
   */
  public static void sendAdmin(String subject, String msg,
    WCMailAttachment attach) {
    try {
      // Null subject and message get fixed defaults, so the admin note always has text.
      subject = ((subject != null) ? subject : "Server Error");
      msg = ((msg != null) ? msg : "Unknown error.");
      final WCMail mail = new WCMail(WCMailService.getAdminAddress(), subject,
        msg, attach);
      // The registry row is read on every call, and a separate WCMailSender leaves the queue
      // connection untouched.
      final GRow parms = WC.getRegistry().getRow("SERVICES", "MAI", "ATTRS");
      WCMailSender mailer = new WCMailSender(parms.getText(R.MAI_SMTP_SERVER),
        (int) parms.getNumber(R.MAI_SMTP_PORT),
        parms.getText(R.MAI_FROM_EMAILADDR), mail);
      // The note is never written to the queue, so a failed delivery gets no retry. As a daemon
      // thread it is dropped if the JVM exits first.
      Thread runner = new Thread(mailer, "Admin Mail");
      runner.setDaemon(true);
      runner.start();
    } catch (Exception e) {
      WCLogger.errorLog(new StringBuffer()
        .append("Error sending admin message=").append(msg)
        .append(" Exception=").append(e.getMessage())
        .toString());
    }
  }

  /**
   * Move file to error directory.
   *
   * @param fileName File name of object to move
   */
  private void moveToErrorDir(String fileName) {
    try {
      // The copy comes before the remove, so if the copy fails the original stays queued and is
      // picked up again.
      WCFile.copyFile(mailPath_ + fileName, errorPath_ + fileName, true);
      WCFile.removeFile(mailPath_ + fileName);
      WCLogger.infoLog(this, fileName + " was moved to the mail errors "
        + "directory.");
    } catch (IOException e) {
      WCLogger.infoLog(this, new StringBuffer()
        .append("Error moving file ").append(fileName)
        .append(" to ").append(errorPath_)
        .toString());
    }
  }

  /**
   * Create directory.
   *
   * @param path Path of the directory
   * @throws WCServerException Directory not created
   */
  private void createDir(String path) throws WCServerException {
    path = path += File.separator;
    try {
      WCFile.makeDir(path);
    } catch (WCIOException e) {
      throw new WCServerException(new StringBuffer(toString())
        .append(" ").append(e.getMessage())
        .append(" error creating ").append(path)
        .toString());
    }
  }

  /**
   * Load note templates from path.
   *
   * @param notePath Path that contains the mail templates
   * @throws WCServerException Error occurred while loading templates
   */
  private Hashtable loadNoteTemplates(String notePath)
    throws WCServerException {
    Hashtable table = new Hashtable();
    String path = WC.getServicePath(NOTES_PATH);
    File noteDir = new File(path);
    // A missing notes directory yields null from list() and an empty table.
    String[] fileList = noteDir.list(new WCFileFilter(TEXT_EXT));
    for (int i = 0; fileList != null && i < fileList.length; i++) {
      String fn = path + fileList[i];
      // Files with the same name in different languages merge into one template. A file name
      // without two underscores makes parseName throw and ends the load.
      WCMailTemplate template = (WCMailTemplate) table.get(WCMailTemplate
        .parseName(fileList[i].toUpperCase()));
      if (template == null) {
        template = new WCMailTemplate(fileList[i]);
        table.put(template.getName(), template);
      }
      template.loadTemplate(fn);
    }
    return table;
  }

  /**
   * Retry sending a message that had an SMTP problem.
   */
  private boolean retry(String fileName) {

    boolean fRetry = false;
    int retryCount = 0;
    Integer intWrapper = (Integer) retryList_.get(fileName);
    // The first failure records the name and allows one more attempt; the second removes it and
    // reports no retry.
    if (intWrapper == null) {
      fRetry = true;
      retryList_.put(fileName, new Integer(retryCount));
      WCLogger.infoLog(this, "Adding file=" + fileName
        + " to the retry list.");
    } else {
      fRetry = false;
      retryList_.remove(fileName);
    }
    return fRetry;
  }

  /**
   * Log a note sent message. Do not use string concatenation because the
   * string buffer is used.
   */
  private final void logSentMessage(final WCMail mail,
    final StringBuffer sentMessage) {
    try {
      // The buffer is cleared first because it is shared across the pass. getCC() must not return
      // null.
      sentMessage.setLength(0);
      sentMessage.append("Note ");
      sentMessage.append(mail.getSubject());
      sentMessage.append(" sent to ");
      sentMessage.append(mail.getTo());
      if (mail.getCC().length() > 0) {
        sentMessage.append(" and copied to ");
        sentMessage.append(mail.getCC());
      }
      WCLogger.infoLog(this, sentMessage.toString());
    } catch (WCMailException e) {
      WCLogger.errorLog(this, "Error logging note sent message. Error="
        + e.getMessage());
    }
  }

  /**
   * Get mail template.
   */
  protected static WCMailTemplate getTemplate(String name) {
    // Precondition: init() has run, otherwise noteTemplates_ is null.
    return (WCMailTemplate) noteTemplates_.get(name
      .toUpperCase());
  }

  /**
   * Returns true if the mail template name exists.
   */
  public static boolean mailTemplateExists(String name) {
    return getTemplate(name) != null;
  }

  /**
   * Get administrator's address.
   */
  private static String getAdminAddress() {
    GRow svrParms = WC.getRegistry().getRow("SERVER");
    return svrParms.getText(R.SVR_ADMIN_EMAIL);
  }

  /**
   * Get mail formatter from class name. It is used to format the message.
   */
  private WCMailFormat getMailFormatter(String name)
    throws WCServerException {
    WCMailFormat formatter = null;
    try {
      // The Class object for WCMailFormat is looked up once and cached in mailFormatClass_.
      formatter = (WCMailFormat) WCUtil.newObject(name,
        (mailFormatClass_ == null) ? (mailFormatClass_ = classForName(
          "exs.serv.WCMailFormat")) : mailFormatClass_);
    } catch (WCCreateObjectException e) {
      throw new WCServerException(
        "getMailFormatter: error creating mail format object. Msg="
        + e.getMessage());
    }
    return formatter;
  }

  /**
   * Mail file name generator. The file name is formatted as:
   *
   *   MAIL_PATH+TIME-SEQ.nte
   *
   *   TIME     = Current time in milliseconds.
   *   SEQ      = Sequence number of messages generated in the same millisecond.
   *   nte      = Extension of mail files.
   */
  protected class MailFileName {
    /**
     * Starting at the current time means a name made in the same millisecond as construction
     * already gets sequence 2.
     */
    private long dateTime_ = 0L;
    private int seq_ = 1;

    /**
     * Constructor.
     */
    protected MailFileName() {
      dateTime_ = System.currentTimeMillis();
    }

    /**
     * Return next file name.
     */
    protected String nextFileName() {
      StringBuffer buffer = new StringBuffer(64);
      buffer.append(mailPath_);
      // The lock keeps concurrent senders from getting the same time and sequence pair. For
      // example, two calls in millisecond 1000 give 1000-1.nte and 1000-2.nte, and the next
      // millisecond restarts at 1. Names are unique only within one generator.
      synchronized (this) {
        long temp = System.currentTimeMillis();
        if (temp == dateTime_) {
          seq_++;
        } else {
          dateTime_ = temp;
          seq_ = 1;
        }
        buffer.append(dateTime_);
        buffer.append('-');
        buffer.append(seq_);
      }
      buffer.append(".");
      buffer.append(MAIL_EXT);
      return buffer.toString();
    }
  }

  static Class mailFormatClass_;

  /**
   * This Returns the class for the String "className"
   */
  static Class classForName(String className) {
    try {
    return Class.forName(className);
    }
    catch ( ClassNotFoundException e )
    {
  // The checked lookup failure becomes an error, so callers need no catch.
  throw new NoClassDefFoundError( e.getMessage() );
    }
  }

}
