/*
 * Holds a userid and a growing list of WCWorkFilter criteria, the set that WCWorkFile.getList
 * hands to each record's filter method. The full constructor rejects a null userid with code 100,
 * and null filters are never stored.
 */
package exs.wrk;

import exc.client.WCVector;

public class WCWorkFilterSet{
	private String userid_;
	private WCVector filters_ = new WCVector(1); //Init with capacity one.
	public WCWorkFilterSet(){}

	public WCWorkFilterSet(String userid, WCWorkFilter f) throws WCWorkFlowException {
		this();
		if(userid == null){
			throw new WCWorkFlowException(this, "constructor", "userid", 100);
		}

		userid_ = userid;		

		if(f!=null){
			add(f);
		}		
	}

	public void add(WCWorkFilter f){
		if(f!=null)
			filters_.addElement(f);
	}

	public String getUserid() {
		return userid_;
	}

	/**
	 * Returns the live vector, so changes made through it change this set.
	 */
	public WCVector getFilters() {
		return filters_;
	}
}
