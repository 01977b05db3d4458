package com.privania.util;

import com.privania.entity.AccountFlow;
import com.privania.entity.IntegrationAccount;
import com.privania.entity.RemindSettting;
import com.privania.entity.User;
import com.privania.entity.UserAccount;
import com.privania.entity.UserInfo;
import com.framework.context.ApplicationContext;
import com.framework.crypto.CryptoManager;
import com.framework.entity.condition.Condition;
import com.framework.entity.dao.EntityDao;
import com.framework.entity.enumeration.ConditionTypeEnum;
import com.framework.enumeration.CryptEnum;
import com.framework.exception.RollBackException;
import com.framework.spi.entity.SessionEntity;
import com.framework.utils.Base64Utils;
import com.framework.utils.DateTimeUtils;
import com.framework.utils.DimensionalCodeUtils;
import com.frameworkLog.factory.LogFactory;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;

public class CommonUtil {

  /**
   * Per-instance logger, used only by packageTOMemory.
   */
  private Logger logger = LogFactory.getInstance().getLogger(CommonUtil.class);

  /**
   * Runs all four initializers unconditionally and only then checks them, so a later failure does
   * not stop earlier inserts from happening. Because each initializer returns null or false when
   * rows already exist for the user, calling this for an already initialized user also ends in the
   * exception.
   */
  public void initializationTable(User entity, ApplicationContext applicationContext)
      throws RollBackException {
    // 创建userInfo 表
    UserInfo ui = userInfoIntialization(applicationContext, entity);
    // 创建userAccount 表
    UserAccount ua = userAccountIntialization(applicationContext, entity);

    // 初始化综合积分表
    IntegrationAccount ia = integratuinAccountInitalization(applicationContext, entity);
    // 初始化提醒设置表
    Boolean flag = remindSetttingInitalization(applicationContext, entity);

    // 如果失败还原操作
    if (ui == null || ua == null || ia == null || !flag) {
      // Code 1010 marks any of the four failures; the exception does not say which one failed.
      throw new RollBackException("操作失败", 1010);
    }
  }

  /**
   * 初始化验证，通过userid判断是否已经初始化
   */
  public Boolean initVerification(EntityDao DAO, User entity) {
    // Returns true when no row of the DAO's entity has this userId, meaning initialization may
    // proceed; a null result from the query is treated the same as empty.
    List<Condition> conditionList = new ArrayList<Condition>(1);

    Condition userIdCondition = new Condition("userId", ConditionTypeEnum.EQUAL,
        String.valueOf(entity.getUserId()));
    conditionList.add(userIdCondition);
    List list = DAO.inquireByCondition(conditionList);
    if (list == null || list.isEmpty()) {
      return true;
    }
    return false;
  }

  public UserInfo userInfoIntialization(ApplicationContext applicationContext, User entity) {
    // 传入申请参数以及生成二维码动态链接地址（项目URL地址），生成二维码
    String url = "http://12r/esgi.html";// 二维码内容，一个跳转的URL
    // The referral link carries the user's own id as recommenderId, which is the value
    // rewardUserAccount later receives.
    String spreadLink = "http://fjdsfjasfjkl.html?recommenderId=" + entity.getUserId();
    EntityDao<UserInfo> uiDAO = applicationContext.getEntityDAO("userInfo");
    // When a userInfo row already exists nothing is written and null is returned, which
    // initializationTable treats as failure.
    Boolean flag = initVerification(uiDAO, entity);
    // 验证是否已经初始化了
    if (flag) {
      // 存放名称——值对
      Map<String, String> uiMap = new HashMap<String, String>();
      // 生成二维码
      String spreadDimissionCode = DimensionalCodeUtils.getDimensionalCode(url,
          applicationContext.getUploadDir(), applicationContext.getUploadURL(),
          String.valueOf(entity.getUserId()));
      uiMap.put("userId", Long.toString(entity.getUserId()));
      // 说明另存数据库用的是字符串所以要在getUserId()的基础上加上Long.toString
      uiMap.put("spreadDimissionCode", spreadDimissionCode);
      uiMap.put("spreadLink", spreadLink);
      uiMap.put("mobile", entity.getMobile());
      uiMap.put("email", entity.getEmail());
      // 注册成功后只需要userId电话和email三个资料，其他的资料在完善时候填写
      // 插入数据，返回带id的实体
      return uiDAO.insert(uiMap);
    }
    return null;
  }

