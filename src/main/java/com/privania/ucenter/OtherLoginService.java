/*
 * Logs a user in through a third-party account and creates the local user the first time that
 * account is seen. execute prefixes the account by provider type, looks the user up by that token
 * and type, and either reuses the match or calls insertUser, which inserts and initializes a new
 * user. Both paths end in CommonUtil.packageTOMemory with the current HTTP session. A provider
 * type other than "1" or "2" is rejected with code 1011, but only when no stored user matches.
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
import com.framework.utils.DateTimeUtils;
import com.frameworkLog.factory.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;

@ServiceConfig(act="otherLogin",importantParameters={"thirdPartyType","account","encryptType"}
,requestEncrypt= CryptEnum.SIGN,responseEncrypt=CryptEnum.PLAIN,
parametersWrapperType=ParameterWrapperTypeEnum.SIMPLE_MAP,
responseType=ResponseTypeEnum.MAP_DATA_JSON,
terminalType=TerminalTypeEnum.WEB,
requireLogin=LoginEnum.NOT_REQUIRE,
returnParameters={"session","key","userName","nickName"},
description="登录",
validateParameters={
@Field(fieldName = "account",fieldType = FieldTypeEnum.CHAR64,description = "第三方登录账号"),
@Field(fieldName = "thirdPartyType",fieldType = FieldTypeEnum.TYINT,description = "第三方类型1-新浪2-qq"),
@Field(fieldName = "sign",fieldType = FieldTypeEnum.CHAR1024,description = "签名验证"),
@Field(fieldName = "encryptType",fieldType = FieldTypeEnum.TYINT,description = "加密类型")
})
public class OtherLoginService implements Service{
	
	private Logger logger=LogFactory.getInstance().getLogger(OtherLoginService.class);

	// Reads the parameters and session from the shared ApplicationContext.CTX, so it only works
	// inside a request the framework has already set up.
	public void execute() {
		ApplicationContext applicationContext =ApplicationContext.CTX;
		CommonUtil cu= new CommonUtil();
		Map<String, String> parameters=applicationContext.getSimpleMapParameters();
		HttpSession httpSession=applicationContext.getHttpSession();
		String account=parameters.get("account");
		String thirdPartyType=parameters.get("thirdPartyType");
		// The prefix separates providers in the shared token column, e.g. account "12345" with
		// type "2" becomes token "qq_12345" and with type "1" becomes "wb_12345"; any other type
		// leaves the account unchanged.
		if(thirdPartyType.equals("2")){
			account="qq_"+account;
		}else if (thirdPartyType.equals("1")) {
			account="wb_"+account;
		}
		logger.debug("account={}", account);
		logger.debug("thirdPartyType={}",thirdPartyType);
		EntityDao<User> entityDAO =applicationContext.getEntityDAO("user");
		List<Condition> conditionList = new ArrayList<Condition>(1);
		// A stored user is found only when both the prefixed token and the type string match.
		Condition accountCondition = new Condition("token",ConditionTypeEnum.EQUAL, account);
		Condition thirdCondition = new Condition("thirdPartyType",ConditionTypeEnum.EQUAL, thirdPartyType);
		conditionList.add(accountCondition);
		conditionList.add(thirdCondition);
		List<User> userList = entityDAO.inquireByCondition(conditionList);
		
		// A null or empty result means the account is new; a non-empty result is passed whole to
		// packageTOMemory, even if it holds more than one user.
		if(userList!=null&&!userList.isEmpty()){
			cu.packageTOMemory(userList, httpSession, applicationContext);
		}else{
			Map<String,String>userMap= new HashMap<String,String>();

			// Both provider branches make the same call, so the branching only serves to turn away
			// unknown types.
			if(thirdPartyType.equals("2")){
				insertUser(userMap,account, thirdPartyType,entityDAO,httpSession,applicationContext);
			}else if(thirdPartyType.equals("1")){
				insertUser(userMap,account, thirdPartyType,entityDAO,httpSession,applicationContext);
			}else{
				applicationContext.setMsg("第三方登入方式有误");
				applicationContext.fail(1011);
			}
		}
	}
	
	// Builds the new user from the prefixed account alone: the token doubles as the nickname, and
	// the creation time is the current day from DateTimeUtils. A null insert result throws
	// RollBackException instead of reporting failure through the context.
	private void insertUser(Map<String,String>userMap,String account,String thirdPartyType,EntityDao<User>entityDAO,HttpSession httpSession,ApplicationContext applicationContext)throws RollBackException{
		userMap.put("nickName",account);
		userMap.put("token",account);
		userMap.put("thirdPartyType",thirdPartyType);
		userMap.put("createTime",DateTimeUtils.currentDay());
		User entity = entityDAO.insert(userMap);
		if(entity!=null){
			CommonUtil cu=new CommonUtil();
			// Runs only after a successful insert, because it needs the returned entity.
			cu.initializationTable(entity, applicationContext); //初始化第三方账号的个人信息
			List<User>uList=new ArrayList<User>(1);
			uList.add(entity);
			// The single new user is wrapped in a list because packageTOMemory takes the same list
			// form as the lookup path in execute.
			cu.packageTOMemory(uList, httpSession, applicationContext);
		}else{
			throw new RollBackException("操作失败");
		}
	}

}
