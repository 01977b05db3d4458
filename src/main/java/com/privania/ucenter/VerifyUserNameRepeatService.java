/*
 * Checks whether a user name is still free, and needs no login. execute runs one SQL query against
 * the user table through the entity DAO and returns a map with a single flag entry. Both outcomes
 * end in success, so callers must read flag rather than the success state.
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
 * 
 * 验证用户名是否已被使用的服务
 * 
 */
@ServiceConfig(act = "veriUserNameRepeatService", importantParameters = { "encryptType", "userName" }, requestEncrypt = CryptEnum.SIGN, parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, responseEncrypt = CryptEnum.PLAIN, responseType = ResponseTypeEnum.MAP_DATA_JSON, returnParameters = {"flag"}, terminalType = TerminalTypeEnum.WEB,requireLogin = LoginEnum.NOT_REQUIRE,
		description = "验证用户名", validateParameters = {
				@Field(fieldName = "flag", fieldType = FieldTypeEnum.CHAR11, description = "验证结果"),
				@Field(fieldName = "userName", fieldType = FieldTypeEnum.CHAR16, description = "用户名"),
				@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型") })
public class VerifyUserNameRepeatService implements Service {
	private Logger logger = LogFactory.getInstance().getLogger(
			VerifyUserNameRepeatService.class);

	public VerifyUserNameRepeatService() {
		super();
	}

	public void execute() {
		ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext
				.getSimpleMapParameters();
		Map<String,String> resultMap = new HashMap<String, String>();
		logger.debug("parameters={}", parameters);
		EntityDao<User> userDAO = applicationContext.getEntityDAO("user");
		String userName = parameters.get("userName");
		// The same value is matched against the userName, mobile and email columns, so a name
		// equal to some user's mobile or email also counts as taken.
		String sql = "Select * from user where userName = ? or mobile = ? or email = ?";
		// The map is passed empty; capacity 2 with load factor 1 lets two entries in before any
		// resize.
		Map<String,String> routeMap = new HashMap<String, String>(2,1f);
		// All three placeholders are bound to the same userName value, in the order the columns
		// appear in the query.
		List<Map<String,String>> userList = userDAO.executeQueryBySql(new String[]{"user"}, sql,  new String[]{userName,userName,userName}, routeMap);
		// flag "false" means at least one row matched, so the name is taken. "true" means none
		// matched, and a null result is treated the same as no rows.
		if(userList != null && !userList.isEmpty()){
			//用户名重复
			resultMap.put("flag", "false");
			applicationContext.setMapData(resultMap);
			applicationContext.success();
		}else{
			resultMap.put("flag", "true");
			applicationContext.setMapData(resultMap);
			applicationContext.success();
		}
		

	}
}
