/*
 * Holds one handled file's name, its path and whether it was uploaded, in the shape the repository
 * writes as a row and builds back from a query.
 */
package com.ElvaVo.Restory.deletedmessageswhats.statussaver.Revealdeletedmessages.recovery.Models;

/**
 * The record of a file that a backup service has handled.
 */
public class BackupFileModel {
    private String name;
    private String path;
    /**
     * The repository stores this as 1 or 0 and reads it back as true for any non-zero value.
     */
    private boolean uploaded;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
}
