package com.bratetra.sellerix.webService;

import com.bratetra.sellerix.bean.BaseBean;
import com.bratetra.sellerix.bean.MemberCardBean;
import com.bratetra.sellerix.bean.MemberCardListBean;
import com.bratetra.sellerix.bean.ScoreLogList;

/** 会员卡接口 */
public class MemberCardApiService extends BaseService {

	private static final MemberCardApiService instance = new MemberCardApiService();

	public static MemberCardApiService getInstance() {
		return instance;
	}

	public MemberCardListBean getMemberCardList() {
		return call(MemberCardListBean.class, "membercard/list");
	}

	public MemberCardBean getMemberCardDetail(long id) {
		return call(MemberCardBean.class, "membercard/detail", "id", id);
	}

	public ScoreLogList getMemberCardScoreList(long id) {
		return call(ScoreLogList.class, "membercard/scores", "id", id);
	}

	public BaseBean bindMemberCard(long shopId, String cardCode, String cardUser) {
		return call(BaseBean.class, "membercard/bind", "shop_id", shopId, "card_code", cardCode, "card_user", cardUser);
	}

	public BaseBean unbindMemberCard(long id) {
		return call(BaseBean.class, "membercard/unbind", "id", id);
	}
}
