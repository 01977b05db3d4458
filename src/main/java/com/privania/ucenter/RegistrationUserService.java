/*
 * Registers a user from a mobile number, an SMS code and a password, with an optional email, user
 * name and recommender. execute runs its checks in order and records a failure code in flag. It
 * then tests the chosen user name against existing users and active sensitive words before
 * inserting. After a successful insert it rewards the recommender if one was given, initializes
 * the user's tables and stores the user through CommonUtil.packageTOMemory. Each rejection goes
 * through applicationContext.fail, while a failed insert or reward throws RollBackException.
 */
package com.privania.ucenter;

import com.privania.entity.SensitiveWords;
import com.privania.entity.User;
import com.privania.util.CommonUtil;
import com.framework.annotation.Field;
import com.framework.annotation.ServiceConfig;
import com.framework.context.ApplicationContext;
import com.framework.entity.condition.Condition;
import com.framework.entity.dao.EntityDao;
import com.framework.entity.enumeration.ConditionTypeEnum;
import com.framework.enumeration.CryptEnum;
import com.framework.enumeration.FieldTypeEnum;
import com.framework.enumeration.LoginEnum;
import com.framework.enumeration.ParameterWrapperTypeEnum;
import com.framework.enumeration.ResponseTypeEnum;
import com.framework.enumeration.TerminalTypeEnum;
import com.framework.exception.RollBackException;
import com.framework.service.api.Service;
import com.framework.utils.DateTimeUtils;
import com.frameworkLog.factory.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

