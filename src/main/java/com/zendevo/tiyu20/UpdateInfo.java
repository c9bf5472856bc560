/*
 * Holds one update record parsed from the update server's JSON reply: web code version, download
 * link, description, app version and two file sizes. UpdateService fills it, hands it to
 * DeviceInfo.WriteUpdateInfo and also stores it on disk with Java serialization.
 */
package com.zendevo.tiyu20;

import java.io.Serializable;

public class UpdateInfo implements Serializable{
	/**
	 * Pinned so the serialized form written to the updateinfo file stays stable across compatible
	 * changes to this class.
	 */
	private static final long serialVersionUID = -75170507471049268L;
	private String CodeVer;
	private String downloadUrl;
	private String updateDescription;
	private String ver;
	private long bigjsSize;
	private long mycssSize;
	
	public String getCodeVer() {
		return CodeVer;
	}
	public void setCodeVer(String codeVer) {
		this.CodeVer = codeVer;
	}
	public String getDownloadUrl() {
		return downloadUrl;
	}
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	public String getUpdateDescription() {
		return updateDescription;
	}
	public void setUpdateDescription(String updateDescription) {
		this.updateDescription = updateDescription;
	}
	public String getVer() {
		return ver;
	}
	public void setVer(String ver) {
		this.ver = ver;
	}
	
	public long getBigjsSize() {
		return bigjsSize;
	}
	public void setBigjsSize(long bigjsSize) {
		this.bigjsSize = bigjsSize;
	}
	public long getMycssSize() {
		return mycssSize;
	}
	public void setMycssSize(long mycssSize) {
		this.mycssSize = mycssSize;
	}
	@Override
	public String toString() {
		return "UpdateInfo [CodeVer=" + CodeVer + ", downloadUrl="
				+ downloadUrl + ", updateDescription=" + updateDescription
				+ ", ver=" + ver + ", bigjsSize=" + bigjsSize + ", mycssSize="
				+ mycssSize + "]";
	}
	
	
	
}
