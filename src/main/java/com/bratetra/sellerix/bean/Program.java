/*
 * Shop programme data nested in ShopDetail: a ProgramInfo, a list of ProgramItem groups under the
 * field name programas, and a list of PromotionItem entries. Neither list is initialised.
 */
package com.bratetra.sellerix.bean;

import java.util.ArrayList;

public class Program {
	private ProgramInfo info;
	private ArrayList<ProgramItem> programas;
	private ArrayList<PromotionItem> promotions;

	public ProgramInfo getInfo() {
		return info;
	}

	public ArrayList<ProgramItem> getProgramas() {
		return programas;
	}

	public ArrayList<PromotionItem> getPromotions() {
		return promotions;
	}

	public static class ProgramInfo {
		private long id;
		/**
		 * is_cod, is_song and is_xin are Strings here, whereas FunList.Shop, Shop and
		 * SellerixMerchant hold is_cod or is_song as booleans.
		 */
		private String is_cod;
		private String is_song;
		private String is_xin;

		public long getId() {
			return id;
		}

		public String getIs_cod() {
			return is_cod;
		}

		public String getIs_song() {
			return is_song;
		}

		public String getIs_xin() {
			return is_xin;
		}
	}
}
