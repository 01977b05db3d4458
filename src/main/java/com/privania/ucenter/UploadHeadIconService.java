/*
 * Saves an uploaded head icon for the logged-in user and records the file's path as iconURL in
 * their userInfo row. The row is looked up first, and the call fails with 1009 if none exists.
 * Otherwise each uploaded file is checked by extension, written into the configured upload
 * directory, and its returned path saved through a userInfo update. A rejected extension fails
 * with 1035. Any exception during writing or updating is caught and reported as 1034, including
 * the RollBackException thrown on a null update.
 */
package com.privania.ucenter;

import com.privania.entity.UserInfo;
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
import com.framework.exception.RollBackException;
import com.framework.service.api.Service;
import com.framework.utils.FileUtils;
import com.frameworkLog.factory.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Declares upload = YES so files can arrive with the request; only session and encryptType are
 * validated as parameters.
 */
@ServiceConfig(
act = "uploadHeadIconService",
importantParameters = {"session", "encryptType"},
requestEncrypt = CryptEnum.AES,
parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP,
responseEncrypt =CryptEnum.PLAIN,
responseType = ResponseTypeEnum.NO_DATA_JSON,
terminalType = TerminalTypeEnum.WEB,
requireLogin = LoginEnum.REQUIRE,
upload = UploadEnum.YES,
description = "上传头像",
validateParameters  = {
        		@Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
        		@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型"),
                
        }
)
public class UploadHeadIconService implements Service{
	private Logger logger = LogFactory.getInstance().getLogger(UploadHeadIconService.class);
	@Override
	public void execute() {
	    ApplicationContext applicationContext = ApplicationContext.CTX;
        Map<String,String> parameters = applicationContext.getSimpleMapParameters();
         logger.debug("parameters={}",parameters);
         
         String userId = String.valueOf(applicationContext.getUserId());
         EntityDao<UserInfo> entityDAO = applicationContext.getEntityDAO("userInfo");
         Condition userInfoCondition = new Condition("userId", ConditionTypeEnum.EQUAL, userId);
         List<Condition> uiconditionList = new ArrayList<Condition>(1);
         uiconditionList.add(userInfoCondition);
         List<UserInfo> uientityList = entityDAO.inquireByCondition(uiconditionList);
         // A null list and an empty list both end with code 1009.
         if(null==uientityList||uientityList.isEmpty()){
        	 applicationContext.setMsg("用户详细信息不存在");
             applicationContext.fail(1009);
         }else{
        	 Map<String,String> uiMap = new HashMap<String,String>();
        	 
        	// Uploaded files are read from the thread's InvocationContext, not from the parameter
        	// map.
        	InvocationContext invocationContext = applicationContext.getThreadLocalManager().getValue();
         
         try{
        	String uploadDir = applicationContext.getUploadDir();
            List<FileEntity> fileList = invocationContext.getFileList();
            // With no files, neither success nor fail is called.
            if(null!=fileList&&!fileList.isEmpty()){
                // Files are handled one after another against the same userInfoId. A later
                // accepted file replaces the iconURL of an earlier one, and each file's success or
                // fail call reaches the same context.
                for(FileEntity fileEntity:fileList){
                	String fileName = fileEntity.getFileName();
                    // Only names passing checkFileType against this extension list are written;
                    // others go to the 1035 branch.
                    if(FileUtils.checkFileType(fileName, new String[]{"png",".jpg",".jpeg",".bmp"})){
                        // The path returned by writeFileToDir is what gets stored as iconURL.
                        String picPath = FileUtils.writeFileToDir(fileEntity.getContents(), fileEntity.getFileName(), uploadDir, "");
                        // uiMap is reused across iterations but only ever holds userInfoId and
                        // iconURL.
                        uiMap.put("userInfoId", String.valueOf(uientityList.get(0).getUserInfoId()));
                        uiMap.put("iconURL", picPath);
                        UserInfo ui = entityDAO.update(uiMap);
                        if(ui!=null){
                           	applicationContext.success();
                        }else{
                        	throw new RollBackException("操作失败", 1010);
                        }
                    }else{
                    	applicationContext.setMsg("上传文件格式有误");
                    	applicationContext.fail(1035);
                    }
                }
            }
         }catch(Exception ex){
        	 // The exception is logged with its stack before the generic 1034 failure is reported.
        	 logger.error("上传图片失败", ex);
        	 applicationContext.setMsg("上传图片失败");
        	 applicationContext.fail(1034);
         }
         }
	}	 
}
