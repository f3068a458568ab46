package com.bratetra.sellerix.webService;

import com.bratetra.sellerix.bean.ProductList;
import com.bratetra.sellerix.bean.ShareInfo;

/** 商品搜索与分享信息接口 */
public class ProductApiService extends BaseService {

	private static final ProductApiService instance = new ProductApiService();

	public static ProductApiService getInstance() {
		return instance;
	}

	public ProductList getProductList(String q, long cityId, int page, boolean cache, int size, int width) {
		return call(ProductList.class, "product/list", "q", q, "city_id", cityId, "page", page, "cache", cache, "size",
				size, "width", width);
	}

	public ShareInfo getShareInfo(long id, int type) {
		return call(ShareInfo.class, "product/share_info", "id", id, "type", type);
	}
}
