/*
 * Holds the four text fields of one update description behind plain getters and setters with no
 * checks, so a field stays null until its setter runs.
 */
package org.cocos2dx.lib;

/**
 * The update description that UpdataInfoParser reads from the server's xml.
 */
public class UpdataInfo {
	private String version;
	private String url;
	private String description;
	private String minVersion;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMinVersion() {
		return minVersion;
	}

	public void setminVersion(String minVersion) {
		this.minVersion = minVersion;
	}
}
