/*
 * Holds a serializable list of result records, each with three string fields and a nested list of
 * two-string entries.
 */
package com.elretor.bfbzapp.entities;

import java.io.Serializable;
import java.util.List;

public class AdReleaseFinishDown implements Serializable{

	public List<AdReleaseReasult> result;
	
	public class AdReleaseReasult implements Serializable{
		public String item1;
		public List<AdReleaseFinsh> item4;
		public String item2;
		public String item3;
		
		public class AdReleaseFinsh implements Serializable{
			public String item1;
			public String item2;
		}
	}
}
