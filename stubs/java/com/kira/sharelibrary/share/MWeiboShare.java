// Stand-in for the maker's sharelibrary's Weibo share, not served by any registry (nor is the
// Weibo SDK behind it). The app only declares a field of this type and calls nothing on it.
package com.kira.sharelibrary.share;

/**
 * Weibo sharing is not rebuilt; the share sheet offers WeChat only.
 */
public class MWeiboShare {
}
