/*
 * Sends a six-digit SMS verification code, both for callers who are logged in and for those who
 * are not. When the context gives a positive user id, the number comes from that user's record and
 * falls back to the mobile parameter. Otherwise only the mobile parameter is used. A code from
 * CommonUtil.getNumr is put into the configured message template and sent through the channel
 * chosen by the context. Only on a successful send is it saved under the number with its creation
 * time for a later check, and a nonzero flag skips sending and goes to fail.
 */
package com.privania.ucenter;

import com.privania.entity.User;
import com.privania.sms.api.SmsApi;
import com.privania.sms.manager.SmsManager;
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
import com.framework.service.api.Service;
import com.framework.spi.entity.CodeEntity;
import com.frameworkLog.factory.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * 
 * 发送短信验证码的服务
 * 
 */
@ServiceConfig(act = "verifySmsSenderService", importantParameters = { "mobile","encryptType" }, requestEncrypt = CryptEnum.SIGN, parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, responseEncrypt = CryptEnum.PLAIN, responseType = ResponseTypeEnum.NO_DATA_JSON, terminalType = TerminalTypeEnum.WEB,requireLogin = LoginEnum.NOT_REQUIRE,
		description = "验证短信发送", validateParameters = {
				@Field(fieldName = "mobile", fieldType = FieldTypeEnum.CHAR11, description = "手机号"),
				@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型") })
public class VerifySmsSenderService implements Service {
	private Logger logger = LogFactory.getInstance().getLogger(
			VerifySmsSenderService.class);

	public VerifySmsSenderService() {
		super();
	}

	public void execute() {
		int flag = 0;
		ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext
				.getSimpleMapParameters();
		// This Long is compared with > 0 below; zero or less takes the path that relies on the
		// mobile parameter alone.
		Long userId = applicationContext.getUserId();
		

		String password = applicationContext.getSmsPassword();
		String userName = applicationContext.getSmsUserName();
		String targetApi = applicationContext.getBaseSMSURL();
		String channel = applicationContext.getChannel();
		String validateMessage = applicationContext.getValidateCodeMessage();
		
		String mobile = parameters.get("mobile");
	
		// On the logged-in path a stored mobile replaces the parameter. An empty stored mobile
		// needs the parameter, or the call fails with 1023, and no matching user gives 1001.
		if(userId > 0){
			EntityDao<User> entityDAO = applicationContext.getEntityDAO("user");
			List<Condition> conditionList = new ArrayList<Condition>(1);

			Condition userIdCondition = new Condition("userId",
					ConditionTypeEnum.EQUAL, String.valueOf(userId));
			conditionList.add(userIdCondition);
			List<User> userList = entityDAO.inquireByCondition(conditionList);
			if (userList != null && !userList.isEmpty()) {
				String oldMobile =userList.get(0).getMobile();
				if(oldMobile != null && !oldMobile.isEmpty()){
					mobile = oldMobile;
				}else{
					if(mobile == null || mobile.isEmpty()){
						flag = 1023;
					}
				}
			} else {
				flag = 1001;
			}
		}else{
			// Without a positive user id there is no record to look up, so an absent or empty
			// mobile is the only failure here, 1023.
			if(mobile == null || mobile.isEmpty()){
				flag = 1023;
			}
		}
		if(flag == 0){
			
			String codeNum = CommonUtil.getNumr(6);
			// Each literal {0} in the template becomes the code; a template without it sends a
			// message with no code.
			validateMessage = validateMessage.replace("{0}", codeNum);
			// the message contains the verification code, so it is not logged
			logger.debug("validateMessage prepared");
			SmsManager smsManager = SmsManager.getInstance();
			SmsApi smsApi = smsManager.getChannel(channel);
			// Sized 8 with load factor 1, so the six entries stay under the resize threshold of 8.
			Map<String, String> Smsparameters = new HashMap<String, String>(
					8, 1);
			Smsparameters.put("userName", userName);
			Smsparameters.put("password", password);
			Smsparameters.put("mobile", mobile);
			Smsparameters.put("content", validateMessage);
			Smsparameters.put("mobileCount", "1");
			Smsparameters.put("pszSubPort", "*");
			boolean isSuccess = smsApi.sendSms(targetApi, Smsparameters);
			if (isSuccess) {
				CodeEntity codeEntity = new CodeEntity();
				codeEntity.setCode(codeNum);
				codeEntity.setCreateTime(System.currentTimeMillis());
				// The code is stored only once the gateway accepts the message, keyed by the
				// number actually used; a failed send reports 1024 and stores nothing.
				applicationContext.putCode(mobile, codeEntity);
				applicationContext.success();
			} else {
				applicationContext.fail(1024);
			}
		}else{
			applicationContext.fail(flag);
		}
		

	}
}
