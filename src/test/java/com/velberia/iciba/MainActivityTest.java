package com.velberia.iciba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.framework.syseng.SysEng;
import com.velberia.iciba.event.SDFile;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String SITE = "http://site.test/";
	private static ServerSocket site;
	private MainActivity activity;
	private WebView web;

	@BeforeClass
	public static void startSite() throws Exception {
		site = SiteServer.start();
	}

	@AfterClass
	public static void stopSite() throws Exception {
		site.close();
	}

	private void launch() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		web = activity.findViewById(R.id.wvBrower);
		settle();
	}

	/** Waits for the queued events, then runs what they posted to the main thread. */
	private static void settle() throws Exception {
		FutureTask<Object> done = new FutureTask<Object>(() -> null);
		SysEng.getInstance().addEvent(done);
		done.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String page(String name) throws Exception {
		return Files.readString(Paths.get("stubs/site/pages", name));
	}

	private String shown() {
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	private boolean link(String url) throws Exception {
		boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		settle();
		return handled;
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		settle();
	}

	private boolean enabled(int id) {
		return activity.findViewById(id).isEnabled();
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private ListView history() {
		return activity.findViewById(R.id.lvHistorylist);
	}

	private HistoryBean entry(int position) {
		return (HistoryBean) history().getAdapter().getItem(position);
	}

	private void assertErrorPanel() {
		assertEquals(View.GONE, visibility(R.id.wvBrower));
		assertEquals(View.VISIBLE, visibility(R.id.rlNoNetwork));
		assertEquals(View.VISIBLE, visibility(R.id.tvError_msg));
		assertEquals(View.VISIBLE, visibility(R.id.btNoNetwork));
		assertEquals(activity.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
	}

	@Test
	public void startEmptiesPageFolderAndShowsHomePage() throws Exception {
		File stale = SDFile.getFile(SITE + "stale.html");
		stale.getParentFile().mkdirs();
		Files.writeString(stale.toPath(), "stale");
		launch();
		assertFalse(stale.exists());
		assertEquals(page("index.html"), shown());
		assertEquals(1, history().getAdapter().getCount());
		assertEquals("主页", entry(0).Title);
		assertFalse(enabled(R.id.btPre));
		assertFalse(enabled(R.id.btNext));
	}

	@Test
	public void linkShowsPageOnceInHistoryAndApkGoesToAnotherApp() throws Exception {
		launch();
		String home = entry(0).Url;
		assertTrue(link(SITE + "page1.html"));
		assertEquals(page("page1.html"), shown());
		assertEquals("Page one", entry(1).Title);
		assertTrue(enabled(R.id.btPre));

		assertTrue(link(home));
		assertEquals(page("index.html"), shown());
		assertEquals(2, history().getAdapter().getCount());
		assertEquals(home, entry(1).Url);

		assertTrue(link(SITE + "setup.apk"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(SITE + "setup.apk", intent.getDataString());
		assertEquals(2, history().getAdapter().getCount());
	}

	@Test
	public void preAndNextStepThroughHistoryAndStopAtEitherEnd() throws Exception {
		launch();
		link(SITE + "page1.html");
		click(R.id.btPre);
		assertEquals(page("index.html"), shown());
		assertFalse(enabled(R.id.btPre));
		assertTrue(enabled(R.id.btNext));
		click(R.id.btPre);
		assertEquals("已经到达第一页!", ShadowToast.getTextOfLatestToast());
		assertEquals(page("index.html"), shown());

		click(R.id.btNext);
		assertEquals(page("page1.html"), shown());
		assertFalse(enabled(R.id.btNext));
		click(R.id.btNext);
		assertEquals("已经到达最后一页!", ShadowToast.getTextOfLatestToast());
		assertEquals(page("page1.html"), shown());
	}

	@Test
	public void homeShowsHomePageAsNewestEntry() throws Exception {
		launch();
		link(SITE + "page1.html");
		click(R.id.btHome);
		assertEquals(page("index.html"), shown());
		assertEquals("主页", entry(1).Title);
		assertTrue(enabled(R.id.btPre));
	}

	@Test
	public void backAndForwardShowKeptFileWhileRefreshFetchesAgain() throws Exception {
		launch();
		link(SITE + "page1.html");
		File kept = SDFile.getFile(SITE + "page1.html");
		Files.writeString(kept.toPath(), "kept");
		click(R.id.btPre);
		click(R.id.btNext);
		assertEquals("kept", shown());

		click(R.id.btRefresh);
		assertEquals(page("page1.html"), shown());
		assertEquals(page("page1.html"), Files.readString(kept.toPath()));
	}

	@Test
	public void historyPanelListsPagesAndOpensTappedRow() throws Exception {
		launch();
		link(SITE + "page1.html");
		click(R.id.btHistory);
		assertEquals(View.VISIBLE, visibility(R.id.lyHistorypanel));
		View row = history().getAdapter().getView(1, null, history());
		assertEquals("Page one", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals(SITE + "page1.html", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

		history().performItemClick(null, 0, 0);
		settle();
		assertEquals(View.GONE, visibility(R.id.lyHistorypanel));
		assertEquals(page("index.html"), shown());

		click(R.id.btHistory);
		click(R.id.btHistory);
		assertEquals(View.GONE, visibility(R.id.lyHistorypanel));
	}

	@Test
	public void failedPageShowsErrorPanelAndRetryShowsItOnceServed() throws Exception {
		launch();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, SITE + "page1.html");
		link(SITE + "missing.html");
		assertErrorPanel();
		assertEquals(page("page1.html"), shown());

		String port = System.getProperty("http.proxyPort");
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			link(SITE + "page2.html");
			assertErrorPanel();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		click(R.id.btNoNetwork);
		assertEquals(page("page2.html"), shown());
		assertEquals(View.VISIBLE, visibility(R.id.wvBrower));
		assertEquals(View.GONE, visibility(R.id.rlNoNetwork));
	}

	@Test
	public void noNetworkShowsToastAndFetchesNothing() throws Exception {
		launch();
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		link(SITE + "page2.html");
		assertEquals("未找到网络,请稍候在试", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, visibility(R.id.wvBrower));
		assertEquals(View.GONE, visibility(R.id.lyLoading));
		assertFalse(SDFile.getFile(SITE + "page2.html").exists());
	}

	@Test
	public void webViewErrorShowsErrorPanelAndFinishedPageShowsPage() throws Exception {
		launch();
		link(SITE + "missing.html");
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageFinished(web, SITE + "missing.html");
		assertEquals(View.VISIBLE, visibility(R.id.wvBrower));
		assertEquals(View.GONE, visibility(R.id.rlNoNetwork));

		ShadowToast.reset();
		client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", SITE);
		client.onPageFinished(web, SITE);
		assertErrorPanel();
	}

	@Test
	public void tooShortLinkShowsErrorAndIsLeftToWebView() throws Exception {
		launch();
		assertFalse(link("ab"));
		assertEquals(activity.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backKeyStepsBackThenAsksBeforeClosing() throws Exception {
		launch();
		link(SITE + "page1.html");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		settle();
		assertEquals(page("index.html"), shown());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		settle();
		assertFalse(activity.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuExitClosesAtOnce() throws Exception {
		launch();
		shadowOf(activity).clickMenuItem(R.id.muExit);
		settle();
		assertTrue(activity.isFinishing());
	}
}
