/*
 * Updates the logged-in user's userInfo row from the profile fields sent with the request. The
 * session user's id selects the row, and its userInfoId is added to the parameter map. That whole
 * map is then passed to the DAO update. A missing row ends the call with code 1009 and a message,
 * and a null update result throws RollBackException with code 1010. Otherwise the updated entity
 * is placed in the context and success is reported.
 */
package com.privania.ucenter;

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
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Registers act "updateUserInfo" for logged-in web callers sending AES-encrypted requests. session
 * and encryptType are the important parameters and the profile fields are minor ones, each
 * declared with a type such as TYINT, DATE or CHAR11.
 */
@ServiceConfig(
act = "updateUserInfo",
importantParameters = {"session", "encryptType"},
minorParameters={"monthIncome","realName","sex","birthday","degree","school","isMarried","address","industryType","companySize","postion", "terminal"},
requestEncrypt = CryptEnum.AES,
parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP,
responseEncrypt =CryptEnum.PLAIN,
responseType = ResponseTypeEnum.NO_DATA_JSON,
terminalType = TerminalTypeEnum.WEB,
requireLogin = LoginEnum.REQUIRE,
description = "修改用户信息",
validateParameters  = {
        @Field(fieldName = "monthIncome", fieldType = FieldTypeEnum.TYINT, description = "月收入"),
                @Field(fieldName = "realName", fieldType = FieldTypeEnum.CHAR11, description = "真实姓名"),
                @Field(fieldName = "sex", fieldType = FieldTypeEnum.TYINT, description = "性别-1- 默认 0-女 1-男"),
                @Field(fieldName = "birthday", fieldType = FieldTypeEnum.DATE, description = "出生日期"),
                @Field(fieldName = "degree", fieldType = FieldTypeEnum.TYINT, description = "学历数据字典"),
                @Field(fieldName = "school", fieldType = FieldTypeEnum.CHAR36, description = "毕业院校"),
                @Field(fieldName = "isMarried", fieldType = FieldTypeEnum.TYINT, description =
                                "婚姻状况-1默认 0-未婚1-已婚2-离异 "
        ),
                @Field(fieldName = "address", fieldType = FieldTypeEnum.CHAR64, description = "居住地"),
                @Field(fieldName = "industryType", fieldType = FieldTypeEnum.TYINT, description = "公司行业数据字典"),
                @Field(fieldName = "companySize", fieldType = FieldTypeEnum.TYINT, description = "公司规模数据字典"),
                @Field(fieldName = "postion", fieldType = FieldTypeEnum.CHAR32, description = "职位"),
                @Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
                @Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型"),
                
                
                
        }
)
public class UpdateUserInfoService implements Service{
	private Logger logger = LogFactory.getInstance().getLogger(UpdateUserInfoService.class);
	@Override
	public void execute() {
	    // Zero means no error so far; any other value is the code later passed to fail.
	    int flag = 0;
		ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String,String> parameters = applicationContext.getSimpleMapParameters();
		EntityDao<UserInfo> entityDAO = applicationContext.getEntityDAO("userInfo");
		 logger.debug("parameters={}",parameters);
		 // The user id comes from the session context, not from the request parameters, so the
		 // lookup is always for the caller's own userInfo row.
		 Condition userInfoCondition = new Condition("userId", ConditionTypeEnum.EQUAL, Long.toString(applicationContext.getUserId()));
		 List<Condition> uiconditionList = new ArrayList<Condition>(1);
		 uiconditionList.add(userInfoCondition);
		 List<UserInfo> uientityList = entityDAO.inquireByCondition(uiconditionList);
		 // When several rows match, only the first row's userInfoId is used. Putting it into
		 // parameters overwrites any userInfoId the request carried.
		 if(uientityList.size()>0){
		     parameters.put("userInfoId", Long.toString(uientityList.get(0).getUserInfoId()));
		 }else{
		     flag = 1009;
		 }
		 if(flag==0){
		     // Besides userInfoId, the map still holds session, encryptType and whichever profile
		     // fields were sent; the DAO's update decides which of these keys it writes.
		     UserInfo entity = entityDAO.update(parameters);
		    // A null return from update is treated as failure and raised with code 1010 instead of
		    // calling fail.
		    if(null==entity){
		        throw new RollBackException("操作失败",1010);
		     }
		     applicationContext.setEntityData(entity);
		     applicationContext.success();
		 }else{
		     // Code 1009 is used when no userInfo row exists for the session user.
		     applicationContext.setMsg("用户初始化不成功，用户信息不存在");
		     applicationContext.fail(flag);
		 }
		    
		}
		 
	}
