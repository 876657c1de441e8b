/*
 * Pairs a camera type string with an ordered list of file names. The getter returns the live list,
 * so changes made by callers show up here.
 */
package com.melvira.hdcardvr.domain.device.file;

import java.util.ArrayList;
import java.util.List;

public class FileFolder {
    private String camtype;
    private List<String> filefolder;

    public FileFolder(String type) {
        camtype = type;
        filefolder = new ArrayList<>();
    }

    public void add(String file) {
        filefolder.add(file);
    }

    public String getCamtype() {
        return camtype;
    }

    public void setCamtype(String camtype) {
        this.camtype = camtype;
    }

    public List<String> getFilefolder() {
        return filefolder;
    }

    /**
     * Setting null here makes later add calls throw NullPointerException.
     */
    public void setFilefolder(List<String> filefolder) {
        this.filefolder = filefolder;
    }

}
