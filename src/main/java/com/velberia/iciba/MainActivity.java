/*
 * Shows a mobile dictionary site in a WebView and keeps its own page history for back, forward and
 * a history list. A tapped link that is not an apk becomes a HistoryBean appended to List and is
 * handed to SysEng as a NetWebPagebyFileEvent. SysEng reports back through NotifyDataSetChanged
 * with a code, and code 394 carries the HTML that is loaded into the WebView. List, index and
 * mNowPage are shared by link handling, HomePage, SwitchPage, the back key and the history list,
 * so any change has to keep index pointing at mNowPage's entry.
 */
package com.velberia.iciba;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.framework.log.P;
import com.framework.syseng.SysEng;
import com.velberia.iciba.event.INotifyDataSetChanged;
import com.velberia.iciba.event.NetWebPagebyFileEvent;
import com.velberia.iciba.event.SDFile;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends Activity implements View.OnClickListener,
		INotifyDataSetChanged,AdapterView.OnItemClickListener {

	private final String HomeUrl = "http://wap.iciba.com";

	private WebView wvBrower;
	private View btRefresh,btPre,btNext,btHome,btHistory;
	private ImageView btAddFavorite, btShare;
	private WebSettings webSettings;
	private View LoadPannal,tvError_msg,lyLoading;
	/**
	 * Current page, re-requested by the refresh and retry buttons; HomePage sets it during
	 * onCreate.
	 */
	private HistoryBean mNowPage = null;
	private boolean nDownFlag = false;
	/**
	 * Visit order, oldest first. Adding a page first drops any entry with the same URL, so each
	 * URL appears at most once and a revisited page moves to the end.
	 */
	private ArrayList<HistoryBean> List = new ArrayList<HistoryBean>();
	boolean isEmptyAddFavorites;
	private ListView lvHistorylist;
	private HistoryAdapter adapter;
	private View lyHistorypanel;
	private int index = 0;

	private ProgressDialog myDialog = null;
	private HashMap<String, Object> m_ReceiveMap;
	private String title, buffer, groupName, itemTitle;
	private Activity m_act;
	private int datatype;


	private WebChromeClient mWebChromeClient = new WebChromeClient() {

	};

	/**
	 * Set to 0 before each new load and to -1 by onReceivedError; onPageFinished reads it to
	 * choose between the page and the error panel.
	 */
	private int errorcode = 0;

	private WebViewClient mWebPageClient = new WebViewClient() {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				//点击下载链接跳转到系统浏览器下载
				if (!url.substring(url.length() - 3).equals("apk")
						&& !url.equals("http://www.iciba.com/")) {
					MobclickAgent.onEvent(m_act, "pv");
					mNowPage = new HistoryBean("", url);
					errorcode = 0;

					// 页面列表里添加
					for (HistoryBean temp : List) {
						if (temp.Url.equals(url)) {
							List.remove(temp);
							break;
						}
					}

					// Returning true below stops the WebView from navigating; the content comes
					// back later through NotifyDataSetChanged.
					SysEng.getInstance().addEvent(
							new NetWebPagebyFileEvent(m_act, false, mNowPage,
									MainActivity.this));
					// A new page always goes to the end, even when the user was on an earlier
					// entry, so Next is disabled and index becomes the last position.
					List.add(mNowPage);
					index = List.size() - 1;
					btPre.setEnabled(true);
					btNext.setEnabled(false);
					return true;
				}
				Uri uri = Uri.parse(url);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(MainActivity.this,
						getString(R.string.download_error), Toast.LENGTH_SHORT)
						.show();
			}
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			errorcode = -1;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Also runs after loadDataWithBaseURL in case 394, which resets errorcode first, so a
			// successful fetch shows the WebView.
			if (errorcode == 0) {
				LoadPannal.setVisibility(View.GONE);
				wvBrower.setVisibility(View.VISIBLE);
				wvBrower.requestFocus();
			} else {
				wvBrower.setVisibility(View.GONE);
				LoadPannal.setVisibility(View.VISIBLE);
				tvError_msg.setVisibility(View.VISIBLE);
				lyLoading.setVisibility(View.GONE);
				Toast.makeText(MainActivity.this,
						getString(R.string.download_error), Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		m_act = this;

		btHome = findViewById(R.id.btHome);
		btHome.setOnClickListener(this);
		btRefresh = findViewById(R.id.btRefresh);
		btRefresh.setOnClickListener(this);
		btHistory = findViewById(R.id.btHistory);
		btHistory.setOnClickListener(this);
		btPre = findViewById(R.id.btPre);
		btPre.setOnClickListener(this);
		btNext = findViewById(R.id.btNext);
		btNext.setOnClickListener(this);

		nDownFlag = false;
		LoadPannal = findViewById(R.id.rlNoNetwork);
		LoadPannal.setVisibility(View.GONE);
		tvError_msg = findViewById(R.id.tvError_msg);
		tvError_msg.setVisibility(View.GONE);
		lyLoading = findViewById(R.id.lyLoading);
		lyLoading.setVisibility(View.VISIBLE);

		lyHistorypanel = findViewById(R.id.lyHistorypanel);
		lvHistorylist = (ListView) findViewById(R.id.lvHistorylist);
		adapter = new HistoryAdapter(this, List);
		lvHistorylist.setAdapter(adapter);
		lvHistorylist.setOnItemClickListener(this);

		// 将ListView设置为窗口的一半
		int h = this.getWindow().getWindowManager().getDefaultDisplay()
				.getHeight();
		ViewGroup.LayoutParams params = lvHistorylist.getLayoutParams();
		params.height = h / 2;
		lvHistorylist.setLayoutParams(params);

		// 浏览器
		wvBrower = (WebView) this.findViewById(R.id.wvBrower);
		wvBrower.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		wvBrower.setVisibility(View.VISIBLE);
		webSettings = wvBrower.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSaveFormData(true);
		wvBrower.setSelected(true);
		wvBrower.setEnabled(true);

		wvBrower.setInitialScale(100);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		// Cached resources are used whenever present, even if expired; the network is used only on
		// a cache miss.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		wvBrower.setOnTouchListener(new View.OnTouchListener() {

			// Returns false so the WebView still handles the touch; it only takes focus on the
			// first press.
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (!wvBrower.hasFocus()) {
						wvBrower.requestFocus();
						break;
					}				
				}
				return false;
			}
		});

		wvBrower.setWebChromeClient(mWebChromeClient);
		wvBrower.setWebViewClient(mWebPageClient);

		// 清空存储卡
		SDFile.ClearSDFile();
		// Passes true, the same flag the refresh button sends with its event.
		HomePage(true);

		// Retry re-requests mNowPage without changing List or index.
		Button temp = (Button) findViewById(R.id.btNoNetwork);
		temp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SysEng.getInstance().addEvent(
						new NetWebPagebyFileEvent(m_act, false, mNowPage,
								MainActivity.this));
			}
		});

		MobclickAgent.updateOnlineConfig(this); // 在线参数设置功能初始化
		MobclickAgent.onError(this); // 错误统计
		MobclickAgent.setSessionContinueMillis(600000L); // 设置10分钟内的切换为一次启动
		MobclickAgent.setAutoLocation(true); // 设置自动获取地址
		MobclickAgent.setDebugMode(false); // debug模式
		MobclickAgent.setDefaultReportPolicy(this, 1);

	}

	/** 显示页面 */
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 将手机硬键盘 back事件绑定到退出
	 */
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		boolean ret = false;

		// Back is always consumed, so the activity is not finished by default. At the first entry
		// it queues an ExitEvent; otherwise it steps back. Every other key returns false without
		// calling the superclass.
		switch (keyCoder) {
		case KeyEvent.KEYCODE_BACK:
			ret = true;
			if (index <= 0) {
				SysEng.getInstance().addHandlerEvent(
						new ExitEvent(MainActivity.this, true));
			} else {
				PrePage();
			}
			
			break;
		}

		return ret;
	}

	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.muExit:
			SysEng.getInstance().addHandlerEvent(
					new ExitEvent(MainActivity.this, false));
			return false;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btPre:
			// 上一页
			PrePage();
			break;
		case R.id.btNext:
			// 下一页
			NextPage();
			break;
		case R.id.btRefresh:
			// 当前网址
			if (mNowPage == null) {
				HomePage(true);
			}
			SysEng.getInstance().addEvent(
					new NetWebPagebyFileEvent(this, true, mNowPage, this));
			break;
    	case R.id.btHistory:
			// 历史纪录
			if(lyHistorypanel.getVisibility()!=View.VISIBLE)
			{
				lyHistorypanel.setVisibility(View.VISIBLE);
				// List may have changed while the panel was hidden, so the adapter is refreshed
				// each time it opens.
				adapter.notifyDataSetChanged();
			}			
			else
			{
				lyHistorypanel.setVisibility(View.GONE);
			}			
			break;
		case R.id.btHome:
			HomePage(false);
			break;
		}
	}

	
	/**
	 * Moves the home entry to the end of List and makes it current. Example: [home, A, B] becomes
	 * [A, B, home] with index 2, so Previous is enabled.
	 */
	private void HomePage(boolean bRefresh)
	{
		btNext.setEnabled(false);
		// 初始化webview界面
		errorcode = 0;
		mNowPage = new HistoryBean("主页", HomeUrl);

		// 页面列表里添加
		for (HistoryBean temp : List) {
			if(temp.Url.equals(HomeUrl))
			{
				List.remove(temp);
				break;
			}
		}
		
		List.add(mNowPage);
		index = List.size() - 1;
		SysEng.getInstance().addEvent(
				new NetWebPagebyFileEvent(this, bRefresh, mNowPage, this));
		
		if (index <= 0) {
			btPre.setEnabled(false);
		} else {
			btPre.setEnabled(true);
		}
		
		// index is always the last position here, so this branch always disables Next.
		if(index >= (List.size()-1))
		{
			btNext.setEnabled(false);
		}
		else
		{
			btNext.setEnabled(true);
		}
	}

	private void PrePage()
	{
		SwitchPage(index-1);
	}

	private void NextPage()
	{
		SwitchPage(index+1);
	}
	
	/**
	 * Only moves index within List and never adds or removes entries. Example: with three entries
	 * at index 2, NextPage asks for 3 and only shows the last-page toast.
	 */
	private void SwitchPage(int pos)
	{
		P.v("SwitchPage pos=" + pos);
		
		if (pos>=0 && List.size() > pos) {
			HistoryBean bean = List.get(pos);
			SysEng.getInstance().addEvent(
					new NetWebPagebyFileEvent(this, false, bean, this));
			mNowPage = bean;
			index = pos;
			if (index == 0) {
				btPre.setEnabled(false);
			} else {
				btPre.setEnabled(true);
			}			
			if(index == List.size()-1)
			{
				btNext.setEnabled(false);
			}
			else
			{
				btNext.setEnabled(true);
			}
		} else if (pos<0){
			Toast.makeText(this, "已经到达第一页!", Toast.LENGTH_LONG).show();
		} else if (List.size() <= pos){
			Toast.makeText(this, "已经到达最后一页!", Toast.LENGTH_LONG).show();
		}
	}
	
	public void NotifyDataSetChanged(int what, Object value, int arg1, int arg2) {
		// value must be a HashMap<String, Object> or null, or the cast throws; only case 394 reads
		// the map.
		m_ReceiveMap = (HashMap<String, Object>) value;
		switch (what) {
		// Every case changes views only inside a Runnable posted to handler, so the changes run on
		// the handler's thread.
		case 392:
			handler.post(new Runnable() {

				@Override
				public void run() {
					lyLoading.setVisibility(View.VISIBLE);
				}
			});
			break;
		case 393:
			handler.post(new Runnable() {

				@Override
				public void run() {
					wvBrower.setVisibility(View.GONE);
					LoadPannal.setVisibility(View.VISIBLE);
					tvError_msg.setVisibility(View.VISIBLE);
					lyLoading.setVisibility(View.GONE);
					Toast.makeText(m_act,
							m_act.getString(R.string.download_error),
							Toast.LENGTH_SHORT).show();
				}
			});

			break;
		case 394:
			// The runnable keeps this event's map, as a later event may replace m_ReceiveMap first.
			final HashMap<String, Object> map = m_ReceiveMap;
			handler.post(new Runnable() {

				@Override
				public void run() {
					title = (String) map.get("title");
					buffer = (String) map.get("buffer");
					// 加载成功
					errorcode = 0;

					// The site base URL lets relative links in the fetched HTML resolve against
					// the site.
					wvBrower.loadDataWithBaseURL("http://wap.iciba.com/", buffer,
							"text/html", "utf-8", "");
					LoadPannal.setVisibility(View.GONE);
					lyLoading.setVisibility(View.GONE);
					wvBrower.setVisibility(View.VISIBLE);
					// Closes the history panel so a page picked from the list is visible once it
					// loads.
					lyHistorypanel.setVisibility(View.GONE);			
				}
			});
			break;
		case 397:

			handler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(m_act, "未找到网络,请稍候在试", Toast.LENGTH_SHORT).show();

					wvBrower.setVisibility(View.GONE);
					// Unlike 393, which shows LoadPannal, this case hides it and shows only the
					// error message.
					LoadPannal.setVisibility(View.GONE);
					tvError_msg.setVisibility(View.VISIBLE);
					lyLoading.setVisibility(View.GONE);
				}
			});
			break;
		default:

			break;
		}
	}

	/**
	 * Created while the activity is constructed, so it is bound to the thread that constructs the
	 * activity.
	 */
	private Handler handler = new Handler();

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The panel is closed before switching; position indexes List directly because the adapter
		// wraps the same list.
		lyHistorypanel.setVisibility(View.GONE);
		SwitchPage(position);
	}

	/**
	 * Double taps and confirmed single taps are consumed, and a long press sends a left-shift
	 * key-down to the WebView.
	 */
	final GestureDetector mGestureDetector = new GestureDetector(
			new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					return true;
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e) {
					Log.e("devtag", "gesture on click");

					KeyEvent shiftPressEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
							KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
					shiftPressEvent.dispatch(wvBrower);
				}
			});
}
