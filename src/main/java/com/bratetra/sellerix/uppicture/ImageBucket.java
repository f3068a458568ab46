package com.bratetra.sellerix.uppicture;

import java.util.List;

/**
 * 封装一个文件夹中所有图片的信息
 * 
 */
public class ImageBucket {
	// 文件夹名称
	public String bucketName;
	// 图片数量
	public int count = 0;
	// 图片列表
	public List<ImageItem> imageList;
}
