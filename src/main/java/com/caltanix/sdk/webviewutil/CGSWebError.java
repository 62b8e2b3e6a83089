/*
 * The error codes sent to the page, 1001 to 1011, each with a description. Every constant exists
 * once in the app, so setDesc changes the text seen by every later user of that constant.
 * setDesc(null) brings back the text given in the constructor.
 */
package com.caltanix.sdk.webviewutil;

public enum CGSWebError {
    CGSWBErrorNativeMethodNotImplemented(1001, "The native method is not implemented"),
    CGSWBErrorParamMissing(1002, "Param missing"),
    CGSWBErrorParamFormatInvalid(1003, "Param format invalid"),
    CGSWBErrorNetWorkFailed(1004, "Network request failed"),
    CGSWBErrorSaveDataFailed(1005, "Save data failed"),
    CGSWBErrorDeleteDataFailed(1006, "Delete data failed"),
    CGSWBErrorSelectAlbumImageFailed(1007, "Select image from album failed"),
    CGSWBErrorSaveImageToAlbumFailed(1008, "Save image to album failed"),
    CGSWBErrorDeleteFileFailed(1009, "Delete file failed"),
    CGSWBErrorOpenAppFailed(1010, "Open app failed"),
    CGSWBErrorOpenWebBrowserFailed(1011, "Open web browser failed");

    private final int code;
    private final String defaultDesc;
    /**
     * Mutable and shared by all users of the constant.
     */
    private String desc;

    CGSWebError(int code, String desc) {
        this.code = code;
        this.defaultDesc = desc;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        // null restores the default text.
        this.desc = desc == null ? defaultDesc : desc;
    }
}
