/*
 * Sends one email per call over SMTP with JavaMail, using settings loaded once when the class
 * initializes. mail.properties is read from the classpath root. Then every key found there is
 * replaced by a system property of the same name, if one is set. A key that is missing from the
 * file cannot be added this way. Each send builds a new Session from those shared settings.
 */
package com.privania.sendmail;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * 发送邮件，SMTP服务器设置取自mail.properties，同名系统属性优先
 */
public class MailManager {

  private static final Properties SETTINGS = new Properties();

  static {
    try (InputStream in = MailManager.class.getResourceAsStream("/mail.properties")) {
      // A missing resource gives a null stream, and Properties.load then throws
      // NullPointerException during class initialization.
      SETTINGS.load(in);
    } catch (IOException ex) {
      throw new IllegalStateException("mail.properties不可读", ex);
    }
    for (String name : SETTINGS.stringPropertyNames()) {
      SETTINGS.setProperty(name, System.getProperty(name, SETTINGS.getProperty(name)));
    }
  }

  /**
   * 发送邮件
   *
   * @param html 为true时正文按HTML发送，否则按纯文本
   */
  public static void sendMail(String to, String subject, String content, boolean html) {
    try {
      // A new Session on each call means a settings change made after class load has no effect,
      // because SETTINGS is only filled in the static block.
      MimeMessage message = new MimeMessage(Session.getInstance(SETTINGS));
      message.setFrom(new InternetAddress(SETTINGS.getProperty("mail.from")));
      message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
      message.setSubject(subject, "UTF-8");
      if (html) {
        message.setContent(content, "text/html;charset=UTF-8");
      } else {
        message.setText(content, "UTF-8");
      }
      Transport.send(message);
    } catch (MessagingException ex) {
      // Failures reach callers as an unchecked IllegalStateException, so a send either completes
      // or throws.
      throw new IllegalStateException("邮件发送失败", ex);
    }
  }
}
