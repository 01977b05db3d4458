/*
 * End-to-end tests of the user and account services. They drive the running program over HTTP
 * through ServiceClient and check the JSON code and data fields that come back. Most tests start
 * from a fresh third-party login, or from userWithPassword, which adds a user name and password to
 * such a login, so each test creates its own users with unique names. A few checks read the
 * database directly through ApplicationContext.CTX. The integration test calls addIntegration
 * in-process after putting an InvocationContext on the thread.
 */
package com.privania;

import static com.privania.ServiceClient.accountList;
import static com.privania.ServiceClient.call;
import static com.privania.ServiceClient.code;
import static com.privania.ServiceClient.data;
import static com.privania.ServiceClient.field;
import static com.privania.ServiceClient.newThirdPartyUser;
import static com.privania.ServiceClient.unique;
import static com.privania.ServiceClient.upload;
import static com.privania.ServiceClient.userInfo;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.framework.context.ApplicationContext;
import com.framework.context.InvocationContext;
import com.framework.server.ServiceServlet;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.privania.ucenter.VerificationOfMobilePhoneNumberService;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The account jobs, called over HTTP through the host as the launcher starts it. */
class AccountServicesTest {
  /**
   * Bytes uploaded as an image and compared byte for byte after download. The otherLogin test
   * compares only the first four of them with the QR code it fetches.
   */
  private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 1, 2, 3};

  /**
   * Returns the session, or null when the answer code is not 0. This lets tests assert that a
   * password no longer works without failing inside the helper.
   */
  private static String login(String userName, String password) {
    JsonObject answer = call("login", data("userName", userName, "password", password));
    return code(answer) == 0 ? field(answer, "session") : null;
  }

  /** A third-party user that has set userName and password; answers its session. */
  private static String userWithPassword(String userName) {
    String session = newThirdPartyUser();
    assertEquals(0, code(call("settingUserNameService", data("session", session, "userName", userName,
        "password", "secret1", "email", userName + "@example.com"))));
    return login(userName, "secret1");
  }

  @Test
  void otherLoginCreatesTheUserWithQrCodeAndCouponAccountOnce() {
    // unique keeps the third-party account new on each run, so the first otherLogin creates a user
    // instead of finding one.
    String account = "abc" + unique();
    JsonObject first = call("otherLogin", data("thirdPartyType", "2", "account", account));
    // With thirdPartyType 2, the nick name is the account prefixed by qq_.
    assertEquals("qq_" + account, field(first, "nickName"));
    String session = field(first, "session");

    // spreadDimissionCode holds a URL that is fetched directly. The body must start with the same
    // four bytes as PNG.
    HttpResponse<byte[]> qrCode = ServiceClient.get(field(userInfo(session), "spreadDimissionCode"));
    assertEquals(200, qrCode.statusCode());
    assertArrayEquals(Arrays.copyOf(PNG, 4), Arrays.copyOf(qrCode.body(), 4));
    // The first account in the list must hold the 50.0 granted on creation. Exactly one flow of
    // 50.0 must exist, with first account number 622600000000000000.
    JsonObject coupon = accountList(session, "userAccountList").get(0).getAsJsonObject();
    assertEquals(50.0, coupon.get("accountBalance").getAsDouble());
    JsonArray flows = accountList(session, "accountFlowList");
    assertEquals(1, flows.size());
    assertEquals(50.0, flows.get(0).getAsJsonObject().get("amount").getAsDouble());
    assertEquals("622600000000000000", flows.get(0).getAsJsonObject().get("firstAccountNo").getAsString());

    // A second otherLogin with the same type and account logs the existing user in and must not
    // add a second flow.
    String again = field(call("otherLogin", data("thirdPartyType", "2", "account", account)), "session");
    assertEquals(1, accountList(again, "accountFlowList").size());
    // The same account name under thirdPartyType 3 is refused with 1011.
    assertEquals(1011, code(call("otherLogin", data("thirdPartyType", "3", "account", account))));
  }

  @Test
  void settingUserNameLetsLoginByUserNameOrEmail() {
    String userName = "set" + unique();
    String session = userWithPassword(userName);
    // Setting a user name also makes it the nick name that inquireUserInfoList reports.
    assertEquals(userName, field(userInfo(session), "nickName"));
    // The password column must not hold the typed text as it was entered.
    assertNotEquals("secret1", storedPassword(userName));
    assertEquals(1001, code(call("login", data("userName", userName, "password", "wrong"))));
    // The email given with the user name works in its place at login.
    assertEquals(0, code(call("login", data("userName", userName + "@example.com", "password", "secret1"))));

    String other = newThirdPartyUser();
    // On a different user: a taken user name gives 1002, a taken email 1014, a five-character
    // password 1017 and a malformed email 1003.
    assertEquals(1002, code(call("settingUserNameService", data("session", other, "userName", userName,
        "password", "secret1", "email", "x" + unique() + "@example.com"))));
    assertEquals(1014, code(call("settingUserNameService", data("session", other, "userName", "n" + unique(),
        "password", "secret1", "email", userName + "@example.com"))));
    assertEquals(1017, code(call("settingUserNameService", data("session", other, "userName", "n" + unique(),
        "password", "12345"))));
    assertEquals(1003, code(call("settingUserNameService", data("session", other, "userName", "n" + unique(),
        "password", "secret1", "email", "not-an-email"))));
  }

  @Test
  void changePasswordNeedsTheOldOne() {
    // A user from otherLogin has no password yet, so even an empty old password is refused with
    // 1013.
    assertEquals(1013, code(call("changePasswordService", data("session", newThirdPartyUser(), "oldpassword", "",
        "password", "secret2"))));
    String userName = "pwd" + unique();
    String session = userWithPassword(userName);
    assertEquals(1013, code(call("changePasswordService", data("session", session, "oldpassword", "wrong",
        "password", "secret2"))));
    assertEquals(0, code(call("changePasswordService", data("session", session, "oldpassword", "secret1",
        "password", "secret2"))));
    // After the change, login with the old password returns null, and the new password logs in.
    assertEquals(null, login(userName, "secret1"));
    assertEquals(0, code(call("login", data("userName", userName, "password", "secret2"))));
  }

  @Test
  void payPasswordIsSetByTheLoginPasswordAndChangedByTheOldOne() {
    // Without a login password, updateAccountPasswordService refuses with 1030, even when an empty
    // password is sent.
    assertEquals(1030, code(call("updateAccountPasswordService", data("session", newThirdPartyUser(),
        "password", "", "accountPassword", "pay111"))));
    String session = userWithPassword("pay" + unique());
    // isaccountPassword is "0" until a pay password is set and "1" afterwards.
    assertEquals("0", field(userInfo(session), "isaccountPassword"));
    // Changing the pay password before one exists gives 1013, the same code as a wrong old pay
    // password later on.
    assertEquals(1013, code(call("changeAccountPasswordService", data("session", session,
        "oldaccountPassword", "", "accountPassword", "pay222"))));
    assertEquals(1030, code(call("updateAccountPasswordService", data("session", session, "password", "wrong",
        "accountPassword", "pay111"))));
    // The first pay password is set by proving the login password, not an old pay password.
    assertEquals(0, code(call("updateAccountPasswordService", data("session", session, "password", "secret1",
        "accountPassword", "pay111"))));
    assertEquals("1", field(userInfo(session), "isaccountPassword"));

    assertEquals(1013, code(call("changeAccountPasswordService", data("session", session,
        "oldaccountPassword", "wrong", "accountPassword", "pay222"))));
    // Two changes in a row show that each change replaces the value the next change must prove:
    // pay111 to pay222, then pay222 to pay333.
    assertEquals(0, code(call("changeAccountPasswordService", data("session", session,
        "oldaccountPassword", "pay111", "accountPassword", "pay222"))));
    assertEquals(0, code(call("changeAccountPasswordService", data("session", session,
        "oldaccountPassword", "pay222", "accountPassword", "pay333"))));
  }

  @Test
  void changeUserNameTakesOnlyAFreeName() {
    String taken = "taken" + unique();
    // Only the taken name matters here. The returned session is not used.
    userWithPassword(taken);
    String session = userWithPassword("old" + unique());
    String newName = "new" + unique();
    assertEquals(0, code(call("changeUserNameService", data("session", session, "userName", newName))));
    // Logging in under the new name proves the rename worked and gives the session used below.
    session = login(newName, "secret1");
    assertEquals(1002, code(call("changeUserNameService", data("session", session, "userName", taken))));
    // A request without userName gives 1029.
    assertEquals(1029, code(call("changeUserNameService", data("session", session))));
  }

  @Test
  void updateUserInfoAndUpdateUserAreShownByInquireUserInfo() {
    String userName = "upd" + unique();
    String session = userWithPassword(userName);
    // updateUserInfo and updateUser write different fields, and both are read back together
    // through inquireUserInfoList.
    assertEquals(0, code(call("updateUserInfo", data("session", session, "realName", "Li", "school", "PKU",
        "birthday", "1990-01-02"))));
    // Replaces the leading 13 of a fresh mobile with 17, so 13800000042 becomes 17800000042. This
    // keeps it apart from every number newMobile returns.
    String mobile = "17" + ServiceClient.newMobile().substring(2);
    // A password is passed here, yet the next login still uses secret1. So the test expects this
    // call not to replace the login password.
    assertEquals(0, code(call("updateUser", data("session", session, "mobile", mobile,
        "email", "u" + unique() + "@example.com", "password", "other1"))));
    session = login(userName, "secret1");
    JsonObject info = userInfo(session);
    assertEquals("Li", field(info, "realName"));
    assertEquals("1990-01-02", field(info, "birthday"));
    assertEquals(mobile, field(info, "mobile"));

    // A malformed mobile gives 1005, a malformed email 1003, and a mobile already bound to another
    // user 1015.
    assertEquals(1005, code(call("updateUser", data("session", session, "mobile", "12345"))));
    assertEquals(1003, code(call("updateUser", data("session", session, "email", "bad@"))));
    assertEquals(1015, code(call("updateUser", data("session", newThirdPartyUser(), "mobile", mobile))));
  }

  @Test
  void uploadHeadIconStoresAnImageThatOpens() {
    String session = newThirdPartyUser();
    // upload sends PNG as a multipart file named face.png, and the iconURL it stores must then
    // return exactly those bytes.
    assertEquals(0, code(upload("uploadHeadIconService", data("session", session), "face.png", PNG)));
    HttpResponse<byte[]> icon = ServiceClient.get(field(userInfo(session), "iconURL"));
    assertEquals(200, icon.statusCode());
    assertArrayEquals(PNG, icon.body());
    // The same bytes under a .txt name give 1035, so the result depends on the file name and not
    // on the content.
    assertEquals(1035, code(upload("uploadHeadIconService", data("session", session), "face.txt", PNG)));
  }

  @Test
  void idNumberIsCheckedForFormatAndUniqueness() {
    // Builds an 18-character number: 11010519, then the counter padded to nine digits, then X. For
    // example, unique 7 gives 11010519000000007X.
    String idNO = String.format("11010519%09dX", unique());
    String session = newThirdPartyUser();
    // A five-digit number fails the format check with 1008 before anything is stored.
    assertEquals(1008, code(call("verificationOfIdNOService", data("session", session, "idNO", "12345",
        "realName", "Li"))));
    assertEquals(0, code(call("verificationOfIdNOService", data("session", session, "idNO", idNO,
        "realName", "Li"))));
    assertEquals("1", field(userInfo(session), "isIDNoValidation"));
    // The same number on another user gives 1016.
    assertEquals(1016, code(call("verificationOfIdNOService", data("session", newThirdPartyUser(),
        "idNO", idNO, "realName", "Wang"))));
  }

  @Test
  void idNumberByFileStoresTheDocumentOnceAndChecksTheNumber() {
    String session = newThirdPartyUser();
    // The file route also rejects a malformed number with 1008.
    assertEquals(1008, code(upload("verifyIdNOByFileService", data("session", session, "userDocumentType", "1",
        "idNO", "12345", "realName", "Li"), "id.jpg", PNG)));
    // A 15-digit number, for example 000000000000007, gives 1039 for this session. A fresh user
    // below succeeds with the same kind of number.
    assertEquals(1039, code(upload("verifyIdNOByFileService", data("session", session, "userDocumentType", "1",
        "idNO", String.format("%015d", unique()), "realName", "Li"), "id.jpg", PNG)));

    String other = newThirdPartyUser();
    // The same bytes named id.gif give 1035, while id.jpg passes.
    assertEquals(1035, code(upload("verifyIdNOByFileService", data("session", other, "userDocumentType", "1",
        "idNO", String.format("%015d", unique()), "realName", "Li"), "id.gif", PNG)));
    assertEquals(0, code(upload("verifyIdNOByFileService", data("session", other, "userDocumentType", "1",
        "idNO", String.format("%015d", unique()), "realName", "Li"), "id.jpg", PNG)));
    assertEquals("1", field(userInfo(other), "isIDNoValidation"));
  }

  @Test
  void repeatChecksFlagTakenUserNamesAndEmails() {
    String userName = "rep" + unique();
    userWithPassword(userName);
    // flag comes back as the text "false" when the name or email is taken and "true" when it is
    // free.
    assertEquals("false", field(call("veriUserNameRepeatService", data("userName", userName)), "flag"));
    assertEquals("true", field(call("veriUserNameRepeatService", data("userName", "free" + unique())), "flag"));
    assertEquals("false", field(call("veriEmailRepeatService", data("email", userName + "@example.com")), "flag"));
    assertEquals("true", field(call("veriEmailRepeatService", data("email", "free" + unique() + "@example.com")),
        "flag"));
  }

  @Test
  void hostRefusesLoginServicesWithoutAValidSessionAndUnknownActs() {
    // Both a missing session and a session value that does not identify a login get
    // LOGIN_REQUIRED_CODE. An unknown act gets BAD_REQUEST_CODE.
    assertEquals(ServiceServlet.LOGIN_REQUIRED_CODE, code(call("inquireUserInfoList", data())));
    assertEquals(ServiceServlet.LOGIN_REQUIRED_CODE, code(call("inquireUserInfoList", data("session", "eyJ9"))));
    assertEquals(ServiceServlet.BAD_REQUEST_CODE, code(call("noSuchAct", data())));
  }

  @Test
  void addIntegrationAddsTenPointsAndAFlowOpeningTheAccountWhenMissing() throws Exception {
    // Calls the service directly instead of over HTTP, and takes its connections from the shared
    // ApplicationContext.CTX.
    ApplicationContext ctx = ApplicationContext.CTX;
    long userId = Long.parseLong(field(userInfo(newThirdPartyUser()), "userId"));
    // A user id that has no integration account, used to check that addIntegration opens one.
    long noAccountUserId = 1_000_000L + unique();
    // The real user is credited twice and the other id once. Each round gets its own connection.
    for (long id : List.of(userId, userId, noAccountUserId)) {
      try (Connection connection = ctx.getConnection()) {
        // An InvocationContext with the user id and this connection is placed on the thread for
        // the call. It is cleared afterwards so that the next round starts without it.
        ctx.getThreadLocalManager().setValue(new InvocationContext(new HashMap<>(), id, null, List.of(), connection));
        new VerificationOfMobilePhoneNumberService().addIntegration(ctx, "1");
        ctx.getThreadLocalManager().setValue(null);
      }
    }
    // Each call adds 10 points and one flow. Two calls give "20 2", and one call on a newly opened
    // account gives "10 1".
    assertEquals("20 2", integration(userId));
    assertEquals("10 1", integration(noAccountUserId));
  }

  /**
   * Reads the password column straight from the user table, bypassing the services, so the test
   * can see the value that is actually kept.
   */
  private static String storedPassword(String userName) {
    try (Connection connection = ApplicationContext.CTX.getConnection();
        PreparedStatement statement = connection.prepareStatement("select password from user where userName = ?")) {
      statement.setString(1, userName);
      ResultSet rs = statement.executeQuery();
      rs.next();
      return rs.getString(1);
    } catch (java.sql.SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The user's integration balance and number of integration flows. */
  private static String integration(long userId) throws Exception {
    // A correlated subquery counts the flows of the same userId, so one row gives both the balance
    // and the count. They are joined as "balance count", for example "20 2".
    try (Connection connection = ApplicationContext.CTX.getConnection();
        ResultSet rs = connection.createStatement().executeQuery("select integrationBalance, (select count(*) "
            + "from integrationFlow f where f.userId = a.userId) from integrationAccount a where userId = " + userId)) {
      rs.next();
      return rs.getLong(1) + " " + rs.getLong(2);
    }
  }
}
