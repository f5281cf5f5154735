package com.velberia.iciba.event;

public interface INotifyDataSetChanged {
	void NotifyDataSetChanged(int what, Object value, int arg1, int arg2);
}
