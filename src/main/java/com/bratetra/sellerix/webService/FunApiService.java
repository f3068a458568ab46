package com.bratetra.sellerix.webService;

import com.bratetra.sellerix.bean.BaseBean;
import com.bratetra.sellerix.bean.FanNum;
import com.bratetra.sellerix.bean.FunList;

/** 发现（商家动态）接口：动态列表、关注、赞、评论、新动态数 */
public class FunApiService extends BaseService {

	private static final FunApiService instance = new FunApiService();

	public static FunApiService getInstance() {
		return instance;
	}

	public FunList getFunList(int width, int page) {
		return call(FunList.class, "fan/list", "width", width, "page", page);
	}

	public FunList getFunShop(long segmentId, long shopId, int page) {
		return call(FunList.class, "fan/shop", "segment_id", segmentId, "shop_id", shopId, "page", page);
	}

	public FanNum getFanNum(long segmentId, long shopId, String lastTime) {
		return call(FanNum.class, "fan/num", "segment_id", segmentId, "shop_id", shopId, "last_time", lastTime);
	}

	public FanNum getMyFanNum(String lastTime) {
		return call(FanNum.class, "fan/my_num", "last_time", lastTime);
	}

	public BaseBean FunAttention(long segmentId, long shopId) {
		return call(BaseBean.class, "fan/attention", "segment_id", segmentId, "shop_id", shopId);
	}

	public BaseBean FunCancelAttention(long segmentId, long shopId) {
		return call(BaseBean.class, "fan/cancel_attention", "segment_id", segmentId, "shop_id", shopId);
	}

	public BaseBean funLove(long fanId) {
		return call(BaseBean.class, "fan/love", "fan_id", fanId);
	}

	/** reviewId：被回复的评论，0 为直接评论 */
	public BaseBean funReview(long fanId, long reviewId, String content) {
		return call(BaseBean.class, "fan/review", "fan_id", fanId, "review_id", reviewId, "content", content);
	}
}
