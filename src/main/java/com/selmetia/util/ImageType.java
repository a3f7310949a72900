/*
 * Selects caching, placeholder, sample size and JPEG quality in BitmapUtils.
 */
package com.selmetia.util;

public enum ImageType
{
	TYPE_AVATAR,
	TYPE_POST,
	TYPE_THUMBNAIL,
	TYPE_CHAT
}
