package com.bratetra.sellerix.webService;

import java.util.ArrayList;

import com.bratetra.sellerix.bean.Area;
import com.bratetra.sellerix.bean.AreasBean;
import com.bratetra.sellerix.bean.BanksBean;
import com.bratetra.sellerix.bean.BaseBean;
import com.bratetra.sellerix.bean.CashcouponsItemInfo;
import com.bratetra.sellerix.bean.CashcouponslistInfo;
import com.bratetra.sellerix.bean.CategoryList;
import com.bratetra.sellerix.bean.CheckCode;
import com.bratetra.sellerix.bean.Code;
import com.bratetra.sellerix.bean.HuiCoinCountBean;
import com.bratetra.sellerix.bean.HuicoinConfig;
import com.bratetra.sellerix.bean.LoginInfo;
import com.bratetra.sellerix.bean.MyBankCardListBean;
import com.bratetra.sellerix.bean.RemainAccount;
import com.bratetra.sellerix.bean.ShareVoucher;
import com.bratetra.sellerix.bean.ShopList;
import com.bratetra.sellerix.bean.SoftWareList;
import com.bratetra.sellerix.bean.TradebillList;
import com.bratetra.sellerix.bean.UpdateInfo;
import com.bratetra.sellerix.bean.ValueCardItemInfo;
import com.bratetra.sellerix.bean.ValueCardListInfo;
import com.bratetra.sellerix.bean.Version;
import com.bratetra.sellerix.bean.VoucherItemInfo;
import com.bratetra.sellerix.bean.VoucherListInfo;
import com.google.gson.reflect.TypeToken;

/** 城市、分类、券、储值卡、现金券、银行卡、汇币等通用接口 */
public class ApiService extends BaseService {

	private static final ApiService instance = new ApiService();

	public static ApiService getInstance() {
		return instance;
	}

	// 登录与应用
	public LoginInfo getUpdateToken() {
		return call(LoginInfo.class, "user/update_token");
	}

	public BaseBean getNewUser() {
		return call(BaseBean.class, "app/new_user");
	}

	public UpdateInfo getInitData(int softType, int versionCode) {
		return call(UpdateInfo.class, "app/init", "soft_type", softType, "version_code", versionCode);
	}

	public Version getVersionInfo(int softType) {
		return call(Version.class, "app/version", "soft_type", softType);
	}

	public SoftWareList getAppList() {
		return call(SoftWareList.class, "app/list");
	}

	public CheckCode sendMsgALL(String phone, int msgType) {
		return call(CheckCode.class, "sms/send", "phone", phone, "type", msgType);
	}

	// 城市与分类
	public AreasBean getCityList() {
		return call(AreasBean.class, "area/cities");
	}

	/** 服务器以 JSON 数组返回该城市的商圈 */
	public ArrayList<Area> getDistrictList(long cityId) {
		return call(new TypeToken<ArrayList<Area>>() {}.getType(), "area/districts", "city_id", cityId);
	}

	public CategoryList getCategoryList() {
		return call(CategoryList.class, "category/list");
	}

	// 抵用券
	public VoucherListInfo getVoucherList() {
		return call(VoucherListInfo.class, "voucher/list");
	}

	public VoucherListInfo getShopVouchers(String shopId) {
		return call(VoucherListInfo.class, "voucher/shop_vouchers", "shop_id", shopId);
	}

	public VoucherItemInfo getVoucherDetail(String id) {
		return call(VoucherItemInfo.class, "voucher/detail", "id", id);
	}

	public VoucherItemInfo getVoucherInfo(long merchentId) {
		return call(VoucherItemInfo.class, "voucher/info", "merchent_id", merchentId);
	}

	public ShopList getVoucherBranchList(long serviceId) {
		return call(ShopList.class, "voucher/shops", "service_id", serviceId);
	}

	public BaseBean buyVoucher(long merchentId) {
		return call(BaseBean.class, "voucher/buy", "merchent_id", merchentId);
	}

	public BaseBean getVoucher(String code) {
		return call(BaseBean.class, "voucher/receive", "code", code);
	}

	public BaseBean sellVoucher(String id, String value, String price) {
		return call(BaseBean.class, "voucher/sell", "id", id, "value", value, "price", price);
	}

	public BaseBean cancelSellProduct(Long voucherId) {
		return call(BaseBean.class, "voucher/cancel_sell", "id", voucherId);
	}

	public ShareVoucher shareVoucher(String id) {
		return call(ShareVoucher.class, "voucher/share", "id", id);
	}

	// 储值卡
	public ValueCardListInfo getValueCardList(int page) {
		return call(ValueCardListInfo.class, "valuecard/list", "page", page);
	}

	public ValueCardItemInfo getValuecardDetail(String id) {
		return call(ValueCardItemInfo.class, "valuecard/detail", "id", id);
	}

	public ValueCardItemInfo getValuecardBuyDetail(long serviceId) {
		return call(ValueCardItemInfo.class, "valuecard/buy_detail", "service_id", serviceId);
	}

	public ShopList getValueCardBranchList(long valuecardId) {
		return call(ShopList.class, "valuecard/shops", "valuecard_id", valuecardId);
	}

	public Code useValueCard(String id, long count) {
		return call(Code.class, "valuecard/use", "id", id, "count", count);
	}

	// 现金券
	public CashcouponslistInfo getCashcouponsList(int page) {
		return call(CashcouponslistInfo.class, "cashcoupon/list", "page", page);
	}

	public CashcouponsItemInfo getCashcouponsDetail(long id) {
		return call(CashcouponsItemInfo.class, "cashcoupon/detail", "id", id);
	}

	public ShopList getCashcouponsBranchList(long serviceId) {
		return call(ShopList.class, "cashcoupon/shops", "service_id", serviceId);
	}

	public Code useCashcoupons(long id, int count) {
		return call(Code.class, "cashcoupon/use", "id", id, "count", count);
	}

	// 汇币
	public HuicoinConfig getHuiCoinConfig() {
		return call(HuicoinConfig.class, "huicoin/config");
	}

	public HuiCoinCountBean getHuicoinExtra() {
		return call(HuiCoinCountBean.class, "huicoin/extra");
	}

	public Code getHuicoinCode(long count) {
		return call(Code.class, "huicoin/code", "count", count);
	}

	public TradebillList getTradeBill(int serviceType, String segmentId, String shopId, int page) {
		return call(TradebillList.class, "tradebill/list", "service_type", serviceType, "segment_id", segmentId,
				"shop_id", shopId, "page", page);
	}

	/** url 为完整地址（预付卡余额查询），只取其路径 */
	public RemainAccount getPreparCardRemain(String url, int cardType, String card, String pwd) {
		return callUrl(RemainAccount.class, url, "card_type", cardType, "card_number", card, "password", pwd);
	}

	// 银行卡
	public BanksBean getBanks() {
		return call(BanksBean.class, "bankcard/banks");
	}

	public MyBankCardListBean getMyCardList() {
		return call(MyBankCardListBean.class, "bankcard/list");
	}

	public BaseBean bindBankCard(String card, long bankId, int cardType, String phone, String code) {
		return call(BaseBean.class, "bankcard/bind", "card_number", card, "bank_id", bankId, "card_type", cardType,
				"phone", phone, "code", code);
	}

	public BaseBean unBindBankCard(long id) {
		return call(BaseBean.class, "bankcard/unbind", "id", id);
	}
}
