/*
 * Returns the logged-in user's accounts whose accountType is "2", together with the account flows
 * of the first such account, as two JSON array strings in the response map. The userAccount query
 * filters on userId and accountType. If it finds nothing, a RollBackException is thrown before any
 * flow is read. Otherwise the same condition list is cleared and refilled for the accountFlow
 * query, which is sorted by operateTime. Both lists are serialized only after both queries have
 * run.
 */
package com.privania.account;

import com.privania.entity.AccountFlow;
import com.privania.entity.UserAccount;
import com.framework.annotation.Field;
import com.framework.annotation.ServiceConfig;
import com.framework.context.ApplicationContext;
import com.framework.entity.condition.Condition;
import com.framework.entity.condition.Order;
import com.framework.entity.dao.EntityDao;
import com.framework.entity.enumeration.ConditionTypeEnum;
import com.framework.entity.enumeration.OrderEnum;
import com.framework.enumeration.CryptEnum;
import com.framework.enumeration.FieldTypeEnum;
import com.framework.enumeration.LoginEnum;
import com.framework.enumeration.ParameterWrapperTypeEnum;
import com.framework.enumeration.ResponseTypeEnum;
import com.framework.enumeration.TerminalTypeEnum;
import com.framework.exception.RollBackException;
import com.framework.service.api.Service;
import com.framework.utils.ConverterUtils;
import com.framework.utils.JsonUtils;
import com.frameworkLog.factory.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Declares the act name, the session and encryptType parameters it checks, AES on request and
 * response, the login requirement, and the two keys this service writes into its response map.
 */
@ServiceConfig(act = "inquireUserAccountAndFlowList",
		importantParameters = { "session", "encryptType" }, requestEncrypt = CryptEnum.AES, parametersWrapperType = ParameterWrapperTypeEnum.SIMPLE_MAP, responseEncrypt = CryptEnum.AES, responseType = ResponseTypeEnum.MAP_DATA_JSON, terminalType = TerminalTypeEnum.WEB, requireLogin = LoginEnum.REQUIRE, returnParameters = {
				"userAccountList","accountFlowList" }, description = "分页查询AccountFlow", validateParameters = {
				@Field(fieldName = "session", fieldType = FieldTypeEnum.CHAR1024, description = "session信息"),
				@Field(fieldName = "encryptType", fieldType = FieldTypeEnum.TYINT, description = "加密类型"), })
public class InquireUserAccountAndFlowList implements Service {
	private Logger logger = LogFactory.getInstance().getLogger(
			InquireUserAccountAndFlowList.class);

	public void execute() {
		 ApplicationContext applicationContext = ApplicationContext.CTX;
		Map<String, String> parameters = applicationContext.getSimpleMapParameters();
		logger.debug("parameters={}", parameters);
		Long userid = 	applicationContext.getUserId();
		EntityDao<AccountFlow> afentityDAO = applicationContext.getEntityDAO("accountFlow");
		EntityDao<UserAccount> entityDAO = applicationContext.getEntityDAO("userAccount");
		List<Condition> conditionList = new ArrayList<Condition>(1);
		List<Order> orderList = new ArrayList<>(1);
		// Descending order puts the most recent flow first in accountFlowList.
		Order operateTimeOrder = new Order("operateTime", OrderEnum.DESC);
		orderList.add(operateTimeOrder);
		Condition useridCondition = new Condition("userId",
		ConditionTypeEnum.EQUAL, String.valueOf(userid));
		// accountType is compared as the string "2", like every other condition value here,
		// because Condition takes values as strings.
		Condition accountTypeCondition = new Condition("accountType",
		ConditionTypeEnum.EQUAL, "2");
		conditionList.add(useridCondition);
		conditionList.add(accountTypeCondition);
		List<UserAccount> userAccountlist = entityDAO.inquireByCondition(conditionList);
		if ((userAccountlist == null) || (userAccountlist.isEmpty())) {
			throw new RollBackException("操作失败");
		}else{
			// Clearing drops the accountType condition, which does not apply to accountFlow rows;
			// the userId condition is added back, so flows are still limited to this user.
			conditionList.clear();
		    Condition secondAccountIdCondition = new Condition("secondAccountId",
					ConditionTypeEnum.EQUAL, String.valueOf(userAccountlist.get(0).getAccountId()));
		    conditionList.add(useridCondition);
		    conditionList.add(secondAccountIdCondition);
		    List<AccountFlow> afList = afentityDAO.inquireByCondition(conditionList,orderList);
		    // Capacity 2 with load factor 1 gives a resize threshold of 2, so the two puts below
		    // fit without rehashing.
		    Map<String, String> resultMap = new HashMap<String, String>(2,1);
		    // Each entity becomes one map and then one JSON object in the array string, so the
		    // client receives a string value rather than a nested object.
		    String afJson = JsonUtils.mapListToJsonArray(ConverterUtils.toMapList(afList));
		    String auJson = JsonUtils.mapListToJsonArray(ConverterUtils.toMapList(userAccountlist));
		    resultMap.put("userAccountList", auJson);
		    resultMap.put("accountFlowList", afJson);
		    // The map data is set before success, so the success response carries both lists.
		    applicationContext.setMapData(resultMap);
			applicationContext.success();
		}
	}
}
