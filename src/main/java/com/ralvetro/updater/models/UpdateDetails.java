/*
 * Result of an update check: a version and whether it counts as an update. The version is a Long,
 * so it may be null. The tests expect a version of 0 with hasUpdates false when nothing newer
 * exists.
 */
package com.ralvetro.updater.models;

public class UpdateDetails {

	private Long version;
	private boolean hasUpdates;

	public UpdateDetails(Long version, boolean hasUpdates) {
		this.version = version;
		this.hasUpdates = hasUpdates;
	}

	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}

	public boolean isHasUpdates() {
		return hasUpdates;
	}

	public void setHasUpdates(boolean hasUpdates) {
		this.hasUpdates = hasUpdates;
	}

}
