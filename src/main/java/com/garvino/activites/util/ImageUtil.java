package com.garvino.activites.util;

import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.garvino.activites.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

/**
 * Loads images from URLs into views through the image loader set up in Root. A null or empty
 * URL, or a failed load, shows the placeholder of the options used.
 */
public class ImageUtil {
	private static final String TAG = "ImageUtil";

	public static DisplayImageOptions avatarImgOptions = buildOptions(R.drawable.laipa_image_placehodler);
	/** Activity covers and posters. */
	public static DisplayImageOptions activityImgOptions = buildOptions(R.drawable.ui_default_activity_bg);
	private static DisplayImageOptions mapImgOptions = buildOptions(R.drawable.laipa_image_placehodler);

	private static DisplayImageOptions buildOptions(int placeholder) {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(placeholder)
				.showImageForEmptyUri(placeholder)
				.showImageOnFail(placeholder)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
	}

	public static void displayImageFromNet(String url, ImageView imageView, DisplayImageOptions options) {
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}

	public static void showAvatarFromURL(ImageView imageView, String url) {
		displayImageFromNet(url, imageView, avatarImgOptions);
	}

	public static void showBgFromURL(ImageView imageView, String url) {
		displayImageFromNet(url, imageView, activityImgOptions);
	}

	public static void showImageFromURL(ImageView imageView, String url) {
		displayImageFromNet(url, imageView, activityImgOptions);
	}

	public static void showMapFromURL(ImageView imageView, String url) {
		displayImageFromNet(url, imageView, mapImgOptions);
	}

	/** Loads the avatar again from the net: a changed picture may keep its URL. */
	public static void refreshImageFromURL(ImageView imageView, String url) {
		if (!TextUtils.isEmpty(url)) {
			Log.d(TAG, "refresh " + url);
			ImageLoader imageLoader = ImageLoader.getInstance();
			MemoryCacheUtils.removeFromCache(url, imageLoader.getMemoryCache());
			DiskCacheUtils.removeFromCache(url, imageLoader.getDiskCache());
		}
		showAvatarFromURL(imageView, url);
	}
}
