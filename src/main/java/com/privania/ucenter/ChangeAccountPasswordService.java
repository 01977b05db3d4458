/*
 * Changes the payment password on every userAccount row of the logged-in user. All rows are loaded
 * by userId, and the submitted oldaccountPassword is checked against the first row's stored
 * accountPassword. On a match, each row is updated through a map keyed by accountId. A wrong old
 * password fails with 1013, a user with no accounts fails with 1022, and any update returning null
 * throws RollBackException.
 */
package com.privania.ucenter;

import com.privania.entity.UserAccount;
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

/**
 * 修改支付密码
 */
@ServiceConfig(act = "changeAccountPasswordService",
		importantParameters = { "session", "encryptType" , "accountPassword", "oldaccountPassword"}, requestEncrypt = CryptEnum.AES, parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, responseEncrypt = CryptEnum.PLAIN, responseType = ResponseTypeEnum.NO_DATA_JSON, terminalType = TerminalTypeEnum.WEB, requireLogin = LoginEnum.REQUIRE, description = "修改支付密码", validateParameters = {
		@Field(fieldName = "accountPassword", fieldType = FieldTypeEnum.CHAR36, description = "支付密码"),
		@Field(fieldName = "oldaccountPassword", fieldType = FieldTypeEnum.CHAR36, description = "旧支付密码"),
		@Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
		@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型"), })
public class ChangeAccountPasswordService implements Service {
	private Logger logger = LogFactory.getInstance().getLogger(
			ChangeAccountPasswordService.class);

	public void execute() {
		ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext.getSimpleMapParameters();
		// only the parameter names are logged, the values hold passwords
		logger.debug("parameters={}", parameters == null ? null : parameters.keySet());
		EntityDao<UserAccount> entityDAO = applicationContext.getEntityDAO("userAccount");
		Long userId = applicationContext.getUserId();
		List<Condition> conditionList = new ArrayList<Condition>(1);
		Condition useridCondition = new Condition("userId",
				ConditionTypeEnum.EQUAL, String.valueOf(userId));
		conditionList.add(useridCondition);
		List<UserAccount> uaList = entityDAO.inquireByCondition(conditionList);
		if ((uaList != null) && (!uaList.isEmpty())) {
			// The stored value is compared directly with the parameter as received, with no
			// encryptPassword step, and a null stored password always counts as a mismatch. Only
			// the first row is checked; for example, with two accounts, both are rewritten when
			// the first one's password matches.
			if(uaList.get(0).getAccountPassword() != null && uaList.get(0).getAccountPassword().equals( parameters.get("oldaccountPassword"))){
				for(int i = 0; i <uaList.size();i++){
					Map<String, String> accountMap = new HashMap<String, String>();
					// accountId identifies the row to update; without it the DAO has no key for
					// the change.
					accountMap.put("accountId", String.valueOf(uaList.get(i).getAccountId()));
					accountMap.put("accountPassword", parameters.get("accountPassword"));
					UserAccount entity = entityDAO.update(accountMap);
					// A null result is treated as a failed write and stops the loop, so later rows
					// are not attempted.
					if (entity == null) {
						throw new RollBackException("操作失败");
					}
					applicationContext.success();	
				}
			}else{
				applicationContext.setMsg("旧的密码不对");
				applicationContext.fail(1013);	
		
			}
		}else{
			applicationContext.fail(1022);
		}
	}
}
