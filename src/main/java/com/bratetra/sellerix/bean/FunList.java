/*
 * Response bean for one page of posts: the posts themselves in fans, an Info block with avator,
 * counts and a shop flag, and a cursor. Each Fan nests its likers, pictures and reviews as lists
 * that start empty. Fan and its three nested types are inner classes, so each instance is tied to
 * an enclosing instance, while Info and Shop are static.
 */
package com.bratetra.sellerix.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class FunList extends BaseBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<Fan> fans = new ArrayList<Fan>();
	private Info info;
	/**
	 * Int cursor returned with this page, the same pattern that MealList, OrderList, ProductList,
	 * ShopList and StroeGoods follow.
	 */
	private int next_cursor;

	public ArrayList<Fan> getFans() {
		return fans;
	}

	public Info getInfo() {
		return info;
	}

	public int getNext_cursor() {
		return next_cursor;
	}

	/**
	 * A single post, with ids linking it to a segment and a shop, its type, its text and logos,
	 * and love and review counters. The counters are longs kept apart from the love_users and
	 * reviews lists, and nothing here keeps a count equal to its list's size.
	 */
	public class Fan implements Serializable {

		private static final long serialVersionUID = 1L;

		private long id;
		private long segment_id;
		private String segment_name;
		private long shop_id;
		private String logo;
		private int type;
		private String title;
		private String content;
		private String content_logo;
		private String create_time;
		private long love_num;
		private long review_num;
		private boolean is_loved;
		private ArrayList<User> love_users = new ArrayList<User>();
		private ArrayList<Picture> pictures = new ArrayList<Picture>();
		private ArrayList<Review> reviews = new ArrayList<Review>();

		public long getId() {
			return id;
		}

		public long getSegment_id() {
			return segment_id;
		}

		public String getSegment_name() {
			return segment_name;
		}

		public long getShop_id() {
			return shop_id;
		}

		public String getLogo() {
			return logo;
		}

		public int getType() {
			return type;
		}

		public String getTitle() {
			return title;
		}

		public String getContent() {
			return content;
		}

		public String getContent_logo() {
			return content_logo;
		}

		public String getCreate_time() {
			return create_time;
		}

		public long getLove_num() {
			return love_num;
		}

		public long getReview_num() {
			return review_num;
		}

		public boolean isIs_loved() {
			return is_loved;
		}

		public ArrayList<User> getLove_users() {
			return love_users;
		}

		public ArrayList<Picture> getPictures() {
			return pictures;
		}

		public ArrayList<Review> getReviews() {
			return reviews;
		}

		/**
		 * A reply on a post that holds both its writer and review_user. Unlike the outer fields,
		 * these fields have setters, so a reply can be built in code.
		 */
		public class Review implements Serializable {

			private static final long serialVersionUID = 1L;

			private long id;
			private String content;
			private String create_time;
			private User user;
			private User review_user;

			public long getId() {
				return id;
			}

			public String getContent() {
				return content;
			}

			public void setContent(String content) {
				this.content = content;
			}

			public String getCreate_time() {
				return create_time;
			}

			public void setCreate_time(String create_time) {
				this.create_time = create_time;
			}

			public User getUser() {
				return user;
			}

			public void setUser(User user) {
				this.user = user;
			}

			public User getReview_user() {
				return review_user;
			}

			public void setReview_user(User review_user) {
				this.review_user = review_user;
			}
		}

		/**
		 * Holds only a display name, and it is used both for likers and for the two users on a
		 * Review.
		 */
		public class User implements Serializable {

			private static final long serialVersionUID = 1L;

			private String show_name;

			public String getShow_name() {
				return show_name;
			}

			public void setShow_name(String show_name) {
				this.show_name = show_name;
			}
		}

		/**
		 * Holds small and big image strings; the top-level Review bean reuses this type for its
		 * pictures.
		 */
		public class Picture implements Serializable {

			private static final long serialVersionUID = 1L;

			private String small_image;
			private String big_image;

			public String getSmall_image() {
				return small_image;
			}

			public String getBig_image() {
				return big_image;
			}
		}
	}

	/**
	 * Static, so it can be created without a FunList instance. fan_num and post_num are longs.
	 */
	public static class Info implements Serializable {

		private static final long serialVersionUID = 1L;

		private String avator;
		private String backgroud;
		private long fan_num;
		private long post_num;
		private boolean is_attention;
		private Shop shop;

		public String getAvator() {
			return avator;
		}

		public String getBackgroud() {
			return backgroud;
		}

		public long getFan_num() {
			return fan_num;
		}

		public long getPost_num() {
			return post_num;
		}

		public boolean isIs_attention() {
			return is_attention;
		}

		public Shop getShop() {
			return shop;
		}
	}

	/**
	 * Inside FunList the name Shop means this one-flag class, not the package's Shop bean, so code
	 * here that needs the other one must qualify it.
	 */
	public static class Shop implements Serializable {

		private static final long serialVersionUID = 1L;

		private boolean is_cod;

		public boolean isIs_cod() {
			return is_cod;
		}
	}
}