  /**
   * Creates two accounts for a new user: first a type 2 account holding the 50 starting balance,
   * then a type 1 account without a balance. Each account's number is set by a follow-up update
   * once its generated id is known. The value returned is the result of the final update on the
   * second account, or null if any step fails or the user already has accounts.
   */
  public UserAccount userAccountIntialization(ApplicationContext applicationContext, User entity) {
    EntityDao<UserAccount> uaDAO = applicationContext.getEntityDAO("userAccount");
    EntityDao<AccountFlow> afDAO = applicationContext.getEntityDAO("accountFlow");
    Boolean flag = initVerification(uaDAO, entity);
    // 验证是否已经初始化了
    if (flag) {
      Map<String, String> uaMap = new HashMap<String, String>();
      Map<String, String> afMap = new HashMap<String, String>();
      uaMap.put("userId", Long.toString(entity.getUserId()));
      uaMap.put("accountStatus", "1");
      uaMap.put("accountType", "2");
      // 所有新增账户首先赠送50的体验券
      uaMap.put("accountBalance", "50");

      uaMap.put("createTime", DateTimeUtils.currentDay());
      // 存入当天的时间
      UserAccount ua = uaDAO.insert(uaMap);
      if (ua != null) {
        Map<String, String> upMap = new HashMap<String, String>();
        // 用于更新accountNo
        Long accountId = ua.getAccountId();
        upMap.put("accountId", String.valueOf(accountId));
        // The account number is the fixed base plus the generated id, e.g. accountId 7 gives
        // 622600000000000007; this needs the insert to have returned the id first.
        upMap.put("accountNo", String.valueOf(622600000000000000l + accountId));
        ua = uaDAO.update(upMap);
        if (ua != null) {
          // 插入流水
          afMap.put("userId", String.valueOf(entity.getUserId()));
          // The flow records a transfer from the account with id 1 and the base number into the
          // new type 2 account, with direction 1 and amount 50.
          afMap.put("firstAccountId", "1");
          afMap.put("firstAccountNo", "622600000000000000");
          afMap.put("secondAccountNo", String.valueOf(ua.getAccountNo()));
          afMap.put("secondAccountId", String.valueOf(ua.getAccountId()));
          afMap.put("accountDirection", "1");
          // 直接为进账
          afMap.put("amount", "50");
          afMap.put("currentFirstAccountBalance", "50");
          // Taken from the updated entity, so it reflects the 50 set at insert time.
          afMap.put("currentSecondAccountBalance", String.valueOf(ua.getAccountBalance()));

          afMap.put("operateTime", DateTimeUtils.currentDay());

          AccountFlow af = afDAO.insert(afMap);
          if (af != null) {
            // The map is reused, so userId, accountStatus and createTime carry over to the second
            // account, while the balance is dropped and the type switched to 1.
            uaMap.remove("accountType");
            uaMap.remove("accountBalance");
            // 再创建一个不带余额的账户
            uaMap.put("accountType", "1");

            // If this second insert fails, ua stays null and the already-created first account and
            // its flow remain.
            ua = uaDAO.insert(uaMap);
            if (ua != null) {
              upMap.clear();
              accountId = ua.getAccountId();
              upMap.put("accountId", String.valueOf(accountId));
              upMap.put("accountNo", String.valueOf(622600000000000000l + accountId));

              ua = uaDAO.update(upMap);
            }
          } else {
            ua = null;
          }
        } else {
          ua = null;
        }
      } else {
        ua = null;
      }
      return ua;
    }
    return null;
  }

  /**
   * 推荐人推荐成功后为推荐人增发奖励
   */
  public Boolean rewardUserAccount(ApplicationContext applicationContext, String recommenderId) {
    // Looks up the recommender's type 2 account, writes an incoming flow of 50, then raises the
    // balance by 50. Returns false when no such account exists or either write fails.
    EntityDao<UserAccount> uaDAO = applicationContext.getEntityDAO("userAccount");
    EntityDao<AccountFlow> afDAO = applicationContext.getEntityDAO("accountFlow");
    Map<String, String> uaMap = new HashMap<String, String>();
    Map<String, String> afMap = new HashMap<String, String>();
    List<Condition> conditionList = new ArrayList<Condition>(1);
    Condition useridCondition = new Condition("userId", ConditionTypeEnum.EQUAL, recommenderId);
    // 取得推荐人id
    Condition accountTypeCondition =
        new Condition("accountType", ConditionTypeEnum.EQUAL, String.valueOf(2));
    // 取得体验券账户
    conditionList.add(useridCondition);
    conditionList.add(accountTypeCondition);
    List<UserAccount> userAccountlist = uaDAO.inquireByCondition(conditionList);
    // 验证推荐人的体验券账户是否存在
    if (userAccountlist != null && !userAccountlist.isEmpty()) {
      // 插入流水
      afMap.put("userId", recommenderId);
      // 把推荐人id保存下来，注意传入的是string类型
      afMap.put("firstAccountId", "1");
      afMap.put("firstAccountNo", "622600000000000000");
      afMap.put("secondAccountNo", String.valueOf(userAccountlist.get(0).getAccountNo()));
      afMap.put("secondAccountId", String.valueOf(userAccountlist.get(0).getAccountId()));
      afMap.put("accountDirection", "1");
      // 直接为进账
      afMap.put("amount", "50");
      afMap.put("currentFirstAccountBalance", "50");
      // The flow stores the balance as read before the increment, so for a balance of 50 the flow
      // shows 50 while the account becomes 100.0.
      afMap.put("currentSecondAccountBalance",
          String.valueOf(userAccountlist.get(0).getAccountBalance()));
      afMap.put("operateTime", DateTimeUtils.currentDay());
      AccountFlow af = afDAO.insert(afMap);
      if (af != null) {
        afMap.put("userId", recommenderId);
        // 推荐人体验券账户加50
        uaMap.put("accountId", String.valueOf(userAccountlist.get(0).getAccountId()));
        // Adding 50.0 makes the stored string a decimal, e.g. "100.0", regardless of how the
        // balance was read.
        uaMap.put("accountBalance", String
            .valueOf(userAccountlist.get(0).getAccountBalance() + 50.0));
        UserAccount ua = uaDAO.update(uaMap);
        return ua != null;
      }
      return false;
    }
    return false;
  }

