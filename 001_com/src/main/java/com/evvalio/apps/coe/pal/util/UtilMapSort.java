/*
 * Sorts a list of maps in place by the value under one key, read as a String, ordering numerically
 * or with Chinese-locale collation, ascending or descending. All comparison options come from the
 * final parameters captured by the anonymous comparator.
 */
package com.evvalio.apps.coe.pal.util;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UtilMapSort {
	
	public void sort(List<Map<String,Object>> list, final String field, final String fieldType, final String sort){
		// fieldType "number" compares as integers, anything else as Chinese-collated strings; sort "desc" reverses the order
		Collections.sort(list, new Comparator<Map<String, Object>>() {
			// Any exception while reading, casting or parsing the values is printed, and the pair
			// then compares as equal (0), so such elements keep no defined order.
			public int compare(Map<String, Object> o1, Map<String, Object> o2) {
					int ret = 0;
					String type = "string";
					if(fieldType != null){
						type = fieldType;
					}
					
					try{					
						if("number".equals(type.toLowerCase())){
							String number1 = (String)o1.get(field);
							String number2 = (String)o2.get(field);
							Integer n1 = 0;
							Integer n2 = 0; 
							// An empty string counts as 0; for example "" against "5" ascending
							// gives -1. A null value reaches parseInt and ends in the catch.
							if(!("".equals(number1))){
								n1 = Integer.parseInt(number1);
							}
							if(!("".equals(number2))){
								n2 = Integer.parseInt(number2);
							}
							// Descending order swaps the operands instead of negating the result.
							// The string branch below does the same.
							if(sort != null && "desc".equals(sort.toLowerCase())){
								ret = n2.compareTo(n1);
							}else{
								ret = n1.compareTo(n2);
							}
						}else{
							String strA = (String)o1.get(field);
							String strB = (String)o2.get(field);
							Collator collatorChinese = Collator.getInstance(Locale.CHINA);
							if(sort != null && "desc".equals(sort.toLowerCase())){
								ret = collatorChinese.compare(strB, strA);
							}else{
								ret = collatorChinese.compare(strA, strB);
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					return ret;
			}
		});
		
	}

}
