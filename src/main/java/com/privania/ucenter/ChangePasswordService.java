/*
 * Changes the logged-in user's login password. The user row is loaded by userId, and the submitted
 * oldpassword is passed through CommonUtil.encryptPassword and compared with the stored password.
 * On a match, the new password is stored in the same encrypted form through an update map keyed by
 * userId. The outcomes are 1013 for a wrong old password, 1001 for a missing user, and a
 * RollBackException when the update returns null.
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
import com.framework.exception.RollBackException;
import com.framework.service.api.Service;
import com.frameworkLog.factory.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

@ServiceConfig(act = "changePasswordService",
		importantParameters = { "session", "encryptType" , "password", "oldpassword"}, requestEncrypt = CryptEnum.AES, parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, responseEncrypt = CryptEnum.PLAIN, responseType = ResponseTypeEnum.NO_DATA_JSON, terminalType = TerminalTypeEnum.WEB, requireLogin = LoginEnum.REQUIRE, description = "修改密码", validateParameters = {
		@Field(fieldName = "password", fieldType = FieldTypeEnum.CHAR36, description = "密码"),
		@Field(fieldName = "oldpassword", fieldType = FieldTypeEnum.CHAR36, description = "旧密码"),
		@Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
		@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型"), })
public class ChangePasswordService implements Service {
	private Logger logger = LogFactory.getInstance().getLogger(
			ChangePasswordService.class);

	public void execute() {
		ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext.getSimpleMapParameters();
		// only the parameter names are logged, the values hold passwords
		logger.debug("parameters={}", parameters == null ? null : parameters.keySet());
		EntityDao<User> entityDAO = applicationContext.getEntityDAO("user");
		Long userId = applicationContext.getUserId();
		List<Condition> conditionList = new ArrayList<Condition>(1);
		Condition useridCondition = new Condition("userId",
				ConditionTypeEnum.EQUAL, String.valueOf(userId));
		conditionList.add(useridCondition);
		List<User> userList = entityDAO.inquireByCondition(conditionList);
		if ((userList != null) && (!userList.isEmpty())) {
			// Stored passwords are kept in encryptPassword form, which is the form LoginService
			// compares against, so both services must use the same function or users could no
			// longer log in after a change.
			if(userList.get(0).getPassword() != null && userList.get(0).getPassword().equals(CommonUtil.encryptPassword(parameters.get("oldpassword")))){
				Map<String, String> userMap = new HashMap<String, String>();
				// The userId comes from the loaded row; it equals the session user id because the
				// query filtered on it.
				userMap.put("userId", String.valueOf(userList.get(0).getUserId()));
				// Only the encrypted form is written, keeping the stored value comparable in this
				// check and in login.
				userMap.put("password", CommonUtil.encryptPassword(parameters.get("password")));
				User entity = entityDAO.update(userMap);
				if (entity == null) {
					throw new RollBackException("操作失败");
				}
				applicationContext.success();
			}else{
				applicationContext.setMsg("旧的密码不对");
				applicationContext.fail(1013);	
		
			}
		}else {
    		applicationContext.setMsg("用户不存在");
    		applicationContext.fail(1001);
    	}
	}

}
