/*
 * Builds the profile response for the logged-in user from four entities, all queried with one
 * shared userId condition: userInfo, user, securityAnswer and userAccount. The userInfo row
 * supplies most fields, with iconURL prefixed by the upload URL. nickName comes from the user row,
 * and three flags, ispassword, isSecurityAnswer and isaccountPassword, report "1" or "0". A
 * missing userInfo or user row aborts with a RollBackException carrying the code held in flag.
 */
package com.privania.ucenter;

import com.privania.entity.SecurityAnswer;
import com.privania.entity.User;
import com.privania.entity.UserAccount;
import com.privania.entity.UserInfo;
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

@ServiceConfig(act = "inquireUserInfoList",
		importantParameters = { "session", "encryptType" }, requestEncrypt = CryptEnum.AES, parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, responseEncrypt = CryptEnum.AES, responseType = ResponseTypeEnum.MAP_DATA_JSON, terminalType = TerminalTypeEnum.WEB, requireLogin = LoginEnum.REQUIRE, returnParameters = {
		"nickName",
		"userInfoId", "userId","monthIncome","realName","idType","idNO","mobile",
		"email","sex","birthday","degree","school","isMarried",
		"address","industryType","companySize","postion","isIDNoValidation","isMobileValidation",
		"isEmailValidation","spreadLink","spreadDimissionCode","source","terminal",
		"iconURL","questionnaireScore","androidRegisterID","iphoneRegisterID","updateTime","createTime","ispassword","isSecurityAnswer","isaccountPassword" }, description = "查询用户详细信息", validateParameters = {
		@Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
		@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型"), })
public class InquireUserInfoService implements Service {
	private Logger logger = LogFactory.getInstance().getLogger(
			InquireUserInfoService.class);

	public void execute() {
		// Zero means both required rows were found; any other value is the error code thrown at
		// the end.
		int flag = 0;
		ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext.getSimpleMapParameters();
		logger.debug("parameters={}", parameters);
		EntityDao<UserInfo> entityDAO = applicationContext.getEntityDAO("userInfo");
		EntityDao<User> uentityDAO = applicationContext.getEntityDAO("user");
		EntityDao<SecurityAnswer> saentityDAO = applicationContext.getEntityDAO("securityAnswer");
		EntityDao<UserAccount> uaentityDAO = applicationContext.getEntityDAO("userAccount");
		List<Condition> conditionList = new ArrayList<Condition>(0);
		Condition userIdCondition = new Condition("userId",
				ConditionTypeEnum.EQUAL, Long.toString(applicationContext.getUserId()));
		conditionList.add(userIdCondition);
		// The single conditionList is reused for all four queries, so each of these entities is
		// filtered on its userId field.
		List<UserInfo> entityList = entityDAO.inquireByCondition(conditionList);
		List<User> userList = uentityDAO.inquireByCondition(conditionList);
		List<SecurityAnswer> saList = saentityDAO.inquireByCondition(conditionList);
		List<UserAccount> uaList = uaentityDAO.inquireByCondition(conditionList);
		if ((entityList == null) || (entityList.isEmpty())) {
			flag = 1009;
		}
		// This check runs after the userInfo check, so when both rows are missing the thrown code
		// is 1001, not 1009.
		if((null == userList) || (userList.isEmpty())){
			flag = 1001;
		}
	
		if (flag == 0) {
			// The entity is changed in memory before toMap, so the response carries the full URL.
			// If the stored iconURL is null, Java string concatenation yields the upload URL
			// followed by "null".
			entityList.get(0).setIconURL(
					applicationContext.getUploadURL()
							+ entityList.get(0).getIconURL());
			Map<String, String> resultMap = new HashMap<String, String>();
			String password = userList.get(0).getPassword();
			if (password != null && !password.isEmpty()) {
				resultMap.put("ispassword", "1");
			} else {
				resultMap.put("ispassword", "0");
			}
			// Security answers and userAccount rows are optional, so an empty or null list only
			// sets the flag to "0" and does not fail the request.
			if (saList != null && !saList.isEmpty()) {
				resultMap.put("isSecurityAnswer", "1");
			} else {
				resultMap.put("isSecurityAnswer", "0");
			}
			if (uaList != null && !uaList.isEmpty()) {
				// The flag stays 1 only if every account has a non-empty password. For example,
				// with two accounts where one password is empty, the result is "0"; with no
				// accounts, it is also "0".
				int uaflag = 1;
				for (int i = 0; i < uaList.size(); i++) {
							String accountPassword = uaList.get(i).getAccountPassword();
							if (null == accountPassword || accountPassword.isEmpty()) {
								uaflag = 0;
							}
						}
						resultMap.put("isaccountPassword", String.valueOf(uaflag));
					} else {
						resultMap.put("isaccountPassword", "0");
					}
			// nickName is put after putAll, so the user table's value wins over any nickName key
			// coming from userInfo.
			resultMap.putAll(entityList.get(0).toMap());
			resultMap.put("nickName", userList.get(0).getNickName());
			applicationContext.setMapData(resultMap);
			applicationContext.success();
		} else {
			throw new RollBackException("操作失败", flag);
		}
	}
}
