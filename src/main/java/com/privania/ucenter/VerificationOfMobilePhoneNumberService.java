/*
 * Binds a verified mobile number to the logged-in user. execute compares the SMS code stored in
 * the context for the submitted number with the "verifiycode" parameter, checks the number's
 * format, and requires that the user has a userInfo row and that no user row already holds the
 * number as userName, mobile or email. It then writes the number to both the user and userInfo
 * rows and marks the mobile as validated. Outcomes go out through the context's fail or success
 * calls, and a null result from either update raises RollBackException. addIntegration and
 * intoTable form a separate path that finds or builds the user's points account, credits it by 10
 * and records a flow entry.
 */
package com.privania.ucenter;

import com.privania.entity.IntegrationAccount;
import com.privania.entity.IntegrationFlow;
import com.privania.entity.User;
import com.privania.entity.UserInfo;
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

/**
 * 验证手机号是否存在服务
 */
@ServiceConfig(
		act = "verificationOfMobilePhoneNumberService", 
		importantParameters = { "session", "encryptType", "verifiycode" }, 
		minorParameters = { "mobile" }, //非关键参数
		requestEncrypt = CryptEnum.AES, 
		parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, 
		responseEncrypt = CryptEnum.PLAIN, 
		responseType = ResponseTypeEnum.NO_DATA_JSON	, 
		terminalType = TerminalTypeEnum.WEB, 
		requireLogin = LoginEnum.REQUIRE, 
		description = "验证电话号码", 
		validateParameters = { 
				@Field(fieldName = "verifiycode", fieldType = FieldTypeEnum.CHAR8, description = "手机号"), 
				@Field(fieldName = "mobile", fieldType = FieldTypeEnum.CHAR11, description = "手机号"), 
				@Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
				@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型"), 
				} 
)
public class VerificationOfMobilePhoneNumberService implements Service {
	private Logger logger = LogFactory.getInstance().getLogger(VerificationOfMobilePhoneNumberService.class); 
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.framework.service.api.Service#execute()
	 */
	@Override
	public void execute() {
		ApplicationContext applicationContext = ApplicationContext.CTX;
		// The pattern needs 11 digits: a leading 1, a second digit from 3, 4, 5, 7, 8 or 9, then
		// nine more. For example, "13912345678" matches, while "12912345678" fails on its second
		// digit.
		String modileregEx = "^1[345789]\\d{9}$";
		Map<String, String> parameters = applicationContext.getSimpleMapParameters();
		// Only the key names are logged, so values such as the session and the verify code stay
		// out of the debug log.
		logger.debug("parameters={}", parameters.keySet());
		EntityDao<UserInfo> entityDAO = applicationContext.getEntityDAO("userInfo");
		EntityDao<User> userDAO = applicationContext.getEntityDAO("user");
		// The user id comes from the logged-in session, not from the parameters, so a request can
		// only change the caller's own rows.
		String userId = Long.toString(applicationContext.getUserId());
		String mobile = parameters.get("mobile");
		String verifycode = parameters.get("verifiycode");
		// The stored code is looked up by mobile number, so it must be one that was issued for
		// this same number.
		String smsCode = applicationContext.getCode(mobile);
		
		// A missing or empty stored code gives 1027 before the submitted code is examined.
		if (smsCode == null || smsCode.isEmpty()) {
			applicationContext.fail(1027);
		}else{
			// The comparison ignores case. A null submitted code compares unequal and gives 1025.
			if (smsCode.equalsIgnoreCase(verifycode)) {
				if ( mobile != null && !mobile.isEmpty()) {
					if (mobile.matches(modileregEx)) {
						
						List<Condition> conditionList = new ArrayList<Condition>(0);
						Condition userIdCondition = new Condition("userId", ConditionTypeEnum.EQUAL, userId);
						conditionList.add(userIdCondition);
						// This lookup supplies the userInfoId that the userInfo update below
						// needs.
						List<UserInfo> entityList = entityDAO.inquireByCondition(conditionList);//UserInfo entity

						String sql = "Select * from user where userName = ? or mobile = ? or email = ?";
						Map<String, String> routeMap = new HashMap<String, String>(2, 1f);
						
						// The one number is bound to all three placeholders, so a match in
						// userName, mobile or email counts as taken. The route map is passed
						// empty.
						List<Map<String, String>> mobileentityList = userDAO.executeQueryBySql(new String[] { "user" }, sql, new String[] { mobile, mobile, mobile }, routeMap);
						
						// Both conditions must hold. When the user has no userInfo row, the same
						// 1015 "number exists" result is returned.
						if (entityList != null && !entityList.isEmpty() && (mobileentityList == null || mobileentityList.isEmpty()) ) {
							Map<String, String> userMap = new HashMap<String, String>();
							userMap.put("userId",Long.toString(applicationContext.getUserId()));
							userMap.put("mobile", mobile);
							
							User userEntity = userDAO.update(userMap);
							
							Map<String, String> userInfoMap = new HashMap<String, String>();
							userInfoMap.put("userId",Long.toString(applicationContext.getUserId()));
							userInfoMap.put("mobile", mobile);
							// Only the first userInfo row's id is used, so the update targets that
							// row.
							userInfoMap.put("userInfoId", Long.toString(entityList.get(0).getUserInfoId()));
							// "1" marks the mobile as validated on the userInfo row.
							userInfoMap.put("isMobileValidation", "1");
							UserInfo uiEntity = entityDAO.update(userInfoMap);
							if (null != userEntity && null != uiEntity) {
								applicationContext.success();
							} else {
								throw new RollBackException("操作失败");
							}
						}else{
							applicationContext.fail(1015);
							applicationContext.setMsg("号码已存在");
						} 
					} else {
						applicationContext.setMsg("号码格式错误");
						applicationContext.fail(1005);
					}
				}
			}else{
				applicationContext.fail(1025);
			}
		}
	}

	
	/**
	 * 添加积分
	 */
	public void addIntegration(ApplicationContext applicationContext, String actionType) {
		// Looks up the caller's points account by userId and passes it to intoTable, which reads
		// index 0 of the list it gets.
		CommonUtil cu = new CommonUtil();
		EntityDao<IntegrationFlow> ifDAO = applicationContext.getEntityDAO("integrationFlow");
		EntityDao<IntegrationAccount> iaDAO = applicationContext.getEntityDAO("integrationAccount");
		Map<String, String> ifMap = new HashMap<String, String>();
		Map<String, String> iaMap = new HashMap<String, String>();
		/**
		 * 检查该用户是否开立过积分账户
		 */
		List<Condition> iaconditionList = new ArrayList<Condition>(1);
		Condition iaCondition = new Condition("userId", ConditionTypeEnum.EQUAL,
				Long.toString(applicationContext.getUserId()));
		iaconditionList.add(iaCondition);
		List<IntegrationAccount> iaList = iaDAO.inquireByCondition(iaconditionList);
		// With no existing account, one is built through CommonUtil and wrapped in a one-element
		// list so that intoTable can read it the same way.
		if (iaList == null || iaList.isEmpty()) {
			User user = new User();
			user.setUserId(applicationContext.getUserId());
			IntegrationAccount ia = cu.integratuinAccountInitalization(applicationContext, user);
			List<IntegrationAccount> integrationList = new ArrayList<IntegrationAccount>(1);
			integrationList.add(ia);
			intoTable(integrationList, iaMap, iaDAO, ifMap, actionType, applicationContext, ifDAO);
		} else {
			intoTable(iaList, iaMap, iaDAO, ifMap, actionType, applicationContext, ifDAO);
		}
	}
	
