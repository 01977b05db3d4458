/*
 * Reports whether an email address is still free. It looks up user rows where the address equals
 * userName, mobile or email, and returns flag "true" when none match and "false" when any do. Both
 * outcomes call success, so a caller learns the answer only from the flag, never from the result
 * status. No login is required.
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
import com.framework.service.api.Service;
import com.frameworkLog.factory.LogFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * 验证邮箱
 */
@ServiceConfig(
		act = "veriEmailRepeatService", 
		importantParameters = { "encryptType", "email" }, 
		requestEncrypt = CryptEnum.SIGN, 
		parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, 
		responseEncrypt = CryptEnum.PLAIN, 
		responseType = ResponseTypeEnum.MAP_DATA_JSON	, 
		terminalType = TerminalTypeEnum.WEB, 
		requireLogin = LoginEnum.NOT_REQUIRE, 
		returnParameters = { "flag" }, 
		description = "验证邮箱", 
		validateParameters = { 
				@Field(fieldName = "flag", fieldType = FieldTypeEnum.CHAR11, description = "验证结果"), 
				@Field(fieldName = "email", fieldType = FieldTypeEnum.CHAR24, description = "邮箱"), 
				@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型"), 
				} 
)
public class VerifyEmailRepeatService implements Service {
	private Logger logger = LogFactory.getInstance().getLogger(VerifyEmailRepeatService.class); 
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.framework.service.api.Service#execute()
	 */
	@Override
	public void execute() {
		ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext.getSimpleMapParameters();
		Map<String, String> resultMap = new HashMap<String, String>();
		// The whole parameter map, values included, goes to the debug log.
		logger.debug("parameters={}", parameters);
		String email = parameters.get("email");
		EntityDao<User> userDAO = applicationContext.getEntityDAO("user");
		// 按用户名、手机号或邮箱查询是否已被占用
		String sql = "Select * from user where userName = ? or mobile = ? or email = ?";
		Map<String, String> routeMap = new HashMap<String, String>(2, 1f);
		// The address is bound to all three placeholders. An address already stored as someone's
		// userName or mobile therefore also yields "false".
		List<Map<String, String>> userList = userDAO.executeQueryBySql(new String[] { "user" }, sql, new String[] { email, email, email }, routeMap);
		// A null result list is treated the same as no match.
		if (userList == null || userList.isEmpty()) {
			resultMap.put("flag", "true");
			applicationContext.setMapData(resultMap);
			applicationContext.success();
		} else {
			resultMap.put("flag", "false");
			applicationContext.setMapData(resultMap);
			applicationContext.success();
		}
	}
}