@ServiceConfig(act = "registration", importantParameters = {"password", "verifycode", "mobile", "encryptType"}, minorParameters = {"userName", "email", "nickName", "token", "thirdPartyType", "recommenderId"},
		requestEncrypt = CryptEnum.SIGN, responseEncrypt = CryptEnum.PLAIN, parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP,
		responseType = ResponseTypeEnum.MAP_DATA_JSON, terminalType = TerminalTypeEnum.WEB, requireLogin = LoginEnum.NOT_REQUIRE,
		returnParameters = {"session", "key", "userName", "nickName"}, description = "注册用户",
		validateParameters = {
				@Field(fieldName = "verifycode", fieldType = FieldTypeEnum.CHAR8, description = "验证码"),
				@Field(fieldName = "userName", fieldType = FieldTypeEnum.CHAR36, description = "用户名称"),
				@Field(fieldName = "password", fieldType = FieldTypeEnum.CHAR36, description = "密码"),
				@Field(fieldName = "email", fieldType = FieldTypeEnum.CHAR36, description = "邮箱"),
				@Field(fieldName = "nickName", fieldType = FieldTypeEnum.CHAR11, description = "昵称"),
				@Field(fieldName = "token", fieldType = FieldTypeEnum.CHAR64, description = "token"),
				@Field(fieldName = "thirdPartyType", fieldType = FieldTypeEnum.TYINT, description = "第三方类型1-新浪2-qq"),
				@Field(fieldName = "recommenderId", fieldType = FieldTypeEnum.BIG_INT, description = "推荐人"),
				@Field(fieldName = "email", fieldType = FieldTypeEnum.CHAR36, description = "邮箱"),
				@Field(fieldName = "mobile", fieldType = FieldTypeEnum.CHAR11, description = "手机号"),
				@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型") })
public class RegistrationUserService implements Service {

	private Logger logger = LogFactory.getInstance().getLogger(RegistrationUserService.class);

	public void execute() {
		ApplicationContext applicationContext = ApplicationContext.CTX;
		CommonUtil cu = new CommonUtil();
		String emailregEx = "^(\\w)+(\\.\\w+)*@(\\w)+((\\.\\w+)+)$";
		// Accepts 11 digits whose first digit is 1 and second is 3, 4, 5, 7, 8 or 9, e.g.
		// "13812345678" passes and "12812345678" fails.
		String modileregEx = "^1[345789]\\d{9}$";
		// Zero means no check has failed yet. The mobile, email and SMS checks set a code only
		// while it is still zero, but the password and user name checks below overwrite whatever
		// code is already set.
		int flag = 0;
		Map<String, String> parameters = applicationContext.getSimpleMapParameters();
		EntityDao<User> entityDAO = applicationContext.getEntityDAO("user");
		String email = parameters.get("email");
		String mobile = parameters.get("mobile");
		String verifycode = parameters.get("verifycode");
		// The expected code is fetched from the context by mobile number, before the mobile is
		// validated.
		String smsVerifyCode = applicationContext.getCode(mobile);
		String recommenderId = parameters.get("recommenderId");
		String password = parameters.get("password");
		String userName = parameters.get("userName");
		List<Condition> conditionList = new ArrayList<Condition>(1); 
		logger.debug("smsVerifyCode present={}", smsVerifyCode != null);
		// An absent or empty mobile skips both the format check and the duplicate check.
		if (mobile != null && !mobile.isEmpty()) { //验证手机号
			if (!mobile.matches(modileregEx)&&flag == 0) {
				flag = 1005;
			}else{
				Condition mobileCondition = new Condition("mobile", ConditionTypeEnum.EQUAL, mobile);
				conditionList.add(mobileCondition);
				List userList =entityDAO.inquireByCondition(conditionList);
				if(userList!=null&&!userList.isEmpty()){
					flag=1015;
				}else{
					conditionList.clear();
				}
			}
		}
		// Email is optional; when present it must match the pattern and must not already be in the
		// email column.
		if (email != null && !email.isEmpty()&&flag == 0) {//验证邮箱;
			if (!email.matches(emailregEx)) {
				flag = 1003;
			} else{
				List<Condition> emailconditionList = new ArrayList<Condition>(1); 
				Condition emailCondition = new Condition("email", ConditionTypeEnum.EQUAL, email);
				emailconditionList.add(emailCondition);
				List userList =entityDAO.inquireByCondition(emailconditionList);
				if (userList != null && !userList.isEmpty()) {
					flag = 1014;
				}
			}
		}
		// A stored code must equal the submitted one, ignoring case; with no stored code for the
		// mobile, the request gets 1032 whatever code was submitted.
		if (smsVerifyCode != null && !smsVerifyCode.isEmpty()&&flag ==0) {
			if (!smsVerifyCode.equalsIgnoreCase(verifycode)) {
				flag = 1025;
			}
		}else if((smsVerifyCode==null||smsVerifyCode.isEmpty())&&flag ==0){
			flag = 1032;
		}
		// Applies even when an earlier check failed and replaces its code, so a five-character
		// password always ends in 1017.
		if (password.length() < 6) {//密码长度最小6
			flag = 1017;
		}
		// A given user name needs at least two characters; an empty one counts as absent and is
		// replaced by the mobile below.
		if(userName!= null && !userName.isEmpty()){
			if(userName.length()<2){
				flag=1033;
			}
		}
		if (flag == 0) {
			parameters.put("createTime", DateTimeUtils.currentDay());
			// Without a user name, the mobile number becomes the user name and, below, the
			// nickname too.
			if ((userName == null) || userName.isEmpty()) {
				userName = mobile;
			}
			EntityDao<SensitiveWords> swDAO =applicationContext.getEntityDAO("sensitiveWords");
			Condition userNameCondition = new Condition("userName",ConditionTypeEnum.EQUAL, userName);
			conditionList.add(userNameCondition);
			// The user name is compared against the userName, mobile and email columns, so a name
			// equal to another user's mobile or email also counts as taken.
			String sql = "Select * from user where userName = ? or mobile = ? or email = ?";
			Map<String, String> routeMap = new HashMap<String, String>(2, 1);
			// Finds active entries (status "1") whose word appears anywhere in the user name, e.g.
			// a stored word "abc" matches the name "xabcx".
			String swsql = "Select * from sensitiveWords where ? like concat('%', sensitiveWordName, '%') and sensitiveWordStatus = ?";
			List swList = swDAO.executeQueryBySql(new String[] { "sensitiveWords" }, swsql, new String[] { userName, "1" }, routeMap);
			List<Map<String, String>> userList =entityDAO.executeQueryBySql(new String[] { "user" }, sql,new String[] { userName, userName, userName }, routeMap);
			// A taken name is reported before the sensitive-word result is considered.
			if (userList.isEmpty() || userList.size() < 1) {
				if(swList.isEmpty()){
					logger.debug("parameters={}",parameters.keySet());
					parameters.put("nickName", userName);
					parameters.put("userName", userName);
					// The code is removed so it is not passed to insert, and the password is
					// replaced by CommonUtil.encryptPassword's result before the map becomes the
					// new row.
					parameters.remove("verifycode");
					parameters.put("password", CommonUtil.encryptPassword(password));
					User entity = entityDAO.insert(parameters);
					if (entity != null) {
						// A false result from rewardUserAccount throws with code 1012, and by then
						// the user row has already been inserted.
						if ((recommenderId != null) && !recommenderId.isEmpty()) {
							Boolean ruaflag = cu.rewardUserAccount(applicationContext, recommenderId);
							if(!ruaflag){
								throw new RollBackException("操作失败",1012);
							}
						}
						// Tables are initialized and the session filled only after the insert and
						// any reward have succeeded.
						cu.initializationTable(entity,applicationContext);
						List<User> uList = new ArrayList<User>();
						uList.add(entity);
						cu.packageTOMemory(uList,applicationContext.getHttpSession(), applicationContext);
					} else {
						throw new RollBackException("操作失败",1021);
					}
				}else{
					applicationContext.setMsg("用户名不合法");
					applicationContext.fail(1004);
				}
			} else {
				applicationContext.setMsg("用户名已存在");
				applicationContext.fail(1002);
			}
		} else {
			// One generic message covers every validation failure; the code in flag tells them
			// apart.
			applicationContext.setMsg("输入值不符合规定");
			applicationContext.fail(flag);
		}
	}

}
