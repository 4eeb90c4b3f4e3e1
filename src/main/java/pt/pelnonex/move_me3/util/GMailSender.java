/*
 * Sends HTML mail through a JavaMail Session that this Authenticator builds once and serves with
 * its own user and password. The settings start from the system properties. Only when no SMTP host
 * is set are the host, port 465 and SSL filled in, and protocol and authentication default to SMTP
 * and on.
 */
package pt.pelnonex.move_me3.util;

import java.util.Properties;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Sends mail by SMTP as the given account. The server is the one JavaMail's mail.smtp.* settings
 * name, Gmail's when none is set.
 */
public class GMailSender extends Authenticator {

    private final String user;
    private final String password;
    private final Session session;

    public GMailSender(String user, String password) {
        this.user = user;
        this.password = password;

        Properties props = new Properties();
        props.putAll(System.getProperties());
        if (!props.containsKey("mail.smtp.host")) {
            props.put("mail.smtp.host", "smtp.gmail.com");
            props.put("mail.smtp.port", "465");
            props.put("mail.smtp.ssl.enable", "true");
        }
        props.putIfAbsent("mail.transport.protocol", "smtp");
        props.putIfAbsent("mail.smtp.auth", "true");

        // Passing this as the Authenticator makes the session call getPasswordAuthentication when
        // the transport logs in.
        session = Session.getInstance(props, this);
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, password);
    }

    public void sendMail(String subject, String body, String sender, String recipients) throws Exception {
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(sender));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
        message.setSubject(subject, "UTF-8");
        message.setContent(body, "text/html; charset=UTF-8");
        // Transport.send connects, sends and closes in one blocking call; a malformed address or a
        // failed send throws out of sendMail.
        Transport.send(message);
    }
}
