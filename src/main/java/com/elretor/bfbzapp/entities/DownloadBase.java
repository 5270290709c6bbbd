package com.elretor.bfbzapp.entities;

import java.io.Serializable;
import java.util.List;

public class DownloadBase {
	/**
	 * code is a String here, unlike the int code in other reply models.
	 */
	public String code;
	public int item1;
	public List<Base> item2;
	
	public static class Base implements Serializable{
		/*item2:  Item2对象{  
				联盟id：unionid: , infoid: 关键字id：, cost: 成本, costs:总成本, issuetime: 投放时间，单位：秒，-1为永久，
				issues: 关键词, pv: 默认点击量, channel:投放渠道[{item1:1, item2:PC},{item1:2, item2:手机}...],
	 			unionname: 联盟网站名, displaytime: 展现时间区域, displaynum: 日展现上限 }*/
		public String unionid;
		public String infoid;
		public String cost;
		public String costs;
		/**
		 * Text seconds; "-1" means permanent, so check it before treating it as a duration.
		 */
		public String issuetime;
		public String issues;
		public List<BaseOne> channels;
		public String unionname;
		public String displaytime;
		public String displaynum;
		
		/**
		 * Must stay Serializable because Base holds a list of it.
		 */
		public static class BaseOne implements Serializable{
			public String item1;
			public String item2;
		}
	}
	
}
