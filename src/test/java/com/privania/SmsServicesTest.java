/*
 * End-to-end tests of the services that need an SMS code. Codes come from ServiceClient.smsCode or
 * codeSentTo, which read the last message SmsGatewayStub received for a mobile. A wrong code is
 * made by picking 000000 or 111111, whichever differs from the real one. register fills mobile,
 * verifycode and the password secret1 on top of any extra pairs.
 */
package com.privania;

import static com.privania.ServiceClient.accountList;
import static com.privania.ServiceClient.call;
import static com.privania.ServiceClient.code;
import static com.privania.ServiceClient.codeSentTo;
import static com.privania.ServiceClient.data;
import static com.privania.ServiceClient.field;
import static com.privania.ServiceClient.newMobile;
import static com.privania.ServiceClient.newThirdPartyUser;
import static com.privania.ServiceClient.smsCode;
import static com.privania.ServiceClient.unique;
import static com.privania.ServiceClient.userInfo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The jobs that need an SMS code, with the code read from what the SMS gateway stand-in received. */
class SmsServicesTest {

  private static JsonObject register(String mobile, String code, String... more) {
    Map<String, String> data = data(more);
    // Extra pairs go in first and the fixed three are added afterwards, so the fixed values
    // overwrite any extra pair of the same name.
    data.putAll(data("mobile", mobile, "verifycode", code, "password", "secret1"));
    return call("registration", data);
  }

  @Test
  void verifySmsSenderSendsASixDigitCode() {
    String mobile = newMobile();
    assertEquals(0, code(call("verifySmsSenderService", data("mobile", mobile))));
    // codeSentTo returns null when no six-digit run exists, so this line fails unless the gateway
    // received a code.
    assertTrue(codeSentTo(mobile).matches("\\d{6}"));
    // Without a mobile, the answer code must be anything other than 0.
    assertNotEquals(0, code(call("verifySmsSenderService", data())));
  }

  @Test
  void registrationCreatesTheUserAndRewardsTheRecommender() {
    String mobile = newMobile();
    String userName = "reg" + unique();
    // Registers with an explicit user name, which the login below uses.
    JsonObject answer = register(mobile, smsCode(mobile), "userName", userName);
    assertEquals(0, code(answer));
    String session = field(answer, "session");
    JsonObject info = userInfo(session);
    assertEquals(mobile, field(info, "mobile"));
    // The spread code URL ends with the new user's id followed by .png, for example 42.png.
    assertTrue(field(info, "spreadDimissionCode").endsWith(field(info, "userId") + ".png"));
    assertEquals(50.0, accountList(session, "userAccountList").get(0).getAsJsonObject()
        .get("accountBalance").getAsDouble());

    String friend = newMobile();
    // Registering a friend with recommenderId set to this user's id credits the recommender 50
    // more, from 50.0 to 100.0, and adds a second flow.
    assertEquals(0, code(register(friend, smsCode(friend), "recommenderId", field(info, "userId"))));
    session = field(call("login", data("userName", userName, "password", "secret1")), "session");
    assertEquals(100.0, accountList(session, "userAccountList").get(0).getAsJsonObject()
        .get("accountBalance").getAsDouble());
    JsonArray flows = accountList(session, "accountFlowList");
    assertEquals(2, flows.size());
    // The first flow listed must show a currentSecondAccountBalance of 50.0, compared as text.
    assertEquals("50.0", flows.get(0).getAsJsonObject().get("currentSecondAccountBalance").getAsString());
  }

