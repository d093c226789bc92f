package com.youku.vo;

/**
 * One segment of an online video as the play API lists it.
 */
public class ItemSeg {
	private String id;
	private String size;
	private String seconds;
	private String url;

	public ItemSeg(String id, String size, String seconds, String url) {
		this.id = id;
		this.size = size;
		this.seconds = seconds;
		this.url = url;
	}

	/**
	 * The length in whole seconds; the API may give a fraction ("12.5" gives 12). A missing or
	 * unreadable value gives 0.
	 */
	public int get_Seconds() {
		try {
			return (int) Double.parseDouble(seconds.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public String get_Url() {
		return url;
	}
}
