package com.elretor.bfbzapp.entities;

public class AdReleaseToJson {
	public int type;//操作类型
	public String unionids;//联盟ID
	public int isautoissue;//是否自动投放(0不自动继续投放，1符合投放条件自动投放)
	public BaifaBaiZhongInfo info;
	
	/**
	 * Static nested class, so it can be built without an AdReleaseToJson instance.
	 */
	public static class BaifaBaiZhongInfo{
		public String secondPic;//第二张图片
		public int productid;//产品ID
		public int userid;//用户ID
		public String remark;//广告描述
		public String Pic;//图片
		public String productName;//产品名称(手动输入的名称或者品牌)
		public String title;//广告标题
		public String Name;//姓名
	}
}
