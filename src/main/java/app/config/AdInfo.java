/*
 * Holds an ad's info text, banner string and list of image strings as a mutable bean, filled by
 * setters and read by getters, with checks for a non-empty info or banner and a one-line text
 * dump.
 */
package app.config;

import java.util.ArrayList;
import java.util.Iterator;

public class AdInfo {
	private String info;
	private String banner;
	/**
	 * Raw list; toString casts each element to String, so any other element type throws
	 * ClassCastException there.
	 */
	private ArrayList images;
	
	public String getBanner() {
		return this.banner;
	}
	
	public ArrayList getImages() {
		return this.images;
	}
	
	public String getInfo() {
		return this.info;
	}
	
	public boolean hasBanner() {
		// Null and "" both count as absent; hasInfo uses the same rule.
		return this.banner != null && this.banner.length() != 0;
	}
	
	public boolean hasInfo() {
		return this.info != null && this.info.length()!= 0;
	}
	
	public void setBanner(String banner) {
		this.banner = banner;
	}
	
	public void setImages(ArrayList images) {
		this.images = images;
	}
	
	public void setInfo(String info) {
		this.info = info;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("info:");
		if (this.info != null) {
			buffer.append(this.info);
		} else {
			buffer.append("none");
		}
		buffer.append(" images:");
		if (this.images != null) {
			Iterator iterator = this.images.iterator();
			while (iterator.hasNext()) {
				String url = (String) iterator.next();
				buffer.append("[" + url + "]");
			}
		} else {
			buffer.append("none");
		}
		buffer.append(" banner:");
		if (this.banner != null) {
			buffer.append(this.banner);
		} else {
			buffer.append("none");
		}
		return buffer.toString();
	}
}
