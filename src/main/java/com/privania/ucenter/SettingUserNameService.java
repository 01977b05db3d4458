/*
 * Lets a logged-in user set a user name, an email and a password on their existing row. execute
 * checks the email format and the password length. It then refuses a user name or email already
 * present in any of the userName, mobile or email columns. Finally it updates the caller's row,
 * identified through applicationContext.getUserId. A successful update puts the returned entity
 * into the context and reports success, and a null update throws RollBackException.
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
import com.framework.exception.RollBackException;
import com.framework.service.api.Service;
import com.frameworkLog.factory.LogFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

@ServiceConfig(act="settingUserNameService",importantParameters = {"session", "encryptType", "userName", "password", "email"}, requestEncrypt = CryptEnum.AES, responseEncrypt = CryptEnum.PLAIN,
	parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, responseType = ResponseTypeEnum.NO_DATA_JSON, terminalType = TerminalTypeEnum.WEB, requireLogin = LoginEnum.REQUIRE,
	description = "第三方注册用户填写信息",
	validateParameters = { 
			@Field(fieldName = "userName", fieldType = FieldTypeEnum.CHAR36, description = "用户名称"),
			@Field(fieldName = "password", fieldType = FieldTypeEnum.CHAR36, description = "密码"),
			@Field(fieldName = "email", fieldType = FieldTypeEnum.CHAR36, description = "邮箱"),
			@Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
			@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型")})
public class SettingUserNameService implements Service{

	private Logger logger =LogFactory.getInstance().getLogger(SettingUserNameService.class);
	public void execute() {
		String emailregEx = "^(\\w)+(\\.\\w+)*@(\\w)+((\\.\\w+)+)$";
		int flag = 0;
		ApplicationContext applicationContext =ApplicationContext.CTX;
		Map<String,String>parameters=applicationContext.getSimpleMapParameters();
		String email=parameters.get("email");
		String userName =parameters.get("userName");
		String password=parameters.get("password");
		// An absent or empty email skips the format check; a present one such as "a@host" fails,
		// because the domain needs at least one dot part.
		if (email != null && !email.isEmpty()&&flag == 0) {
			if (!email.matches(emailregEx)) {
				flag = 1003;
			}
		}
		// Checked regardless of the email result, so a short password replaces code 1003 with
		// 1017.
		if (password.length() < 6) {
			flag = 1017;
		}
		if(flag==0){
			EntityDao<User>entityDAO=applicationContext.getEntityDAO("user");
			// Each value is checked against all three columns, so a user name equal to someone's
			// email also counts as taken.
			String sql = "Select * from user where userName = ? or mobile = ? or email = ?";// 查询是否重复
			Map<String, String> routeMap = new HashMap<String, String>(2, 1);
			List<Map<String, String>> userList = entityDAO.executeQueryBySql(new String[] { "user" }, sql,new String[] { userName, userName, userName }, routeMap);
			List<Map<String, String>> emailList = entityDAO.executeQueryBySql(new String[] { "user" }, sql,new String[] { email, email, email }, routeMap);
			// The user name check comes first, so when both are taken only 1002 is reported.
			if (userList != null && !userList.isEmpty()) {
				applicationContext.setMsg("用户名已注册");
				applicationContext.fail(1002);
			} else if(emailList != null && !emailList.isEmpty()){
				applicationContext.setMsg("邮箱已注册");
				applicationContext.fail(1014);
			}else{
			// The row is chosen by the session user's id, and the nickname is set to the new user
			// name.
			parameters.put("userId",String.valueOf(applicationContext.getUserId()));
			parameters.put("nickName", parameters.get("userName"));
			// Only the hashed password is written, and the whole parameter map, now with userId
			// added, goes to update.
			parameters.put("password", CommonUtil.encryptPassword(password));
			User entity =entityDAO.update(parameters);
			if(null != entity){	
			applicationContext.setEntityData(entity);
			applicationContext.success();
			}else{
				throw new RollBackException("操作失败");
			}
			}
		}else {
			// One message covers both format failures; flag holds 1003 or 1017.
			applicationContext.setMsg("输入值的格式有问题");
			applicationContext.fail(flag);
		}
	}

}
