/*
 * Records one status entry of a task: the role that set it, a time, the status string and an
 * optional message. fromJSON builds it from a server object. The is* checks compare the status
 * string against the constants, which are the status values this code recognizes.
 */
package org.welnedor.android.taxi.model;

import org.json.JSONObject;

public class Status {
	public static final String NEW = "new";
	public static final String ACCEPT = "accept";
	public static final String USER_PICK_ACCEPT = "user_pick_accept";
	public static final String REJECT = "reject";
	public static final String CANCEL = "cancel";
	public static final String COMPLETE = "complete";
	public static final String FCFW_ACCEPT = "fcfw_accept";
	public static final String ARRIVED = "arrived";
	public String role;
	public long time;
	public String status;
	public String msg;
	
	/**
	 * optString and optLong turn missing fields into "" and 0, so the checks below return false
	 * instead of throwing. msg is null when absent or JSON null.
	 */
	public static Status fromJSON(JSONObject json) {
		return new Status(json.optString("role"), 
				json.optLong("time"), 
				json.optString("status"),
				json.isNull("msg") ? null : json.optString("msg"));
	}
	
	public Status(String role, long time, String status, String msg) {
		this.role = role;
		this.time = time;
		this.status = status;
		this.msg = msg;
	}
	
	public boolean isUser() {
		return role.equals("user");
	}
	
	public boolean isDriver() {
		return role.equals("driver");
	}
	
	/**
	 * Exact, case-sensitive comparison; status must be non-null, which fromJSON ensures but the
	 * public constructor does not.
	 */
	public boolean isState(String state) {
		return status.equals(state);
	}
	
	public boolean isNEW() {
		return isState(NEW);
	}
	
	public boolean isACCEPT() {
		return isState(ACCEPT);
	}
	
	public boolean isREJECT() {
		return isState(REJECT);
	}
	
	public boolean isCANCEL() {
		return isState(CANCEL);
	}
	
	public boolean isCOMPLETE() {
		return isState(COMPLETE);
	}
	
	public boolean isArrived() {
		return isState(ARRIVED);
	}
	
	public boolean isUSER_PICK_ACCEPT() {
		return isState(USER_PICK_ACCEPT);
	}
	
	public boolean isFCFW_ACCEPT() {
		return isState(FCFW_ACCEPT);
	}
}
