package com.bratetra.sellerix.webService;

import java.io.ByteArrayOutputStream;

import android.graphics.Bitmap;
import android.util.Base64;

import com.bratetra.sellerix.bean.BaseBean;
import com.bratetra.sellerix.bean.LoginInfo;
import com.bratetra.sellerix.bean.MealList;
import com.bratetra.sellerix.bean.OrderList;
import com.bratetra.sellerix.bean.ServiceAccount;
import com.bratetra.sellerix.bean.ShopList;
import com.bratetra.sellerix.bean.StroeGoods;
import com.bratetra.sellerix.bean.User;

/** 登录、注册、用户资料、密码、收藏、订单等接口 */
public class UserApiService extends BaseService {

	private static final UserApiService instance = new UserApiService();

	public static UserApiService getInstance() {
		return instance;
	}

	public LoginInfo userLogin(String loginName, String password) {
		return call(LoginInfo.class, "user/login", "login_name", loginName, "password", password);
	}

	public LoginInfo userFastLogin(String phone, String code) {
		return call(LoginInfo.class, "user/fast_login", "phone", phone, "code", code);
	}

	public LoginInfo userRegister(String loginName, String nickName, String password, String code) {
		return call(LoginInfo.class, "user/register", "login_name", loginName, "nick_name", nickName, "password",
				password, "code", code);
	}

	/** type：4 找回登录密码，16 重置支付密码 */
	public LoginInfo resetpwd(String code, String loginName, String password, int type) {
		return call(LoginInfo.class, "user/reset_password", "code", code, "login_name", loginName, "password",
				password, "type", type);
	}

	public User getUserSingleInfo(String token) {
		return call(User.class, "user/info", "token", token);
	}

	public BaseBean changeNickName(String nickName) {
		return call(BaseBean.class, "user/nick_name", "nick_name", nickName);
	}

	public BaseBean changepwd(String oldPassword, String newPassword, String md5Key) {
		return call(BaseBean.class, "user/password", "old_password", oldPassword, "new_password", newPassword,
				"md5_key", md5Key);
	}

	public BaseBean setLoginPwd(String password) {
		return call(BaseBean.class, "user/set_password", "password", password);
	}

	public BaseBean UpdateHuicoinPsd(String code, int type, String md5Key, String oldPassword, String newPassword) {
		return call(BaseBean.class, "user/pay_password", "code", code, "type", type, "md5_key", md5Key,
				"old_password", oldPassword, "new_password", newPassword);
	}

	/** 头像以 PNG 的 Base64 文本上传 */
	public BaseBean uploadHeadFile(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			return null;
		}
		return call(BaseBean.class, "user/avator", "avator", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
	}

	public ServiceAccount getServiceAccount() {
		return call(ServiceAccount.class, "user/account");
	}

	public OrderList getOrder(int type, int page) {
		return call(OrderList.class, "user/orders", "type", type, "page", page);
	}

	public MealList getMenuList(int page) {
		return call(MealList.class, "user/meals", "page", page);
	}

	public ShopList getStoreList(int page, int width) {
		return call(ShopList.class, "store/shops", "page", page, "width", width);
	}

	public StroeGoods getStoreGoodsList(int page, int width) {
		return call(StroeGoods.class, "store/goods", "page", page, "width", width);
	}

	/** ids：以逗号分隔的商家 id */
	public BaseBean cancelStoreShop(String ids) {
		return call(BaseBean.class, "store/cancel_shops", "ids", ids);
	}

	public BaseBean cancelStoreGoods(String ids) {
		return call(BaseBean.class, "store/cancel_goods", "ids", ids);
	}
}
