// Stand-in for storage-chooser 2.0.4 com.codekidlabs.storagechooser.Content (JitPack only, not served by
// Maven Central). The labels StorageChooser's dialog shows.
package com.codekidlabs.storagechooser;

public class Content {

    /**
     * Every label starts as null here, unlike the library's Content, which fills in default labels
     * such as the select and cancel texts.
     */
    String internalStorageText;
    String cancelLabel;
    String selectLabel;
    String textfieldHintText;
    String folderCreatedToastText;
    String folderErrorToastText;
    String createLabel;
    String overviewHeading;

    public void setInternalStorageText(String internalStorageText) {
        this.internalStorageText = internalStorageText;
    }

    public void setCancelLabel(String cancelLabel) {
        this.cancelLabel = cancelLabel;
    }

    public void setSelectLabel(String selectLabel) {
        this.selectLabel = selectLabel;
    }

    public void setTextfieldHintText(String textfieldHintText) {
        this.textfieldHintText = textfieldHintText;
    }

    public void setFolderCreatedToastText(String folderCreatedToastText) {
        this.folderCreatedToastText = folderCreatedToastText;
    }

    public void setFolderErrorToastText(String folderErrorToastText) {
        this.folderErrorToastText = folderErrorToastText;
    }

    public void setCreateLabel(String createLabel) {
        this.createLabel = createLabel;
    }

    public void setOverviewHeading(String overviewHeading) {
        this.overviewHeading = overviewHeading;
    }
}
