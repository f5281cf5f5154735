package com.framework.syseng;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs events in order on one background thread, or on the main thread. */
public class SysEng {
	private static SysEng mInstance;
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	public static synchronized SysEng getInstance() {
		if (mInstance == null) {
			mInstance = new SysEng();
		}
		return mInstance;
	}

	public void addEvent(Runnable event) {
		mExecutor.execute(event);
	}

	public void addHandlerEvent(Runnable event) {
		new Handler(Looper.getMainLooper()).post(event);
	}
}
