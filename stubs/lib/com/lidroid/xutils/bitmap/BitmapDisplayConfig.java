// Stand-in for xUtils' BitmapDisplayConfig: handed to BitmapLoadCallBack, carries nothing.
package com.lidroid.xutils.bitmap;

/**
 * Empty here. xUtils' class holds the loading and failure drawables and a display size.
 */
public class BitmapDisplayConfig {
}
