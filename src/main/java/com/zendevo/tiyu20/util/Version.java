package com.zendevo.tiyu20.util;

import java.util.List;

/** the contents of version.xml: the start page's code version, the app version it was made for, and the updated code versions */
public class Version {
    private String codeVer;
    private String versionNum;
    private String oldcodeVer;
    private List<UpdateVer> updateVerList;

    public String getCodeVer() {
        return codeVer;
    }

    public void setCodeVer(String codeVer) {
        this.codeVer = codeVer;
    }

    public String getVersionNum() {
        return versionNum;
    }

    public void setVersionNum(String versionNum) {
        this.versionNum = versionNum;
    }

    public String getOldcodeVer() {
        return oldcodeVer;
    }

    public void setOldcodeVer(String oldcodeVer) {
        this.oldcodeVer = oldcodeVer;
    }

    public List<UpdateVer> getUpdateVerList() {
        return updateVerList;
    }

    public void setUpdateVerList(List<UpdateVer> updateVerList) {
        this.updateVerList = updateVerList;
    }
}
