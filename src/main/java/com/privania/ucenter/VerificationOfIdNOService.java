/*
 * Checks an identity-card number and real name for the logged-in user by passing the context and
 * request parameters to CommonUtil.verifyIdNO. The service itself calls neither success nor fail,
 * so the response depends entirely on what verifyIdNO does with the context.
 */
package com.privania.ucenter;

import com.privania.util.CommonUtil;
import com.framework.annotation.Field;
import com.framework.annotation.ServiceConfig;
import com.framework.context.ApplicationContext;
import com.framework.enumeration.CryptEnum;
import com.framework.enumeration.FieldTypeEnum;
import com.framework.enumeration.LoginEnum;
import com.framework.enumeration.ParameterWrapperTypeEnum;
import com.framework.enumeration.ResponseTypeEnum;
import com.framework.enumeration.TerminalTypeEnum;
import com.framework.service.api.Service;
import com.frameworkLog.factory.LogFactory;

import java.util.Map;

import org.slf4j.Logger;

/**
 * Registers act "verificationOfIdNOService" for logged-in web callers with AES-encrypted requests.
 * idNO and realName are important parameters, typed CHAR24 and CHAR11.
 */
@ServiceConfig(
act = "verificationOfIdNOService",
importantParameters = {"session", "encryptType", "idNO",  "realName"},
requestEncrypt = CryptEnum.AES,
parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP,
responseEncrypt =CryptEnum.PLAIN,
responseType = ResponseTypeEnum.NO_DATA_JSON,
terminalType = TerminalTypeEnum.WEB,
requireLogin = LoginEnum.REQUIRE,
description = "验证身份证",
validateParameters  = {
		@Field(fieldName = "idNO", fieldType = FieldTypeEnum.CHAR24, description = "身份证"),
        @Field(fieldName = "realName", fieldType = FieldTypeEnum.CHAR11, description = "真实姓名"),
        @Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
        @Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型"),
        
        
}
)
public class VerificationOfIdNOService implements Service{

		private Logger logger = LogFactory.getInstance().getLogger(VerificationOfIdNOService.class);

		@Override
		public void execute() {
			ApplicationContext applicationContext = ApplicationContext.CTX;
			Map<String, String> parameters = applicationContext.getSimpleMapParameters();
			// Logs the full parameter map at debug level, including idNO and realName.
			logger.debug("parameters={}",parameters);
			// A new CommonUtil is created for each call.
			CommonUtil cu = new CommonUtil();
			cu.verifyIdNO(applicationContext, parameters);
		}
	}
