package com.elretor.bfbzapp.entities;

/**
 * 上传基础信息
 */
public class UPloadBase {
	/**
	 * One shared request body; each call sets only its fields, the rest stay 0 or null.
	 */
	public int type;
	public int userid;
	public String keyword;
	public String startdate; // 开始日期
	public String endDate;
	public int productCategory; // 产品分类（常用的，其他）
	public int pageindex; // 当前页
	public int rows; // 每页显示条数
	public String title;
	public int unionid; // 联盟ID
	public String unionIds; // 联盟ID（格式：12,231...）
	public String categoryId; // 行业id
	public String categoryid;
	public String infoids; // 信息ID，多个以逗号隔开
	public int isautoissue; // 是否自动投放（0不自动继续投放，1符合投放条件自动投放）
	public int infoid; // 投放ID
}
