/*
 * Holds one group of study-history entries: a timestamp, its day string, a selection flag and the
 * PractiseWord children listed under it. Children starts as an empty ArrayList, but setChildren
 * replaces the reference, so getChildren returns whatever list was last set, possibly null.
 */
package com.rentalia.yingyuword.entity;

import java.util.ArrayList;
import java.util.List;

public class WordStudyHistoryGroupInfo {

	private long studyTime;
	private String studyTimeFormatDay;
	private boolean isSelect;
	private List<PractiseWordInfo.PractiseWord> children = new ArrayList<PractiseWordInfo.PractiseWord>();

	public WordStudyHistoryGroupInfo() {
	}

	public long getStudyTime() {
		return studyTime;
	}

	public void setStudyTime(long studyTime) {
		this.studyTime = studyTime;
	}

	public String getStudyTimeFormatDay() {
		return studyTimeFormatDay;
	}

	public void setStudyTimeFormatDay(String studyTimeFormatDay) {
		this.studyTimeFormatDay = studyTimeFormatDay;
	}

	public boolean isSelect() {
		return isSelect;
	}

	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}

	public List<PractiseWordInfo.PractiseWord> getChildren() {
		return children;
	}

	public void setChildren(List<PractiseWordInfo.PractiseWord> children) {
		this.children = children;
	}

}
