package com.elretor.bfbzapp.entities;

/**
 * Reply to the 1000 request; AccountFetcher passes item2 on as the balance.
 */
public class HomeInfo {
	public String item1;//用户名称
	public String item2;//当前余额
	public String item3;//联盟总数
	public String item4;//已投放总数
}
