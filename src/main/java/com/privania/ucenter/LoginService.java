/*
 * Authenticates a user by identifier and password, where the identifier may match userName, mobile
 * or email. The password is converted with CommonUtil.encryptPassword and matched inside the same
 * SQL query. On a match, a User is built from the first result row's columns and handed to
 * CommonUtil.packageTOMemory along with the HTTP session and application context. Otherwise the
 * request fails with 1001. The service runs without login and uses a signed request.
 */
package com.privania.ucenter;

import com.privania.entity.User;
import com.privania.util.CommonUtil;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;

@ServiceConfig(act = "login",
		importantParameters = { "userName", "password", "encryptType" }, requestEncrypt = CryptEnum.SIGN, parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, responseEncrypt = CryptEnum.PLAIN, responseType = ResponseTypeEnum.MAP_DATA_JSON, terminalType = TerminalTypeEnum.WEB, requireLogin = LoginEnum.NOT_REQUIRE, returnParameters = {
		"session", "key", "userName","nickName" }, description = "登录", validateParameters = {
		@Field(fieldName = "userName", fieldType = FieldTypeEnum.CHAR36, description = "用户名"),
		@Field(fieldName = "password", fieldType = FieldTypeEnum.CHAR36, description = "密码"),
		@Field(fieldName = "sign", fieldType = FieldTypeEnum.CHAR1024, description = "签名验证"),
		@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型"), })
public class LoginService implements Service {
	private Logger logger = LogFactory.getInstance().getLogger(
			LoginService.class);

	public void execute() {
		ApplicationContext applicationContext = ApplicationContext.CTX;

		Map<String, String> parameters = applicationContext.getSimpleMapParameters();
		CommonUtil cu = new CommonUtil();
		HttpSession httpSession = applicationContext.getHttpSession();
		String userName = parameters.get("userName");
		// The password is converted before the query because the table stores it in
		// encryptPassword form, the same form ChangePasswordService writes.
		String password = CommonUtil.encryptPassword(parameters.get("password"));
		// Only userName is logged, so the password never appears in the logs.
		logger.debug("userName={}", userName);
		EntityDao<User> entityDAO = applicationContext.getEntityDAO("user");
		String sql = "Select * from user where (userName = ? or mobile = ? or email = ?) and password = ?";
		Map<String, String> routeMap = new HashMap<String, String>(2, 1);
		List<Map<String, String>> userList = entityDAO.executeQueryBySql(new String[] { "user" }, sql, new String[] {
				userName, userName, userName, password }, routeMap);
	    if ((userList != null) && (!userList.isEmpty())) {
	    // Only the first row is used; if the identifier matches more than one user, for example
	    // one user's userName equal to another's email, the database's row order decides which
	    // user logs in.
	    Map<String, String> map = userList.get(0);
	    List<User> uList = new ArrayList<User>();
	    User user = new User();
	    // Long.parseLong throws NumberFormatException if the userId column is missing or not
	    // numeric.
	    user.setUserId(Long.parseLong(map.get("userId")));
	    user.setNickName(map.get("nickName"));
	    user.setEmail(map.get("email"));
	    user.setToken(map.get("token"));
	    user.setMobile(map.get("mobile"));
	    user.setUserName(map.get("userName"));
	    uList.add(user);
	    // This method itself never sets the returned session, key, userName or nickName values; it
	    // only passes this one-element list, the session and the context on to packageTOMemory.
	    cu.packageTOMemory(uList, httpSession, applicationContext);
	} else {
		applicationContext.setMsg("用户名不存在");
		applicationContext.fail(1001);
	}
	}

}
