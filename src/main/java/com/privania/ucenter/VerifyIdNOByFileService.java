/*
 * Accepts one uploaded identity-document photo for the logged-in user. If the user already has a
 * userDocument row, it fails with 1039. Otherwise it takes the first uploaded file, checks its
 * extension, writes it into the upload directory, and inserts a userDocument row holding the
 * stored path, the document type and the date. The request parameters, including idNO and
 * realName, then go to CommonUtil.verifyIdNO. Failures set a message and code 1034, 1035 or 1037,
 * and any exception inside the upload block is logged and reported as 1034.
 */
package com.privania.ucenter;

import com.privania.entity.UserDocument;
import com.privania.util.CommonUtil;
import com.framework.annotation.Field;
import com.framework.annotation.ServiceConfig;
import com.framework.context.ApplicationContext;
import com.framework.context.InvocationContext;
import com.framework.entity.FileEntity;
import com.framework.entity.condition.Condition;
import com.framework.entity.dao.EntityDao;
import com.framework.entity.enumeration.ConditionTypeEnum;
import com.framework.enumeration.CryptEnum;
import com.framework.enumeration.FieldTypeEnum;
import com.framework.enumeration.LoginEnum;
import com.framework.enumeration.ParameterWrapperTypeEnum;
import com.framework.enumeration.ResponseTypeEnum;
import com.framework.enumeration.TerminalTypeEnum;
import com.framework.enumeration.UploadEnum;
import com.framework.service.api.Service;
import com.framework.utils.DateTimeUtils;
import com.framework.utils.FileUtils;
import com.frameworkLog.factory.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * 通过上传照片验证身份证
 */
@ServiceConfig(
		act = "verifyIdNOByFileService", 
		importantParameters = { "session", "encryptType", "userDocumentType", "idNO", "realName" }, 
		requestEncrypt = CryptEnum.AES, 
		parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, 
		responseEncrypt = CryptEnum.PLAIN, 
		responseType = ResponseTypeEnum.NO_DATA_JSON	, 
		terminalType = TerminalTypeEnum.WEB, 
		requireLogin = LoginEnum.REQUIRE, 
		upload = UploadEnum.YES,
		description = "通过上传照片验证身份证", 
		validateParameters = { 
				@Field(fieldName = "userDocumentType", fieldType = FieldTypeEnum.TYINT, description = "类型1-身份证2-军官证3-台胞证4-护照"), 
				@Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"), 
				@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型"), } 
)
public class VerifyIdNOByFileService implements Service {
	private Logger logger = LogFactory.getInstance().getLogger(VerifyIdNOByFileService.class); 
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.framework.service.api.Service#execute()
	 */
	@Override
	public void execute() {
		ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext.getSimpleMapParameters();
		logger.debug("parameters={}", parameters);
		String userId = String.valueOf(applicationContext.getUserId());
		String userDocumentType = parameters.get("userDocumentType");
		EntityDao<UserDocument> entityDAO = applicationContext.getEntityDAO("userDocument");
		List<Condition> conditionList = new ArrayList<Condition>(0);
		Condition userIdCondition = new Condition("userId", ConditionTypeEnum.EQUAL, Long.toString(applicationContext.getUserId()));
		conditionList.add(userIdCondition);
		// Any existing row blocks a new upload, whatever its document type.
		List<UserDocument> udList = entityDAO.inquireByCondition(conditionList); 
		if (udList != null && !udList.isEmpty()) {
			applicationContext.setMsg("认证文件已上传"); 
			applicationContext.fail(1039);//	认证文件已上传
		}else{
			Map<String, String> udMap = new HashMap<String, String>();
			// Uploaded files come from the per-thread invocation context, not from the parameter
			// map.
			InvocationContext invocationContext = applicationContext.getThreadLocalManager().getValue();
			try {
				// 获取上传配置信息
				String uploadDir = applicationContext.getUploadDir();
				List<FileEntity> fileList = invocationContext.getFileList();
				if (fileList != null && !fileList.isEmpty()) {
					// The list is checked as non-empty first, so subList(0, 1) is valid. Only the
					// first file is handled, and any further files are ignored.
					for (FileEntity fileEntity : fileList.subList(0, 1)) {
						String fileName = fileEntity.getFileName();
						if (FileUtils.checkFileType(fileName, new String[] { "png", ".jpg", ".jpeg", ".bmp" }) ) {
							// The path returned by the write is what gets stored as
							// userDocumentURL.
							String picPath = FileUtils.writeFileToDir(fileEntity.getContents(),fileEntity.getFileName(),uploadDir,"");
							udMap.put("userId", userId);
							udMap.put("userDocumentType", userDocumentType);
							udMap.put("userDocumentURL",picPath);
							udMap.put("createTime", DateTimeUtils.currentDay());
							UserDocument userDocument = entityDAO.insert(udMap);
							if (userDocument != null) {
								CommonUtil cu = new CommonUtil();
								// No success is set here on this path; the final outcome is left
								// to verifyIdNO.
								cu.verifyIdNO(applicationContext, parameters);
							}else{
								applicationContext.setMsg("上传失败");  
								applicationContext.fail(1034);//图片上传异常
							}
						}else{
							applicationContext.setMsg("上传文件格式有误");  
							applicationContext.fail(1035);//上传文件错误
						}
					}
				} else {
					applicationContext.setMsg("上传文件不存在");  
					applicationContext.fail(1037);//上传文件不存在
				}
			} catch (Exception ex) {
				logger.error("上传照片出错", ex);
				applicationContext.setMsg("上传图片失败");  
				applicationContext.fail(1034);//图片上传异常
			}
		}
	}
}
