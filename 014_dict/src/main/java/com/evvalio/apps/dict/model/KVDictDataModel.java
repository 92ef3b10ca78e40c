/*
 * Holds one item of a key-value dictionary: its dictionary key, item number, parent number, names
 * in three scripts, flags and sort order, plus spare text, integer, double and date-string slots.
 * The String getters replace a missing value in the field itself, so reading a property can change
 * the object's state. The name and key getters blank out values that UtilString.isEmptyByTrim
 * reports as empty. The ext getters check only for null, and extText6 to extText10 are returned as
 * stored. getId joins the key and the number, so it depends on those getters' blanking.
 */
package com.evvalio.apps.dict.model;

import com.evvalio.bpms.commons.mvc.model.IModelBean;
import com.evvalio.bpms.commons.mvc.model.ModelBean;
import com.evvalio.bpms.util.UtilString;

import java.io.Serializable;

/**
 * 控件码表字典数据表
 */
public class KVDictDataModel extends ModelBean 
implements IModelBean,Serializable{

	/**
	 * Together with no, this field forms the identifier built by getId.
	 */
	private String dictKey;
	private String no;
	private String cnName;
	private String enName;
	private String big5Name;
	private boolean isActive;
	private int orderIndex;
	private boolean isSys;
	private boolean isLeaf;
	private String extText1;
	private String extText2;
	private String extText3;
	private String extText4;
	private String extText5;
	private String extText6;
	private String extText7;
	private String extText8;
	private String extText9;
	private String extText10;
	private int extInt1;
	private int extInt2;
	private int extInt3;
	private int extInt4;
	private int extInt5;
	private double extDouble1;
	private double extDouble2;
	private double extDouble3;
	private String extDate1;
	private String extDate2;
	private String extDate3;

	/**
	 * Two accessor pairs with different casing, getPNo/setPNo and getpNo/setpNo, both read and
	 * write this single field.
	 */
	private String pNo;

	
	/**
	 * Built from the normalised getters, so it never contains "null". For example, key "GB.ADDR"
	 * and number "11" give "GB.ADDR11", and a missing key gives just "11".
	 */
	public String getId() {
		return this.getDictKey() + this.getNo();
	}
	
	/**
	 * Stores "" back into the field whenever isEmptyByTrim reports the key empty, so later reads
	 * of the field see "" rather than the original value.
	 */
	public String getDictKey() {
		if(UtilString.isEmptyByTrim(dictKey)){
			dictKey = "";
		}
		return dictKey;
	}
	public void setDictKey(String dictKey) {
		this.dictKey = dictKey;
	}
	public String getNo() {
		if(UtilString.isEmptyByTrim(no)){
			no = "";
		}
		return no;
	}
	public void setNo(String no) {
		this.no = no;
	}
	/**
	 * The same field as getpNo, but blanked whenever isEmptyByTrim reports it empty; getpNo only
	 * replaces null, so the two can return different strings for the same field.
	 */
	public String getPNo() {
		if(UtilString.isEmptyByTrim(pNo)){
			pNo = "";
		}
		return pNo;
	}
	public void setPNo(String pNo) {
		this.pNo = pNo;
	}
	public String getCnName() {
		if(UtilString.isEmptyByTrim(cnName)){
			cnName = "";
		}
		return cnName;
	}
	public void setCnName(String cnName) {
		this.cnName = cnName;
	}
	public String getEnName() {
		if(UtilString.isEmptyByTrim(enName)){
			enName = "";
		}
		return enName;
	}
	public void setEnName(String enName) {
		this.enName = enName;
	}
	public String getBig5Name() {
		if(UtilString.isEmptyByTrim(big5Name)){
			big5Name = "";
		}
		return big5Name;
	}
	public void setBig5Name(String big5Name) {
		this.big5Name = big5Name;
	}
	/**
	 * The boolean properties use is-prefixed getters and setters without the prefix. isActive,
	 * isSys and isLeaf default to false until set.
	 */
	public boolean isActive() {
		return isActive;
	}
	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}
	public int getOrderIndex() {
		return orderIndex;
	}
	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}
	public boolean isSys() {
		return isSys;
	}
	public void setSys(boolean isSys) {
		this.isSys = isSys;
	}
	public boolean isLeaf() {
		return isLeaf;
	}
	public void setLeaf(boolean isLeaf) {
		this.isLeaf = isLeaf;
	}
	/**
	 * Only null is replaced with "" here; a value consisting of spaces is returned as stored,
	 * unlike the name getters.
	 */
	public String getExtText1() {
		if(extText1 == null){
			extText1 = "";
		}
		return extText1;
	}
	public void setExtText1(String extText1) {
		this.extText1 = extText1;
	}
	public String getExtText2() {
		if(extText2 == null){
			extText2 = "";
		}
		return extText2;
	}
	
	public void setExtText2(String extText2) {
		this.extText2 = extText2;
	}
	public String getExtText3() {
		if(extText3 == null){
			extText3 = "";
		}
		return extText3;
	}
	public void setExtText3(String extText3) {
		this.extText3 = extText3;
	}
	public String getExtText4() {
		if(extText4 == null){
			extText4 = "";
		}
		return extText4;
	}
	public void setExtText4(String extText4) {
		this.extText4 = extText4;
	}
	public String getExtText5() {
		if(extText5 == null){
			extText5 = "";
		}
		return extText5;
	}
	public void setExtText5(String extText5) {
		this.extText5 = extText5;
	}
	public int getExtInt1() {
		return extInt1;
	}
	public void setExtInt1(int extInt1) {
		this.extInt1 = extInt1;
	}
	/**
	 * Returns the int field widened to long, while the setter takes an int.
	 */
	public long getExtInt2() {
		return extInt2;
	}
	public void setExtInt2(int extInt2) {
		this.extInt2 = extInt2;
	}
	public int getExtInt3() {
		return extInt3;
	}
	public void setExtInt3(int extInt3) {
		this.extInt3 = extInt3;
	}
	public double getExtDouble1() {
		return extDouble1;
	}
	public void setExtDouble1(double extDouble1) {
		this.extDouble1 = extDouble1;
	}
	public double getExtDouble2() {
		return extDouble2;
	}
	public void setExtDouble2(double extDouble2) {
		this.extDouble2 = extDouble2;
	}
	public double getExtDouble3() {
		return extDouble3;
	}
	public void setExtDouble3(double extDouble3) {
		this.extDouble3 = extDouble3;
	}
	public String getExtDate1() {
		if(extDate1 == null){
			extDate1 = "";
		}
		return extDate1;
	}
	public void setExtDate1(String extDate1) {
		this.extDate1 = extDate1;
	}
	public String getExtDate2() {
		if(extDate2 == null){
			extDate2 = "";
		}
		return extDate2;
	}
	public void setExtDate2(String extDate2) {
		this.extDate2 = extDate2;
	}
	public String getExtDate3() {
		if(extDate3 == null){
			extDate3 = "";
		}
		return extDate3;
	}
	public void setExtDate3(String extDate3) {
		this.extDate3 = extDate3;
	}

	/**
	 * Unlike extText1 to extText5, extText6 to extText10 have no null replacement, so callers can
	 * receive null.
	 */
	public String getExtText6() {
		return extText6;
	}

	public void setExtText6(String extText6) {
		this.extText6 = extText6;
	}

	public String getExtText7() {
		return extText7;
	}

	public void setExtText7(String extText7) {
		this.extText7 = extText7;
	}

	public String getExtText8() {
		return extText8;
	}

	public void setExtText8(String extText8) {
		this.extText8 = extText8;
	}

	public String getExtText9() {
		return extText9;
	}

	public void setExtText9(String extText9) {
		this.extText9 = extText9;
	}

	public String getExtText10() {
		return extText10;
	}

	public void setExtText10(String extText10) {
		this.extText10 = extText10;
	}

	public int getExtInt4() {
		return extInt4;
	}

	public void setExtInt4(int extInt4) {
		this.extInt4 = extInt4;
	}

	public int getExtInt5() {
		return extInt5;
	}

	public void setExtInt5(int extInt5) {
		this.extInt5 = extInt5;
	}

	/**
	 * Reads the same field as getPNo but replaces only null with "", so whitespace is kept.
	 */
	public String getpNo() {
		if(pNo == null){
			pNo = "";
		}
		return pNo;
	}

	/**
	 * Writes the same field as setPNo.
	 */
	public void setpNo(String pNo) {
		this.pNo = pNo;
	}

}
