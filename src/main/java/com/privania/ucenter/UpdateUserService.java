/*
 * Updates the logged-in user's account fields and copies the stored mobile and email into that
 * user's userInfo row. Mobile, email and userName are checked in that order, for format and for
 * use by another account through isTaken. The first failing check sets the code, and the flag==0
 * guards skip all later checks. When every check passes, password, token, thirdPartyType and
 * recommenderId are dropped from the parameters before the user is updated. The user's userInfo
 * row is then found by userId and updated, and a null update or a missing row throws
 * RollBackException.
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Registers act "updateUser" for logged-in web callers with AES-encrypted requests; account fields
 * are all optional minor parameters.
 */
@ServiceConfig(
act = "updateUser",
importantParameters = {"session", "encryptType"},
minorParameters={"nickName", "userName", "password", "token", "thirdPartyType", "recommenderId", "email", "mobile"},
requestEncrypt = CryptEnum.AES,
parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP,
responseEncrypt =CryptEnum.PLAIN,
responseType = ResponseTypeEnum.NO_DATA_JSON,
terminalType = TerminalTypeEnum.WEB,
requireLogin = LoginEnum.REQUIRE,
description = "修改用户",
validateParameters  = {
				
				@Field(fieldName = "nickName", fieldType = FieldTypeEnum.CHAR11, description = "昵称"),
                @Field(fieldName = "userName", fieldType = FieldTypeEnum.CHAR16, description = "用户名称"),
                @Field(fieldName = "password", fieldType = FieldTypeEnum.CHAR16, description = "密码"),
                @Field(fieldName = "token", fieldType = FieldTypeEnum.CHAR64, description = ""),
                @Field(fieldName = "thirdPartyType", fieldType = FieldTypeEnum.TYINT, description = "第三方类型1-新浪2-qq"),
                @Field(fieldName = "recommenderId", fieldType = FieldTypeEnum.BIG_INT, description = "推荐人"),
                @Field(fieldName = "email", fieldType = FieldTypeEnum.CHAR36, description = "邮箱"),
                @Field(fieldName = "mobile", fieldType = FieldTypeEnum.CHAR11, description = "手机号"),
                @Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
                @Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型"),
                
                
                
        }
)
public class UpdateUserService implements Service{
	private Logger logger = LogFactory.getInstance().getLogger(UpdateUserService.class);
	@Override
	public void execute() {
	    // 0 means valid so far. The other values are 1005 for a bad mobile, 1015 for a taken
	    // mobile, 1003 for a bad email, 1014 for a taken email and 1002 for a taken userName.
	    int flag = 0;
	    // Accepts exactly 11 digits starting with 1 and a second digit of 3, 4, 5, 7, 8 or 9. For
	    // example, "13812345678" matches, "12812345678" fails on the second digit, and
	    // "1381234567" fails because it has only 10 digits.
	    String modileregEx = "^1[345789]\\d{9}$";
		
		String emailregEx = "^(\\w)+(\\.\\w+)*@(\\w)+((\\.\\w+)+)$";
		
		ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String,String> parameters = applicationContext.getSimpleMapParameters();
		 logger.debug("parameters={}",parameters.keySet());
		String mobile = parameters.get("mobile");
		String email = parameters.get("email");
		String userName = parameters.get("userName");
		// A null or empty mobile skips both checks, so an omitted field is never rejected.
		if(mobile!=null && !mobile.isEmpty()){
		    if(flag==0 &&!mobile.matches(modileregEx)){
		        flag = 1005;
		    }else if(flag==0 && isTaken(applicationContext, mobile)){
		        flag = 1015;
		    }
		}
		if(email!=null && !email.isEmpty()){
		    if(flag==0 &&!email.matches(emailregEx)){
                flag = 1003;
            }else if(flag==0 && isTaken(applicationContext, email)){
                flag = 1014;
            }
		}
		// userName has no format rule; only its use by another account is checked.
		if(flag==0 && userName!=null && !userName.isEmpty() && isTaken(applicationContext, userName)){
		    flag = 1002;
		}
		 if(flag==0){
		     // Writes the session user's id into the map, overwriting any userId the request sent.
		     parameters.put("userId", Long.toString(applicationContext.getUserId()));
		     EntityDao<User> entityDAO = applicationContext.getEntityDAO("user");
		     EntityDao<UserInfo> uiDAO = applicationContext.getEntityDAO("userInfo");
		     // 密码、推荐人和第三方账号不在此修改
		     parameters.keySet().removeAll(Arrays.asList("password", "token", "thirdPartyType", "recommenderId"));
		     // The map now holds session, encryptType and userId, plus whichever of nickName,
		     // userName, email and mobile were sent.
		     User entity = entityDAO.update(parameters);
		     if(null==entity){
		         throw new RollBackException("操作失败");
		     }
		     // The userInfo row is located with the id read back from the updated User, and a
		     // missing row throws instead of reporting a fail code.
		     Condition userInfoCondition = new Condition("userId", ConditionTypeEnum.EQUAL, Long.toString(entity.getUserId()));
		     List<Condition> uiconditionList = new ArrayList<Condition>(1);
		     uiconditionList.add(userInfoCondition);
		     List<UserInfo> uientityList = uiDAO.inquireByCondition(uiconditionList);
		     if(uientityList.size()<=0){
		         throw new RollBackException("操作失败");
		     }
		     // A fresh map is used, so the userInfo update sees only userInfoId, mobile and email.
		     // Both values are read from the User returned by update, not from the request.
		     Map<String, String> uiMap = new HashMap<String, String>();
		     uiMap.put("userInfoId", Long.toString(uientityList.get(0).getUserInfoId()));
		     uiMap.put("mobile", entity.getMobile());
		     uiMap.put("email", entity.getEmail());
		     UserInfo ui = uiDAO.update(uiMap);
			 if(ui==null){
					throw new RollBackException("操作失败");
				}
		     applicationContext.success();
		 }else{
		     
		     // Reports the first failing validation code; no message is set on this path.
		     applicationContext.fail(flag);
		 }
		    
		}

	/**
	 * 用户名、手机号或邮箱是否已被其他用户占用
	 */
	private boolean isTaken(ApplicationContext applicationContext, String value) {
		EntityDao<User> entityDAO = applicationContext.getEntityDAO("user");
		// One value is compared against all three columns, so a mobile equal to another account's
		// userName or email also counts as taken.
		String sql = "Select * from user where userName = ? or mobile = ? or email = ?";
		// The route map is passed empty.
		Map<String, String> routeMap = new HashMap<String, String>(2, 1);
		List<Map<String, String>> userList = entityDAO.executeQueryBySql(new String[] { "user" }, sql, new String[] { value, value, value }, routeMap);
		// Rows belonging to the caller are ignored. For example, if user 42 resubmits the mobile
		// already stored on user 42, the only row has userId "42" and the method returns false.
		// Any row with a different userId makes it return true.
		for (Map<String, String> user : userList) {
			if (!user.get("userId").equals(Long.toString(applicationContext.getUserId()))) {
				return true;
			}
		}
		return false;
	}
		 
	}
