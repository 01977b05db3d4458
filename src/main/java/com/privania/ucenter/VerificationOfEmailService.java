/*
 * Confirms an email address for a user who need not be logged in. It compares the submitted code
 * with one the context returns for the key "email:userId". Once format and code pass, it also
 * requires a userInfo row for the userId and that no user row has the address as userName, mobile
 * or email. It then updates the user with the request parameters and sets isEmailValidation to 1
 * on the userInfo row. Failures use 1003 for a bad format, 1025 for a wrong code, and 1014 for
 * every other rejection.
 */
package com.privania.ucenter;

import com.privania.entity.User;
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

/**
 * Requests are signed rather than AES-encrypted and no login is required, so userId is taken from
 * the request itself.
 */
@ServiceConfig(
act = "verificationOfEmailService",
importantParameters = {"email","userId", "encryptType", "verifycode"},
minorParameters={},
requestEncrypt = CryptEnum.SIGN,
parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP,
responseEncrypt =CryptEnum.PLAIN,
responseType = ResponseTypeEnum.NO_DATA_JSON,
terminalType = TerminalTypeEnum.WEB,
requireLogin = LoginEnum.NOT_REQUIRE,
description = "验证邮箱",
validateParameters  = {
				@Field(fieldName = "userId", fieldType = FieldTypeEnum.BIG_INT, description = "用户id"),
                @Field(fieldName = "email", fieldType = FieldTypeEnum.CHAR24, description = "邮箱"),
                @Field(fieldName = "verifycode", fieldType = FieldTypeEnum.CHAR36, description = "邮件中的验证码"),
                @Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型"),
                
                
        }
)
public class VerificationOfEmailService implements Service{
	private Logger logger = LogFactory.getInstance().getLogger(VerificationOfEmailService.class);
	@Override
	public void execute() {
		ApplicationContext applicationContext = ApplicationContext.CTX;
		String emailregEx = "^(\\w)+(\\.\\w+)*@(\\w)+((\\.\\w+)+)$";
		Map<String,String> parameters = applicationContext.getSimpleMapParameters();
		logger.debug("parameters={}",parameters.keySet());
		EntityDao<UserInfo> entityDAO = applicationContext.getEntityDAO("userInfo");
		EntityDao<User> userDAO = applicationContext.getEntityDAO("user");
		String email = parameters.get("email");
		String userId = parameters.get("userId");
		String emailVerifyCode = applicationContext.getCode(email + ":" + userId);
		// A missing or empty email returns with neither success nor fail called.
		if(email==null || email.isEmpty()){
		    return;
		}
		if(!email.matches(emailregEx)){
			applicationContext.setMsg("邮箱格式错误");
			applicationContext.fail(1003);
		}else if(emailVerifyCode == null || !emailVerifyCode.equals(parameters.get("verifycode"))){
			applicationContext.setMsg("验证码错误");
			applicationContext.fail(1025);
		}else{
		     List<Condition> conditionList = new ArrayList<Condition>(0);
		     Condition userIdCondition = new Condition("userId", ConditionTypeEnum.EQUAL, userId);
		     conditionList.add(userIdCondition);
		     List<UserInfo> entityList = entityDAO.inquireByCondition(conditionList);
		     String sql = "Select * from user where userName = ? or mobile = ? or email = ?";
		     Map<String,String> routeMap = new HashMap<String,String>(2, 1);
			 // Rows are not filtered by userId here, so an address already stored on this same
			 // user also counts as existing.
			 List<Map<String, String>> emailentityList = userDAO.executeQueryBySql(new String[]{"user"}, sql, new String[]{email, email, email}, routeMap );
		     // Both a missing userInfo row and an existing address lead to the 1014 branch.
		     if(null!=entityList&&!entityList.isEmpty()&&(null==emailentityList||emailentityList.isEmpty())){
		         // The whole parameter map goes to the user update: email, userId, verifycode and
		         // encryptType.
		         User userEntity = userDAO.update(parameters);
		         // These keys are added after the user update, so only the userInfo update
		         // receives userInfoId and isEmailValidation.
		         parameters.put("userInfoId", Long.toString(entityList.get(0).getUserInfoId()));
		         parameters.put("isEmailValidation", "1");//有效
		         UserInfo uiEntity = entityDAO.update(parameters);
		         // Both results are checked only after both updates have run.
		         if(userEntity==null || uiEntity==null){
					throw new RollBackException("操作失败");
				}
		     
		         applicationContext.success();
		     }else{
		    	 applicationContext.fail(1014);
		         applicationContext.setMsg("邮箱已存在");
		     }
		 }
		    
		}
		 
	}