  public IntegrationAccount integratuinAccountInitalization(ApplicationContext applicationContext,
      User entity) {
    EntityDao<IntegrationAccount> iaDAO = applicationContext.getEntityDAO("integrationAccount");
    Boolean flag = initVerification(iaDAO, entity);
    // 验证是否已经初始化了
    if (flag) {
      Map<String, String> iaMap = new HashMap<String, String>();
      iaMap.put("userId", Long.toString(entity.getUserId()));

      iaMap.put("createTime", DateTimeUtils.currentDay());
      // 存入当天的时间
      return iaDAO.insert(iaMap);
    }
    return null;
  }

  /**
   * Inserts one row for every combination of remindType 1 to 3 and remindActionType 1 to 6, 18
   * rows in all. Returns false when settings already exist for the user or when any insert fails;
   * the loop continues after a failed insert, so later rows are still attempted.
   */
  public Boolean remindSetttingInitalization(ApplicationContext applicationContext, User entity) {
    boolean flag = true;
    EntityDao<RemindSettting> entityDAO = applicationContext.getEntityDAO("remindSettting");
    flag = initVerification(entityDAO, entity);
    // 验证是否已经初始化了
    if (flag) {
      for (int i = 1; i <= 3; i++) {
        for (int j = 1; j <= 6; j++) {

          Map<String, String> rsMap = new HashMap<String, String>();

          // 设置提醒类型
          rsMap.put("remindType", String.valueOf(i));
          // 设置提醒行为
          rsMap.put("remindActionType", String.valueOf(j));
          // 设置提醒用户
          rsMap.put("userId", String.valueOf(entity.getUserId()));

          RemindSettting rs = entityDAO.insert(rsMap);
          if (rs == null) {
            flag = false;
          }
        }
      }
      return flag;
    }
    return flag;
  }

  /**
   * 用户登录成功后将其相关信息打包到会话中
   *
   * @param userList 查询到的用户列表，取第一个
   */
  public void packageTOMemory(List<User> userList, HttpSession httpSession,
      ApplicationContext applicationContext) {
    try {
      StringBuilder content = new StringBuilder(60);

      // String fields go through escapeJson, while userId is appended as a number; the org and
      // region fields are fixed values.
      content.append("{\"userName\":\"").append(escapeJson(userList.get(0).getUserName()))
          .append("\",\"token\":\"").append(escapeJson(userList.get(0).getToken()))
          .append("\",\"userId\":\"")
          .append(userList.get(0).getUserId()).append("\",\"nickName\":\"")
          .append(escapeJson(userList.get(0).getNickName())).append("\",\"email\":\"")
          .append(escapeJson(userList.get(0).getEmail())).append("\",\"modile\":\"")
          .append(escapeJson(userList.get(0).getMobile())).append("\",\"orgUserId\":\"").append("-1")
          .append("\",\"orgId\":\"").append("-1").append("\",\"orgType\":\"").append("-1")
          .append("\",\"regionId\":\"").append(1).append("\",\"childOrgIds\":\"").append("-1")
          .append("\"}");
      logger.debug("content :{}", content.toString());
      String base64Content = Base64Utils.encode(content.toString().getBytes("UTF-8"));
      if (base64Content != null) {
        // Line breaks are stripped because Base64 encoders may wrap their output.
        base64Content = base64Content.replace("\n", "");
        base64Content = base64Content.replace("\r", "");

        SessionEntity sessionEntity = new SessionEntity();
        sessionEntity.setSession(base64Content);
        sessionEntity.setTouchTime(System.currentTimeMillis());
        sessionEntity.setSessionId(httpSession.getId());
        boolean isSuccess =
            applicationContext.getWebSessionManager().putKey(
                String.valueOf(userList.get(0).getUserId()), sessionEntity);
        if (isSuccess) {
          boolean isKeySuccess = true;
          String realKey = applicationContext.getKey(String.valueOf(userList.get(0).getUserId()));
          // An existing key is reused; otherwise a new one is the first 16 hex characters of a
          // random UUID with dashes removed.
          if (null == realKey || realKey.isEmpty()) {
            String key = UUID.randomUUID().toString();
            realKey = key.replace("-", "").substring(0, 16);
            isKeySuccess =
                applicationContext.putKey(String.valueOf(userList.get(0).getUserId()), realKey);
          }
          if (isKeySuccess) {
            Map<String, String> resultMap = new HashMap<String, String>(2, 1);
            resultMap.put("session", base64Content);
            resultMap.put("key", realKey);
            resultMap.put("userName", userList.get(0).getUserName());
            resultMap.put("nickName", userList.get(0).getNickName());
            applicationContext.setMapData(resultMap);
            applicationContext.success();

          } else {
            applicationContext.fail();
          }
        } else {
          applicationContext.fail();
        }
      } else {
        // A null encoding result is reported with message 用户已存在 and code 1001.
        applicationContext.setMsg("用户已存在");
        applicationContext.fail(1001);
      }
    } catch (Exception ex) {
      logger.error("ex={}", ex);
      applicationContext.fail();
    }
  }

