/*
 * Emails a verification link for a new address to the logged-in user. After a format check and a
 * check that no user row holds the address as userName, mobile or email, it stores a random code
 * in the context under "email:userId". It then builds a JSON request with userId, email and that
 * code, and signs the request string with MD5. The mailed link points at
 * verificationOfEmailService and carries the sign plus a percent-escaped request.
 * buildNoSessionAndCryptJson and escapeBuildNoSessionAndCryptJson must carry the same values and
 * encryptType, so changing the payload means changing both.
 */
package com.privania.ucenter;

import com.privania.entity.User;
import com.privania.sendmail.MailManager;
import com.framework.annotation.Field;
import com.framework.annotation.ServiceConfig;
import com.framework.context.ApplicationContext;
import com.framework.crypto.CryptoManager;
import com.framework.crypto.ICrypto;
import com.framework.entity.dao.EntityDao;
import com.framework.enumeration.CryptEnum;
import com.framework.enumeration.FieldTypeEnum;
import com.framework.enumeration.LoginEnum;
import com.framework.enumeration.ParameterWrapperTypeEnum;
import com.framework.enumeration.ResponseTypeEnum;
import com.framework.enumeration.TerminalTypeEnum;
import com.framework.service.api.Service;
import com.framework.spi.entity.CodeEntity;
import com.framework.utils.JsonUtils;
import com.frameworkLog.factory.LogFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * 验证邮箱发送服务
 */
@ServiceConfig(
		act = "verifyEmailSenderService", 
		importantParameters = { "session", "encryptType", "email" }, 
		requestEncrypt = CryptEnum.AES, 
		parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, 
		responseEncrypt = CryptEnum.PLAIN, 
		responseType = ResponseTypeEnum.NO_DATA_JSON	, 
		terminalType = TerminalTypeEnum.WEB, 
		requireLogin = LoginEnum.REQUIRE, 
		description = "验证邮箱邮件发送接口", 
		validateParameters = { 
				@Field(fieldName = "email", fieldType = FieldTypeEnum.CHAR24, description = "邮箱"), 
				@Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
				@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型"), } 
)
public class VerifyEmailSenderService implements Service {
	private Logger logger = LogFactory.getInstance().getLogger(VerifyEmailSenderService.class); 
	// The static field is shared by all instances and is reassigned from CryptoManager.getInstance
	// on each send.
	private static CryptoManager cryptoManager;
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.framework.service.api.Service#execute()
	 */
	@Override
	public void execute() {
		ApplicationContext applicationContext = ApplicationContext.CTX;
		String emailregEx = "^(\\w)+(\\.\\w+)*@(\\w)+((\\.\\w+)+)$";
		Map<String, String> parameters = applicationContext.getSimpleMapParameters();
		Map<String, String> map = new HashMap<String, String>();
		logger.debug("parameters={}", parameters);
		String email = parameters.get("email");
		String userId = String.valueOf(applicationContext.getUserId());
		if (email.matches(emailregEx)) {
			EntityDao<User> userDAO = applicationContext.getEntityDAO("user");
			// 按用户名、手机号或邮箱查询是否已被占用
			String sql = "Select * from user where userName = ? or mobile = ? or email = ?";
			Map<String, String> routeMap = new HashMap<String, String>(2, 1f);
			List<Map<String, String>> userList = userDAO.executeQueryBySql(new String[] { "user" }, sql, new String[] { email, email, email }, routeMap);
			if (userList != null && !userList.isEmpty()) {
				applicationContext.setMsg("邮箱已存在");  
				applicationContext.fail(1014);//邮箱已经存在
			} else {
				cryptoManager = CryptoManager.getInstance();
				map.put("userId", userId);
				map.put("email", email);
				// 链接中带上只发到该邮箱的验证码，验证时核对
				CodeEntity codeEntity = new CodeEntity();
				// A UUID without its four hyphens leaves 32 hex characters.
				codeEntity.setCode(UUID.randomUUID().toString().replace("-", ""));
				codeEntity.setCreateTime(System.currentTimeMillis());
				// The key pairs the address with the user id, so the code is tied to this user and
				// this address together.
				applicationContext.putCode(email + ":" + userId, codeEntity);
				map.put("verifycode", codeEntity.getCode());
				String json = JsonUtils.mapToJson(map);
				// Produces {"encryptType":"1","data":<map json>}, and the MD5 of this exact string
				// becomes the sign.
				String requestJson = buildNoSessionAndCryptJson(json, "1");
				
				ICrypto crypto = cryptoManager.getCrypto(CryptEnum.MD5);
				
				String sign = crypto.encrypt(requestJson, null);

				// The mail body is the bare link: service URL, act, sign and the escaped request.
				String content =applicationContext.getServiceURL()+"?act=verificationOfEmailService&sign="+sign+
						"&request="+escapeBuildNoSessionAndCryptJson(map, "1");

				MailManager.sendMail(email , "邮箱验证邮件" , content,false);
				applicationContext.success();
			}
		} else {
			applicationContext.setMsg("邮箱格式错误");  
			applicationContext.fail(1003);//邮箱格式错误
		}
		
	}

	/*******************
	 * 
	 * 转义
	 *******************/
	private static String escapeBuildNoSessionAndCryptJson(Map<String,String> data, String ecryptType) {
		StringBuilder request = new StringBuilder();
		request.append("%7B%22encryptType%22:%22").append(ecryptType).append("%22,%22data%22:")
		.append("%7B%22email%22:%22").append(data.get("email")).append("%22,%22userId%22:%22").append(data.get("userId"))
		.append("%22,%22verifycode%22:%22").append(data.get("verifycode")).append("%22%7D%7D");
		return request.toString();
	}
	/**
	 * 构建json正文
	 * @param dataJson
	 * @param ecryptType
	 * @return
	 */
	private static String buildNoSessionAndCryptJson(String dataJson, String ecryptType) {
		StringBuilder request = new StringBuilder();
		// dataJson is inserted unquoted, so it must already be a JSON object.
		request.append("{\"encryptType\":\"").append(ecryptType).append("\",\"data\":").append(dataJson).append("}");
		return request.toString();
	}
}
