/*
 * Sets the payment password on every account of the logged-in user after confirming their login
 * password. execute hashes the submitted login password and compares it with the stored one. It
 * then loads all UserAccount rows with the same userId and updates each with the new
 * accountPassword, filling in a missing account number along the way. Failure codes go through
 * applicationContext.fail, and a failed account update throws RollBackException.
 */
package com.privania.ucenter;

import com.privania.entity.User;
import com.privania.entity.UserAccount;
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

@ServiceConfig(act="updateAccountPasswordService",importantParameters = {"session", "encryptType", "password", "accountPassword"}, requestEncrypt = CryptEnum.AES, responseEncrypt = CryptEnum.PLAIN,
	parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, responseType = ResponseTypeEnum.NO_DATA_JSON, terminalType = TerminalTypeEnum.WEB, requireLogin = LoginEnum.REQUIRE,
	description = "设置支付密码",
	validateParameters = { 
			@Field(fieldName = "password", fieldType = FieldTypeEnum.CHAR36, description = "登入密码"),
			@Field(fieldName = "accountPassword", fieldType = FieldTypeEnum.CHAR36, description = "支付密码"),
			@Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
			@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型")})
public class UpdateAccountPasswordService implements Service{

	private Logger logger =LogFactory.getInstance().getLogger(UpdateAccountPasswordService.class);
	@Override
	public void execute() {
		int flag=0;
		ApplicationContext applicationContext =ApplicationContext.CTX;
		Map<String,String>parameters=applicationContext.getSimpleMapParameters();
		logger.debug("parameters={}",parameters.keySet());
		EntityDao<UserAccount>entityDAO=applicationContext.getEntityDAO("userAccount");
		EntityDao<User>userentityDAO=applicationContext.getEntityDAO("user");
		String userId = String.valueOf(applicationContext.getUserId());
		// Hashing the input first lets it be compared with the stored hash; the comparison below
		// ignores case.
		String password=CommonUtil.encryptPassword(parameters.get("password"));
		String accountPassword=parameters.get("accountPassword");
		List<Condition>conditionList= new ArrayList<Condition>(1);
		Condition userIdCondition =new Condition("userId",ConditionTypeEnum.EQUAL,userId);
		conditionList.add(userIdCondition);
		// The user is looked up by the id from the logged-in session, not by any request
		// parameter.
		List<User>userList =userentityDAO.inquireByCondition(conditionList);
		if((userList!=null)&&(!userList.isEmpty())){
			String dataPassword =userList.get(0).getPassword();
			// A stored password that is null fails with 1030, as does a mismatch; no user row at
			// all gives 1001.
			if(dataPassword==null||!dataPassword.equalsIgnoreCase(password)){
				flag=1030;
			}
		}else{
			flag=1001;
		}
		if(flag==0){
			// Reuses the same userId condition, now against the userAccount entity.
			List<UserAccount>uaList=entityDAO.inquireByCondition(conditionList);
			if((uaList!=null)&&(!uaList.isEmpty())){
				for(int i=0;i<uaList.size();i++){
					// A fresh map per account keeps one account's number from leaking into the
					// next update.
					Map<String,String>accountMap=new HashMap<String,String>();
					String accountNo =uaList.get(i).getAccountNo();
					if((accountNo==null)||(accountNo.isEmpty())){
						// A missing account number is derived by adding the account id to a fixed
						// base, e.g. accountId 42 gives 622600000000000042; an existing number is
						// not put into the map.
						accountNo=String.valueOf(622600000000000000L+uaList.get(i).getAccountId());
						accountMap.put("accountNo", accountNo);
					}
					String accountId=String.valueOf(uaList.get(i).getAccountId());
					accountMap.put("accountId",accountId);
					// Each update map carries the account id plus the new payment password.
					accountMap.put("accountPassword",accountPassword);
					UserAccount uaentity=entityDAO.update(accountMap);
					// A null result from any single update throws with code 1010 and stops the
					// loop, so success is reported only after every account has updated.
					if(uaentity==null){
						throw new RollBackException("操作失败",1010);
					}
				}
				applicationContext.success();
			}else{
				// A user with no accounts gets 1022 and nothing is written.
				applicationContext.fail(1022);
			}
		}else{
			applicationContext.fail(flag);
		}
	}

}
