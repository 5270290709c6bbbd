package com.elretor.bfbzapp.entities;

/**
 * The amount is kept as text; parse expense_money before arithmetic.
 */
public class SpecificExpense {

	public String id;
	/*关键词ID*/
	public String message; // 关键词
	/*投放关键词*/
	public String time;//投放时间
	/*投放时间*/
	public String publish_web_site;//投放网站
	/*投放网站*/
	public String expense_money;//消费金额
	/*消费金额*/
}
