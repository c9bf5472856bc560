package com.zendevo.tiyu20.util;

/** one code version in version.xml, and whether its update finished */
public class UpdateVer {
    private String updateVerStr;
    private boolean update;

    public String getUpdateVerStr() {
        return updateVerStr;
    }

    public void setUpdateVerStr(String updateVerStr) {
        this.updateVerStr = updateVerStr;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }
}
