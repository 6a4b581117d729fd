/*
 * Holds one descriptor entry: a WAR file name plus the SQL statements listed before and after it.
 * There are no setters, so the fields stay null unless something outside this class fills them.
 */
package com.ralvetro.updater.models;

import java.util.List;

public class DescriptorElement {

	private String fileName;
	private List<String> sqlBefore;
	private List<String> sqlAfter;

	public String getFileName() {
		return fileName;
	}

	public List<String> getSqlBefore() {
		return sqlBefore;
	}

	public List<String> getSqlAfter() {
		return sqlAfter;
	}

}
