/*
 * Base response holding a raw global status string and a list of integer result codes;
 * getGlobalStatus and getExtendedResultCode convert them into GlobalStatus and ExtendedResult on
 * each call rather than at construction.
 */
package com.sylavex.common.client.model;

import java.io.Serializable;
import java.util.List;

public class SylavexResponse implements Serializable{

	private String globalStatus;
	private List<Integer> extendedResultList;
	
	public SylavexResponse(String globalStatus, List<Integer> extendedResultList) {
		super();
		this.globalStatus = globalStatus;
		this.extendedResultList = extendedResultList;
	}
	
	public void setGlobalStatus(String globalStatus) {
		this.globalStatus = globalStatus;
	}

	public List<Integer> getExtendedResultList() {
		return extendedResultList;
	}

	public void setExtendedResultList(List<Integer> extendedResultList) {
		this.extendedResultList = extendedResultList;
	}

	/**
	 * Returns null when the stored text matches no GlobalStatus, which isSuccessful then treats as
	 * not successful.
	 */
	public GlobalStatus getGlobalStatus() {
		return GlobalStatus.fromString(globalStatus);
	}
	
	/**
	 * Picks the first code that is neither SYS_REFUSED (3) nor SYS_ERROR (4), falling back to the
	 * first entry if all are. E.g. [3, 23] gives AuthorizationRefused, [4, 3] gives SYS_ERROR, and
	 * [3, 999] gives null because the unknown code is returned without scanning further. Entries
	 * must be non-null.
	 */
	@Deprecated
	public ExtendedResult getExtendedResultCode() {
		if (extendedResultList != null && !extendedResultList.isEmpty()) {
			for(Integer xInt : extendedResultList) {
				int x = xInt.intValue();
				if (x != ExtendedResult.SYS_REFUSED.getCode() && x != ExtendedResult.SYS_ERROR.getCode())
					return ExtendedResult.fromInt(x);
			}
			return ExtendedResult.fromInt(extendedResultList.get(0));
		} else {
			return null;
		}
	}

	public boolean isSuccessful(){
		if(this.getGlobalStatus() == GlobalStatus.SUCCESS){
			return true;
		}
		return false;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (globalStatus != null) {
			sb.append("globalStatus:");sb.append(globalStatus);sb.append('\n');
		}
		if (extendedResultList != null && !extendedResultList.isEmpty()) {
			sb.append("extendedResultList:");
			for (Integer x : extendedResultList) {
				sb.append(x.intValue());sb.append('|');
			}
			sb.append('\n');
		}
		return sb.toString();
	}
}
