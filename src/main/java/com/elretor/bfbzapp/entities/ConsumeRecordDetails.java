/*
 * Holds a string header and a list of consumption records, each giving cost, id, issue date,
 * keyword and union id and name.
 */
package com.elretor.bfbzapp.entities;

import java.util.List;

public class ConsumeRecordDetails {

	public String item1;
	public List<RecordDetails> item2;
	
	public static class RecordDetails{
		public String cost;
		public String id;
		public String issuedate;
		public String keyword;
		public String unionid;
		public String unionname;
	}
	/*联盟、cost（成本：广告消耗需多少元，点击获得的金额）、
	issuedate（消耗日期）、keyword（投放关键词）*/
}
