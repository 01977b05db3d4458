/*
 * Stand-in for the mail server, which can't be had here: an SMTP server on a localhost port, built
 * on subethasmtp, that prints each mail's recipient, subject and decoded text to the log.
 */
package com.framework.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.RejectException;
import org.subethamail.smtp.server.SMTPServer;

public class SmtpServerStub {
  private static final Logger logger = LoggerFactory.getLogger(SmtpServerStub.class);
  private static final Map<String, String> LAST_TEXTS = new ConcurrentHashMap<>();

  public static SMTPServer start(int port) {
    SMTPServer server = SMTPServer.port(port).bindAddress(InetAddress.getLoopbackAddress())
        .messageHandler(SmtpServerStub::messageArrived).build();
    server.start();
    return server;
  }

  /** The text of the last mail to the address, null when none came. */
  public static String lastText(String to) {
    return LAST_TEXTS.get(to);
  }

  private static void messageArrived(MessageContext context, String from, String to, byte[] data)
      throws RejectException {
    try {
      MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(data));
      String text = String.valueOf(message.getContent()).trim();
      logger.info("mail to {}, subject {}: {}", to, message.getSubject(), text);
      LAST_TEXTS.put(to, text);
    } catch (MessagingException | IOException e) {
      throw new RejectException("mail not readable: " + e.getMessage());
    }
  }
}
