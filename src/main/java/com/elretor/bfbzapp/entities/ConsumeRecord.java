package com.elretor.bfbzapp.entities;

/**
 * Counts and the yuan amount are all text; parse before doing arithmetic.
 */
public class ConsumeRecord {

	public String item1;
	public String item2;
	public String item3;
	public String item4;
	public String item5;
	
	/*item1: 消耗日期（格式：yyyy-MM-dd）
	item2: 正在投放广告数 
	item3: 撤回广告数 
	item4: 已消耗（元） 
	item5: 投放总数*/
	
}