  @Test
  void registrationRefusesBadInput() {
    String mobile = newMobile();
    // A code given before any code was sent to this mobile gives 1032.
    assertEquals(1032, code(register(mobile, "123456")));
    String code = smsCode(mobile);
    // Picking 111111 when the real code is 000000 guarantees a wrong code, which gives 1025.
    assertEquals(1025, code(register(mobile, code.equals("000000") ? "111111" : "000000")));
    // Each of the following calls keeps the valid code and breaks one thing: a short mobile gives
    // 1005, a five-character password 1017, a bad email 1003, a one-letter user name 1033, the
    // name myadministrator1 1004, and an unknown recommender 1012.
    assertEquals(1005, code(register("12345", code)));
    // This call goes to the service directly, because register would overwrite the password with
    // secret1.
    assertEquals(1017, code(call("registration", data("mobile", mobile, "verifycode", code, "password", "12345"))));
    assertEquals(1003, code(register(mobile, code, "email", "bad@")));
    assertEquals(1033, code(register(mobile, code, "userName", "a")));
    assertEquals(1004, code(register(mobile, code, "userName", "myadministrator1")));
    assertEquals(1012, code(register(mobile, code, "recommenderId", "999999999")));
    // None of the refused calls registered the mobile, which would otherwise be taken as a user
    // name, as the login by mobile in the reset test shows.
    assertEquals("true", field(call("veriUserNameRepeatService", data("userName", mobile)), "flag"));

    String userName = "dup" + unique();
    // The same code still works after several refusals, so a refusal does not use it up.
    assertEquals(0, code(register(mobile, code, "userName", userName)));
    String other = newMobile();
    // Another mobile with the taken user name gives 1002. Registering the first mobile again then
    // gives 1015.
    assertEquals(1002, code(register(other, smsCode(other), "userName", userName)));
    assertEquals(1015, code(register(mobile, code)));
  }

  @Test
  void resetPasswordWithANewCode() {
    String mobile = newMobile();
    assertEquals(0, code(register(mobile, smsCode(mobile))));
    // A second code is requested after registration. Reset sends it as verifiycode, spelled
    // differently from registration's verifycode.
    String code = smsCode(mobile);
    assertEquals(1025, code(call("resetPasswordService", data("mobile", mobile,
        "verifiycode", code.equals("000000") ? "111111" : "000000", "password", "secret2"))));
    assertEquals(0, code(call("resetPasswordService", data("mobile", mobile, "verifiycode", code,
        "password", "secret2"))));
    // After the reset, the mobile works as the user name, and only with the new password.
    assertEquals(1001, code(call("login", data("userName", mobile, "password", "secret1"))));
    assertEquals(0, code(call("login", data("userName", mobile, "password", "secret2"))));
    // A mobile with no registered user gives 1023, even with a code.
    assertEquals(1023, code(call("resetPasswordService", data("mobile", newMobile(), "verifiycode", code,
        "password", "secret2"))));
  }

  @Test
  void thirdPartyUserBindsAMobileByCode() {
    String session = newThirdPartyUser();
    // Asking for a code without a mobile gives 1023.
    assertEquals(1023, code(call("verifySmsSenderForRequireService", data("session", session))));
    // Replaces the leading 13 with 19, so 13800000042 becomes 19800000042. This keeps it apart
    // from numbers used by other tests.
    String mobile = "19" + newMobile().substring(2);
    assertEquals(0, code(call("verifySmsSenderForRequireService", data("session", session, "mobile", mobile))));
    // verifySmsSenderForRequireService sent the code to the given mobile, and it is read back here
    // from the gateway.
    String code = codeSentTo(mobile);
    assertEquals(1025, code(call("verificationOfMobilePhoneNumberService", data("session", session,
        "mobile", mobile, "verifiycode", code.equals("000000") ? "111111" : "000000"))));
    assertEquals(0, code(call("verificationOfMobilePhoneNumberService", data("session", session,
        "mobile", mobile, "verifiycode", code))));
    JsonObject info = userInfo(session);
    assertEquals(mobile, field(info, "mobile"));
    assertEquals("1", field(info, "isMobileValidation"));
    // Once a mobile is bound, another attempt with a different mobile gives 1027.
    assertEquals(1027, code(call("verificationOfMobilePhoneNumberService", data("session", session,
        "mobile", newMobile(), "verifiycode", code))));
  }
}
