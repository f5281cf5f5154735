package com.velberia.iciba;

public class HistoryBean {
	public String Title;
	public String Url;

	public HistoryBean(String title, String url) {
		Title = title;
		Url = url;
	}
}
