/*
 * Sets a new userName for the logged-in user, but only if no user row already has that value as
 * its userName, mobile or email. A missing or empty name fails with 1029, a taken name fails with
 * 1002, and a null update result throws RollBackException with code 1028.
 */
package com.privania.ucenter;

import com.privania.entity.User;
import com.framework.annotation.Field;
import com.framework.annotation.ServiceConfig;
import com.framework.context.ApplicationContext;
import com.framework.entity.dao.EntityDao;
import com.framework.enumeration.CryptEnum;
import com.framework.enumeration.FieldTypeEnum;
import com.framework.enumeration.LoginEnum;
import com.framework.enumeration.ParameterWrapperTypeEnum;
import com.framework.enumeration.ResponseTypeEnum;
import com.framework.enumeration.TerminalTypeEnum;
import com.framework.exception.RollBackException;
import com.framework.service.api.Service;
import com.frameworkLog.factory.LogFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * 手机端客户第一次修改用户名接口
 */
@ServiceConfig(act = "changeUserNameService",
		importantParameters = { "session", "encryptType" ,"userName"}, requestEncrypt = CryptEnum.AES, parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, responseEncrypt = CryptEnum.PLAIN, responseType = ResponseTypeEnum.NO_DATA_JSON, terminalType = TerminalTypeEnum.WEB, requireLogin = LoginEnum.REQUIRE, description = "手机端客户第一次修改用户名接口", validateParameters = {
		@Field(fieldName = "userName", fieldType = FieldTypeEnum.CHAR16, description = "用户名称"),
		@Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
		@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型"), })
public class ChangeUserNameService implements Service {
	private Logger logger = LogFactory.getInstance().getLogger(
			ChangeUserNameService.class);

	public void execute() {
		ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext.getSimpleMapParameters();
		logger.debug("parameters={}", parameters);
		String userName = parameters.get("userName");
		String userId = String.valueOf(applicationContext.getUserId());
		EntityDao<User> entityDAO = applicationContext.getEntityDAO("user");
		// The check runs before the query, so an empty name never reaches the database.
		if ((userName == null) || (userName.isEmpty())) {
			applicationContext.setMsg("必输值未输");
			applicationContext.fail(1029);
		} else {
			// The same value is bound to all three placeholders because login accepts any of the
			// three as an identifier. For example, if another user's email is "alice", the name
			// "alice" is rejected, since login could otherwise not tell the two users apart.
			String sql = "Select * from user where userName = ? or mobile = ? or email = ?";
			Map<String, String> routeMap = new HashMap<String, String>(2, 1);
			List<Map<String, String>> userList = entityDAO.executeQueryBySql(
					new String[] { "user" }, sql, new String[] { userName,
							userName, userName }, routeMap);
			// This amounts to "at least one row matched". The user's own row is not excluded, so
			// submitting one's current name, mobile or email also fails with 1002.
			if ((!userList.isEmpty()) && (userList.size() >= 1)) {
				applicationContext.setMsg("用户已存在");
				applicationContext.fail(1002);
			} else {
				// The update map carries userId as the row key and userName as the value to write.
				Map<String, String> userMap = new HashMap<String, String>();
					userMap.put("userId", userId);
					userMap.put("userName", userName);
					User user = entityDAO.update(userMap);
					if (user == null) {
						throw new RollBackException("操作失败",1028);
					}	
					applicationContext.success();
			}
		}
	}
}
