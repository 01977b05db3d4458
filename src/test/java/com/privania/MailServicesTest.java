/*
 * End-to-end test of email verification. verifyEmailSenderService mails a link. The test reads the
 * last text SmtpServerStub received for that address, opens it with a plain GET, and checks the
 * JSON code and the user's email fields.
 */
package com.privania;

import static com.privania.ServiceClient.call;
import static com.privania.ServiceClient.code;
import static com.privania.ServiceClient.data;
import static com.privania.ServiceClient.field;
import static com.privania.ServiceClient.newThirdPartyUser;
import static com.privania.ServiceClient.unique;
import static com.privania.ServiceClient.userInfo;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.framework.server.SmtpServerStub;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** Email verification: the mail with its link, taken from what the SMTP stand-in received. */
class MailServicesTest {

  @Test
  void theMailedLinkValidatesTheEmail() {
    String session = newThirdPartyUser();
    String userId = field(userInfo(session), "userId");
    String email = "mail" + unique() + "@example.com";
    assertEquals(0, code(call("verifyEmailSenderService", data("session", session, "email", email))));
    // Calling verificationOfEmailService with only userId and email, before the mailed link is
    // used, gives 1025.
    assertEquals(1025, code(call("verificationOfEmailService", data("userId", userId, "email", email))));
    String link = SmtpServerStub.lastText(email);
    // Opening the mailed link sets the email and marks it validated for the user of the session.
    assertEquals(0, open(link));
    JsonObject info = userInfo(session);
    assertEquals(email, field(info, "email"));
    assertEquals("1", field(info, "isEmailValidation"));
    // The same link opened a second time gives 1014.
    assertEquals(1014, open(link));
    assertEquals(1003, code(call("verificationOfEmailService", data("userId", userId, "email", "bad"))));

    // An email already validated by one user gives 1014 when another user asks for it.
    assertEquals(1014, code(call("verifyEmailSenderService", data("session", newThirdPartyUser(), "email", email))));
    assertEquals(1003, code(call("verifyEmailSenderService", data("session", session, "email", "bad@"))));
  }

  private static int open(String link) {
    // Decodes the GET body as UTF-8 and returns its code field. The link answers with JSON, like
    // the service calls do.
    String body = new String(ServiceClient.get(link).body(), java.nio.charset.StandardCharsets.UTF_8);
    return JsonParser.parseString(body).getAsJsonObject().get("code").getAsInt();
  }
}
