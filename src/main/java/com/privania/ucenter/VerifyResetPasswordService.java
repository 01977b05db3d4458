/*
 * Resets a user's password from a mobile number and an SMS code, and needs no login. execute first
 * finds the user whose mobile equals the supplied one. It then reads the code held in the
 * application context under that mobile and compares it with verifiycode, ignoring case. On a
 * match it writes the encrypted password to that user through the entity DAO. The checks run in a
 * fixed order, and the first one that fails ends the call with its own number through fail.
 */
package com.privania.ucenter;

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
import com.framework.service.api.Service;
import com.frameworkLog.factory.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

@ServiceConfig(act = "resetPasswordService",  importantParameters = { "encryptType","mobile", "verifiycode","password" }, requestEncrypt = CryptEnum.SIGN, parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, responseEncrypt = CryptEnum.PLAIN, responseType = ResponseTypeEnum.MAP_DATA_JSON, terminalType = TerminalTypeEnum.WEB,requireLogin = LoginEnum.NOT_REQUIRE,
		description = "重置密码", validateParameters = {
				@Field(fieldName = "password", fieldType = FieldTypeEnum.CHAR36, description = "密码"),
				@Field(fieldName = "mobile", fieldType = FieldTypeEnum.CHAR11, description = "手机号"),
				@Field(fieldName = "verifiycode", fieldType = FieldTypeEnum.CHAR8, description = "验证码"),
				@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型") })
public class VerifyResetPasswordService implements Service {
	private Logger logger = LogFactory.getInstance().getLogger(
			VerifyResetPasswordService.class);

	public VerifyResetPasswordService() {
		super();
	}

	public void execute() {
		ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext
				.getSimpleMapParameters();
		// Only the parameter names are logged, so the plain password and code values never reach
		// the log.
		logger.debug("parameters={}", parameters.keySet());
		EntityDao<User> entityDAO = applicationContext.getEntityDAO("user");
		String mobile = parameters.get("mobile");
		String verifycode = parameters.get("verifiycode");
		// The password is encrypted before any check runs, and this encrypted form is what update
		// later stores.
		String password = CommonUtil.encryptPassword(parameters.get("password"));
		List<Condition> conditionList = new ArrayList<Condition>(1);
		Condition mobileCondition = new Condition("mobile",
				ConditionTypeEnum.EQUAL, mobile);
		conditionList.add(mobileCondition);
		List<User> entityList = entityDAO.inquireByCondition(conditionList);
		// A null or empty result means no user has this mobile, so the stored code is never read
		// and the call fails with 1023.
		if (entityList != null && !entityList.isEmpty()) {
			// The lookup key is the mobile, the same key the SMS sender services pass to putCode;
			// a missing or empty entry fails with 1032.
			String smsVerifyCode = applicationContext
					.getCode(mobile);
			if (smsVerifyCode != null && !smsVerifyCode.isEmpty()) {
				if (smsVerifyCode.equalsIgnoreCase(verifycode)) {
					// If several users share this mobile, only the first one returned gets the new
					// password.
					String userId = String.valueOf(entityList.get(0)
							.getUserId());
					Map<String, String> userMap = new HashMap<String, String>();
					userMap.put("userId", userId);
					userMap.put("password", password);
					// The map carries only userId and password; a null return counts as a failed
					// update and is reported as 1026.
					User user = entityDAO.update(userMap);
					if(user != null){
						applicationContext.success();
					}else{
						applicationContext.fail(1026);
					}
				} else {
					applicationContext.fail(1025);
				}
			} else {
				applicationContext.fail(1032);
			}
		} else {
			applicationContext.fail(1023);
		}

	}
}
