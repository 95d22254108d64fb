// Stand-in for the maker's sharelibrary's QQ share, not served by any registry (nor is the QQ SDK
// behind it). The app only declares a field of this type and calls nothing on it.
package com.kira.sharelibrary.share;

/**
 * QQ sharing is not rebuilt; the share sheet offers WeChat only.
 */
public class MQQShare {
}