  /**
   * 转义JSON字符串值中的反斜杠和双引号
   */
  private static String escapeJson(Object value) {
    // Backslashes are doubled before quotes are escaped; the reverse order would double the
    // backslash just added before each quote. A null value becomes the text null.
    return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
  }

  /**
   * 登录密码的MD5摘要，库中只存摘要
   */
  public static String encryptPassword(String password) {
    // A null password is returned as null instead of being passed to the MD5 crypto.
    return password == null ? null
        : CryptoManager.getInstance().getCrypto(CryptEnum.MD5).encrypt(password, null);
  }

  /**
   * 根据传入参数生成指定长度的随机数字
   */
  public static String getNumr(int length) {
    // Each position is an independent digit from 0 to 9, so leading zeros are kept, e.g. length 4
    // may give 0381; a length of zero or less gives an empty string.
    String val = "";
    SecureRandom random = new SecureRandom();
    for (int i = 0; i < length; i++) {

      val += String.valueOf(random.nextInt(10));
    }
    return val;
  }

  /**
   * 校验身份證號碼
   */
  public void verifyIdNO(ApplicationContext applicationContext, Map<String, String> parameters)
      throws RollBackException {

    // With String.matches the whole value must be 15 digits, 18 digits, or 17 digits followed by a
    // digit or X/x.
    String idNOregEx = "(\\d{15}$|^\\d{18}$|^\\d{17}(\\d|X|x))$";
    EntityDao<UserInfo> entityDAO = applicationContext.getEntityDAO("userInfo");
    EntityDao<User> userEntityDao = applicationContext.getEntityDAO("user");
    String idNO = parameters.get("idNO");
    // A missing or empty idNO sets neither success nor fail on the context.
    if (null != idNO && !idNO.isEmpty()) {
      if (idNO.matches(idNOregEx)) {
        List<Condition> conditionList = new ArrayList<Condition>(0);
        Condition userIdCondition = new Condition("userId", ConditionTypeEnum.EQUAL,
            Long.toString(applicationContext.getUserId()));

        Condition idNOCondition = new Condition("idNO", ConditionTypeEnum.EQUAL, idNO);
        conditionList.add(userIdCondition);
        List<UserInfo> entityList = entityDAO.inquireByCondition(conditionList);
        // The list is cleared and reused so the second query filters on idNO alone, across all
        // users.
        conditionList.clear();
        conditionList.add(idNOCondition);
        List<UserInfo> idNOentityList = entityDAO.inquireByCondition(conditionList);
        // 当前用户信息存在且该身份证号未被使用时才更新
        if (entityList != null && !entityList.isEmpty() && (idNOentityList == null || idNOentityList.isEmpty())) {
          // The caller's parameter map is modified in place and passed whole to the update, so
          // every entry in it, not just idNO, is written to the user's row.
          parameters.put("userInfoId", Long.toString(entityList.get(0).getUserInfoId()));
          parameters.put("isIDNoValidation", "1");
          UserInfo uiEntity = entityDAO.update(parameters);
          if (uiEntity != null) {
            applicationContext.success();
          } else {
            // A failed update throws instead of calling fail, unlike the validation branches.
            throw new RollBackException("操作失败");
          }
        } else {
          applicationContext.setMsg("身份证已存在");
          applicationContext.fail(1016);
        }
      } else {
        applicationContext.setMsg("身份证格式错误");
        applicationContext.fail(1008);
      }
    }
  }

}
