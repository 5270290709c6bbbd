package com.elretor.bfbzapp.entities;

import java.util.List;

public class ADInfo {

	public String item1;
	public List<ADInfoDetails> item2;
	
	/**
	 * Every field, counts and totalcost included, is text; parse before comparing or summing.
	 */
	public static class ADInfoDetails{
		public String isautoissue;//是否自动投放(0不自动继续投放，1符合投放条件自动投放)
		public String issuedate;//投放日期
		public String productid;//产品ID
		public String productname;//产品名称
		public String producturl;//产品图片(url路径)
		public String pv;//默认点击量（PV） 
		public String title;//标题
		public String totalcost;//总投入
		public String id;//信息ID
		public String totalissue;//总投放次数
		public String totalunions;//联盟总数
	}
}
