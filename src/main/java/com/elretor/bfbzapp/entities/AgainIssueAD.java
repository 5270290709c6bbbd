/*
 * Serializable record with three string fields and a list of result entries; each entry has three
 * strings and a nested list of two-string pairs.
 */
package com.elretor.bfbzapp.entities;

import java.io.Serializable;
import java.util.List;

public class AgainIssueAD implements Serializable{

	public String item1;
	public String item2;
	public String item4;
	public List<ReleaseReasult> item3;
	public class ReleaseReasult implements Serializable{
			
			public String item1;
			public String item2;
			public String item3;
			public List<AdReleaseFinsh> item4;
			
			public class AdReleaseFinsh implements Serializable{
				public String item1;
				public String item2;
			}
	}
}
