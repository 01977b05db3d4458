/*
 * Stand-in host for the in-house service framework (com.framework), which no registry serves:
 * creates the database from the schema, starts the SMS gateway and SMTP stand-ins, and serves the
 * services at /YinPiao/ServiceServlet and the upload dir at /YinPiao/upload/ in embedded Jetty.
 */
package com.framework.server;

import com.framework.context.ApplicationContext;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Properties;

import javax.servlet.MultipartConfigElement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.h2.tools.RunScript;

public class Launcher {
  public static void main(String[] args) throws Exception {
    start();
  }

  public static Server start() throws Exception {
    ApplicationContext ctx = ApplicationContext.CTX;
    try (Connection connection = ctx.getConnection();
        Reader schema = new InputStreamReader(Launcher.class.getResourceAsStream("/schema.sql"),
            StandardCharsets.UTF_8)) {
      RunScript.execute(connection, schema);
    }
    SmsGatewayStub.start(URI.create(ctx.getBaseSMSURL()).getPort());
    Properties mail = new Properties();
    try (InputStream in = Launcher.class.getResourceAsStream("/mail.properties")) {
      mail.load(in);
    }
    SmtpServerStub.start(Integer.parseInt(System.getProperty("mail.smtp.port", mail.getProperty("mail.smtp.port"))));

    Path uploadDir = Files.createDirectories(Paths.get(ctx.getUploadDir())).toAbsolutePath();
    Server server = new Server(new InetSocketAddress("localhost", Integer.parseInt(ctx.getSetting("port"))));
    ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
    handler.setContextPath("/YinPiao");
    handler.addServlet(ServiceServlet.class, "/ServiceServlet").getRegistration()
        .setMultipartConfig(new MultipartConfigElement(""));
    ServletHolder files = handler.addServlet(DefaultServlet.class, "/upload/*");
    files.setInitParameter("resourceBase", uploadDir.toString());
    files.setInitParameter("pathInfoOnly", "true");
    files.setInitParameter("dirAllowed", "false");
    server.setHandler(handler);
    server.start();
    return server;
  }
}
