/*
 * Holds an integer item1 and a list of products, each with id, picture, name, and industry id and
 * name.
 */
package com.elretor.bfbzapp.entities;

import java.util.List;

public class SelectProduct {

	public int item1;
	public List<Product> item2;
	
	public static class Product{
		public String id;//产品ID
		public String pic;//产品图片
		public String productname;//产品名称
		public String categoryid;//行业ID
		public String categoryname;//行业名称
	}
}
