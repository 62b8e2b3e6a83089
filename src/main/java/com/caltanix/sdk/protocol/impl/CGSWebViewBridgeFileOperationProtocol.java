/*
 * File tasks for the page: the storage root and an album image answer through the callback, while
 * saving and removing take param text.
 */
package com.caltanix.sdk.protocol.impl;

public interface CGSWebViewBridgeFileOperationProtocol {
    void getWebViewStorageRootPathWithResponseCallback(CGSWVJBResponseCallback callback);

    void getImageFromAlbumWithResponseCallback(CGSWVJBResponseCallback callback);

    void savePhotoToAlbumWithParamString(String param);

    void removeDirectoryWithParamString(String param);
}
