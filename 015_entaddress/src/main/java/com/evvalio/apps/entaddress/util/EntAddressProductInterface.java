/*
 * Defines the two steps of writing an address-book export to a CsvWriter: a header row, then one
 * line per user, with flags that select the optional position and fax columns.
 */
package com.evvalio.apps.entaddress.util;

import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.csvreader.CsvWriter;

public  interface EntAddressProductInterface{
	public  void  writeHeader(UserContext ctx,CsvWriter writer) throws Exception ;
	public  void  writeLine(CsvWriter writer,UserModel model,String orderIdx,boolean displayPositionName,boolean displayOfficeFax) throws Exception ;
}
