package com.elretor.bfbzapp.entities;

import java.util.List;

/*item1: 分类类型(commonproducttype(常见), otherproducttype(其他)) 
item2: id:编号, categoryname:产品分类名称*/
public class SelectProductcLassify {
	
	public List<Lassify> item1;
	
	/**
	 * Non-static inner class; each item holds a reference to its enclosing object.
	 */
	public class Lassify{
		public String item1;
		public String item2;
	}

}
