/*
 * Scheduled job that marks one task as read on a remote SOAP service. execute passes the job
 * parameter as the task id to readOa(String), which reads the endpoint URL from an app property
 * and hands both to readOa(String,String). That method builds an updateRead envelope and posts it
 * through UtilUrl. Exceptions from readOa are only printed, so they don't reach the scheduler, and
 * the response is only logged.
 */
package com.evvalio.apps.coe.pal.datamigration;

import com.evvalio.apps.coe.pal.datamigration.Utils.UtilUrl;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.sdk.local.SDK;

import java.io.IOException;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DaibanJob implements IJob {

	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		
		String jobParameter = SDK.getJobAPI().getJobParameter(jobExecutionContext);
		try {
			readOa(jobParameter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public void readOa(String taskId) throws Exception{
		String taskurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "taskurl");
		String response=readOa(taskurl,taskId);
		
		System.out.println("是否更新了这个代办》》》》》》》》》》"+response);
	}
	
	
	
	
	public String readOa(String url,String taskid) throws IOException
	{
		
		String result = "true";
		StringBuffer sBuffer = new StringBuffer();
		// The task id is placed into in1 exactly as given, with no XML escaping.
		String xmlStr ="<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:com=\"com.synctooa.webservices\">\n"
				+ "   <soapenv:Header/>\n"
				+ "   <soapenv:Body>\n"
				+ "      <com:updateRead>\n"
				+ "         <com:in0>LCZD</com:in0>\n"
				+ "         <com:in1>"+taskid+"</com:in1>\n"
				+ "      </com:updateRead>\n"
				+ "   </soapenv:Body>\n"
				+ "</soapenv:Envelope>";
		System.out.println("xmlstr================"+xmlStr);
		UtilUrl uc=new UtilUrl();
		return uc.doPostSoap(url, xmlStr,"");// 执行post提交
	}
}
