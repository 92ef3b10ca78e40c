/*
 * Expression that takes comma-separated department ids and a user-type flag, and collects
 * process-manager numbers for each listed department and all its sub-departments, depth first.
 * Flag "1" selects DEAPRTMNUM, and any other flag selects PROCESSMNUMBER. Each value is prefixed
 * with a space, so departments with numbers a and b give " a b".
 */
package com.evvalio.apps.coe.pal.publisher.at;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.ORGAPI;

import java.util.List;

public class GetPublisherAdminAt extends AbstExpression {

	public GetPublisherAdminAt(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		String publishDept = this.getParameter(expression, 1);
		String userType = this.getParameter(expression, 2);
		StringBuilder resultUser = new StringBuilder();
		ORGAPI orgapi = SDK.getORGAPI();
		String[] deptIds = publishDept.split(",");
		for (String deptId : deptIds) {
			getPublisher(orgapi, deptId, userType, resultUser);
		}
		return resultUser.toString();
	}
	
	/**
	 * Appends into the shared builder. A department with no matching row adds nothing, but its
	 * sub-departments are still visited.
	 */
	public void getPublisher(ORGAPI orgapi, String deptId, String userType, StringBuilder resultUser) {
		DepartmentModel model = orgapi.getDepartmentById(deptId);
		String querySql = "SELECT DEAPRTMNUM,PROCESSMNUMBER FROM BO_ACT_PROCESSMANAGER WHERE ORGDEPART = ?";
		// Rows are matched by the department's name, not its id.
		RowMap map = DBSql.getMap(querySql, new Object[]{model.getName()});
		if (null != map) {
			if (userType.equals("1")) {
				resultUser.append(" ").append(map.getString("DEAPRTMNUM"));
			} else {
				resultUser.append(" ").append(map.getString("PROCESSMNUMBER"));
			}
		}
		// 递归处理所有下级部门
		List<DepartmentModel> subDepartments = orgapi.getSubDepartments(deptId);
		// An id that is listed and is also under another listed id gets visited twice, so its
		// value is appended twice.
		if (!subDepartments.isEmpty()) {
			for (DepartmentModel subDepartment : subDepartments) {
				getPublisher(orgapi, subDepartment.getId(), userType, resultUser);
			}
		}
	}

}
