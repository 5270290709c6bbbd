package com.elretor.bfbzapp.entities;

import java.io.Serializable;
import java.util.List;

public class SelectWebSite implements Serializable{

	/*
	 * item1: [{
	item1: 行业id, item2: 行业名称, item3: 参考价, item4: 日均投放量,
	item2: {
	categoryid: 行业id, categoryname: 行业名称, unionname: 产品网站名称, cycprice: 参考价, cyclprice: 日均投放量, unionid: 网站id,
		}		
	}
	*/
	public List<Industrys> item1;
	public List<WebSites> item2;
	
	public class Industrys implements Serializable{
		public String item1;
		public String item2;
	}
	/**
	 * Non-static inner classes; item5 is an int while the other fields are text.
	 */
	public class WebSites implements Serializable{
		public String item1;//网站名称
		public String item2;//网站id
		public String item3;//参考价
		public String item4;//日均价
		public int item5;//行业id
	}
}
