/*
 * The six short-link types that payload requests and payload results are tagged with.
 */
package com.caltanix.sdk.shortlink;

public enum CGBuildShortLinkType {
    CGBuildShortLinkTypeFacebook,
    CGBuildShortLinkTypeFirebase,
    CGBuildShortLinkTypeAdjust,
    CGBuildShortLinkTypeVipMall,
    CGBuildShortLinkTypeWebShop,
    CGBuildShortLinkTypeWebShopCN
}
