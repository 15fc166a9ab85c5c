/*
 * Holds the parsed list of version entries and the download URL from the version check. It joins
 * the explain texts for an alert, reports whether any entry asks for an update, and renders
 * everything for logs. Entries are cast back to VersionEntry, so the list must hold only that
 * type.
 */
package com.dordavia;

import java.util.List;

public class VersionInfo {

	/** バージョン情報エントリ */
	private List entries;
	
	/** ダウンロードURL */
	private String url;

	/**
	 * コンストラクタ
	 */
	public VersionInfo(List entries, String url) {
		// The list reference is stored as given, and every method casts its items to VersionEntry.
		this.entries = entries;
		this.url = url;
	}

	/**
	 * @return バージョン情報 これはアラート表示用の簡略化した文字列 ("\n"区切り)
	 */
	public String getExplainText() {
		// Every explain text is followed by a newline: "a" and "b" give "a\nb\n", and an empty
		// list gives an empty string.
		StringBuffer text = new StringBuffer();
		for(Object version: entries){
			VersionEntry entry = (VersionEntry)version;
			text.append(entry.explain);
			text.append('\n');
		}
		return text.toString();
	}
	
	/**
	 * @return ダウンロードURL
	 */
	public String getUrl() {
		return this.url;
	}

	/**
	 * @return アップデートが必要な場合にtrue、不要な場合はfalse
	 */
	public boolean hasUpdate() {
		// Returns true if any entry has update set: for flags false, true, false the loop stops at
		// the third entry; an empty list gives false.
		boolean bHasUpdate = false;
		for(Object version: entries){
			if(bHasUpdate){
				break;
			}
			
			VersionEntry entry = (VersionEntry)version;
			bHasUpdate = entry.update;
		}
		
		return bHasUpdate;
	}

	/**
	 * @return 文字列
	 */
	@Override
	public String toString() {
		// Each entry is written in square brackets, followed by the url, for example
		// "VersionInfo:[version:2 explain:x update:false] url:u".
		StringBuffer text = new StringBuffer("VersionInfo:");
		for(Object version: entries){
			VersionEntry entry = (VersionEntry)version;
			text.append("[version:");
			text.append(entry.version);
			text.append(" explain:");
			text.append(entry.explain);
			text.append(" update:");
			text.append(entry.update ? "true" : "false");
			text.append("]");
		}
		
		text.append(" url:");
		text.append(url);
		
		return text.toString();
	}

	/**
	 * バージョン情報エントリ
	 */
	public static class VersionEntry {

		/** バージョン */
		String version;

		/** 説明 */
		String explain;

		/** アップデートが必要な場合にtrue */
		boolean update;

		/**
		 * コンストラクタ
		 */
		public VersionEntry(String version, String explain, boolean update) {
			this.version = version;
			this.explain = explain;
			this.update = update;
		}
	}
}
