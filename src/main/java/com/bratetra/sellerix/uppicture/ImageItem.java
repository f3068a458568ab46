/*
 * Serializable record of one image: its id, thumbnail path, full-size path, and a selection flag
 * that starts false.
 */
package com.bratetra.sellerix.uppicture;

import java.io.Serializable;

/**
 * 一个单元的图片文件的信息，包括原始图，缩略图，ID等
 * 
 */
public class ImageItem implements Serializable{
	public String imageId;
	/**略缩图*/
	public String thumbnailPath;
	/**原图*/
	public String imagePath;
	// 是否选择标志
	public boolean isSelected = false;
}
