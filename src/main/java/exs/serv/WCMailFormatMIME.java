package exs.serv;

/**
 * Mail format of notes sent as MIME messages (MAI ATTRS[0]). WCMailSender writes each
 * attachment as a Base64 part of a multipart message, so every attachment can be sent.
 */
public class WCMailFormatMIME implements WCMailFormat {

    public boolean sendAttachment(WCMailAttachment attach) {
        return true;
    }
}