	/**
	 * 积分账户加10分并记录积分流水
	 */
	public void intoTable(List<IntegrationAccount> iaList, Map<String, String> iaMap, EntityDao<IntegrationAccount> iaDAO,
			Map<String, String> ifMap, String actionType, ApplicationContext applicationContext,
			EntityDao<IntegrationFlow> ifDAO) throws RollBackException {
		// Only the first account in the list is used.
		Long integrationAccountId = iaList.get(0).getIntegrationAccountId();
		Long integrationBalance = iaList.get(0).getIntegrationBalance();
		iaMap.put("integrationAccountId", Long.toString(integrationAccountId));
		// The stored balance becomes the old balance plus 10. For example, 40 becomes 50.
		iaMap.put("integrationBalance", Long.toString(integrationBalance + 10));
		IntegrationAccount ia = iaDAO.update(iaMap);
		ifMap.put("operateTime", DateTimeUtils.currentDay());
		// currentBalance records the balance before the credit (40 in the example above), and
		// integrationAmount records the 10 added.
		ifMap.put("currentBalance", Long.toString(integrationBalance));
		ifMap.put("actionType", actionType);
		ifMap.put("integrationAmount", "10");
		ifMap.put("integrationAccountId", Long.toString(integrationAccountId));
		ifMap.put("userId", Long.toString(applicationContext.getUserId()));
		IntegrationFlow iflow = ifDAO.insert(ifMap);
		// Success needs both the account update and the flow insert to return a row; otherwise
		// RollBackException is thrown.
		if (ia != null && iflow != null) {
			applicationContext.success();
		} else {
			throw new RollBackException("操作失败");
		}
	}

}
