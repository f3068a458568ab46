package com.bratetra.sellerix.webService;

import com.bratetra.sellerix.bean.ActivityDetailList;
import com.bratetra.sellerix.bean.BaseBean;
import com.bratetra.sellerix.bean.CashcouponsItemInfo;
import com.bratetra.sellerix.bean.Code;
import com.bratetra.sellerix.bean.ProductDetail;
import com.bratetra.sellerix.bean.ReviewList;
import com.bratetra.sellerix.bean.ShopDetail;
import com.bratetra.sellerix.bean.ShopList;
import com.bratetra.sellerix.bean.StoreInfo;
import com.bratetra.sellerix.bean.VoucherListInfo;
import com.bratetra.sellerix.bean.WaterStationCountBean;
import com.bratetra.sellerix.bean.XiaoBeiCategories;

/** 商家、活动、评论、纠错等接口 */
public class ShopApiService extends BaseService {

	private static final ShopApiService instance = new ShopApiService();

	public static ShopApiService getInstance() {
		return instance;
	}

	/** position：1 首页轮播，2 首页活动位 */
	public ActivityDetailList getActivityDetail(long cityId, int width, int position) {
		return call(ActivityDetailList.class, "activity/list", "city_id", cityId, "width", width, "position", position);
	}

	public XiaoBeiCategories getShopCategories() {
		return call(XiaoBeiCategories.class, "shop/categories");
	}

	public WaterStationCountBean getwater() {
		return call(WaterStationCountBean.class, "shop/water");
	}

	/** orderBy：1 综合，2 热门，3 好评，4 折扣最低；cache 为 false 时是刷新 */
	public ShopList getShopList(String q, boolean voucher, boolean fullReduce, boolean discount, int merchantType,
			int userType, long categoryId, long cityId, long districtId, int orderBy, int page, boolean cache, int size,
			int width) {
		return call(ShopList.class, "shop/list", "q", q, "voucher", voucher, "full_reduce", fullReduce, "discount",
				discount, "merchant_type", merchantType, "user_type", userType, "category_id", categoryId, "city_id",
				cityId, "district_id", districtId, "order", orderBy, "page", page, "cache", cache, "size", size,
				"width", width);
	}

	public ShopList getShopCardList(String q, int serviceType, long categoryId, long cityId, long districtId, int page,
			boolean cache, int size) {
		return call(ShopList.class, "shop/card_shops", "q", q, "service_type", serviceType, "category_id", categoryId,
				"city_id", cityId, "district_id", districtId, "page", page, "cache", cache, "size", size);
	}

	/** url 为完整地址（分店、可用门店列表），只取其路径 */
	public ShopList getBranchList(String url, long serviceId, long segmentId, String valuecardId) {
		return callUrl(ShopList.class, url, "service_id", serviceId, "segment_id", segmentId, "valuecard_id",
				valuecardId);
	}

	public ShopList getBranchList(String url, long serviceId, long segmentId, String valuecardId, int page, int size) {
		return callUrl(ShopList.class, url, "service_id", serviceId, "segment_id", segmentId, "valuecard_id",
				valuecardId, "page", page, "size", size);
	}

	public ShopDetail getShopDetail(long shopId, int width) {
		return call(ShopDetail.class, "shop/detail", "shop_id", shopId, "width", width);
	}

	public ShopDetail getShopCardDetail(long shopId) {
		return call(ShopDetail.class, "shop/card_detail", "shop_id", shopId);
	}

	public ShopDetail getShopDetailForPay(long shopId, String sellerixId, int width) {
		return call(ShopDetail.class, "shop/pay_detail", "shop_id", shopId, "sellerix_id", sellerixId, "width", width);
	}

	public ProductDetail getShopCashDetail(long productId, long shopId, int width) {
		return call(ProductDetail.class, "shop/cash_detail", "product_id", productId, "shop_id", shopId, "width",
				width);
	}

	public CashcouponsItemInfo getCashBuyDetail(long serviceId) {
		return call(CashcouponsItemInfo.class, "cashcoupon/buy_detail", "service_id", serviceId);
	}

	public VoucherListInfo getMarketVoucherList(String q, long categoryId, long cityId, int districtId, int order,
			int page, String xAxis, String yAxis) {
		return call(VoucherListInfo.class, "voucher/market", "q", q, "category_id", categoryId, "city_id", cityId,
				"district_id", districtId, "order", order, "page", page, "x_axis", xAxis, "y_axis", yAxis);
	}

	public ReviewList getCommentList(long shopId, int page) {
		return call(ReviewList.class, "shop/reviews", "shop_id", shopId, "page", page);
	}

	/** 发表评论：score 1 到 5 分 */
	public BaseBean addComment(long shopId, int score, String content) {
		return call(BaseBean.class, "shop/add_comment", "shop_id", shopId, "score", score, "content", content);
	}

	public StoreInfo getStoreInfo(long shopId) {
		return call(StoreInfo.class, "shop/store_info", "shop_id", shopId);
	}

	/** 赞 */
	public BaseBean getAddLoveData(long shopId) {
		return call(BaseBean.class, "shop/love", "shop_id", shopId);
	}

	/** 收藏 */
	public BaseBean getAddStoreData(long shopId) {
		return call(BaseBean.class, "store/add_shop", "shop_id", shopId);
	}

	public Code getCode(long shopId) {
		return call(Code.class, "shop/code", "shop_id", shopId);
	}

	public BaseBean getcorrectData(long shopId, String content, int type) {
		return call(BaseBean.class, "shop/correct", "shop_id", shopId, "content", content, "type", type);
	}

	public BaseBean getFeedBack(int versionCode, String content) {
		return call(BaseBean.class, "app/feedback", "version_code", versionCode, "content", content);
	}
}
