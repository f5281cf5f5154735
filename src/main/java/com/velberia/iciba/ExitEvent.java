package com.velberia.iciba;

import android.app.AlertDialog;
import android.content.DialogInterface;

/** Closes the activity, after asking when bAsk is set. */
public class ExitEvent implements Runnable {
	private final MainActivity m_act;
	private final boolean bAsk;

	public ExitEvent(MainActivity act, boolean bAsk) {
		m_act = act;
		this.bAsk = bAsk;
	}

	@Override
	public void run() {
		if (!bAsk) {
			m_act.finish();
			return;
		}
		new AlertDialog.Builder(m_act).setTitle(R.string.app_name).setMessage("确定要退出吗?")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						m_act.finish();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}
}
