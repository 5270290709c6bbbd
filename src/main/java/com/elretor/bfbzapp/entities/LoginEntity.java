/*
 * Holds a login status code plus user id, name and head image.
 */
package com.elretor.bfbzapp.entities;

public class LoginEntity {
	public int code;
	public Result result;
	
	public class Result{
		public String userid;
		public String username;
		public String headimage;
		
	}
}
