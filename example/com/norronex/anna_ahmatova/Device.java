package com.norronex.anna_ahmatova;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsSpinner;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Not a test: plays the device's part. It starts the launcher activity of the manifest as a fresh
 * install does, follows every activity the app starts or finishes, and prints each screen. The
 * taps come from -Dtaps, in order: a view id, "id:row" for a row of a list or spinner, "id:href"
 * for a link of a page, or "back".
 */
@RunWith(RobolectricTestRunner.class)
public class Device {

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private int toasts = 0;

	@Test
	public void run() throws Exception {
		open(new Intent(Intent.ACTION_MAIN).setClassName("com.norronex.anna_ahmatova", launcher()));
		String taps = System.getProperty("taps", "");
		for (String tap : taps.split(",")) {
			if (tap.trim().isEmpty()) continue;
			System.out.println("\n>>> tap " + tap.trim());
			tap(tap.trim());
			follow();
		}
	}

	private String launcher() throws Exception {
		NodeList activities = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("activity");
		for (int i = 0; i < activities.getLength(); i++) {
			Element activity = (Element) activities.item(i);
			NodeList categories = activity.getElementsByTagName("category");
			for (int k = 0; k < categories.getLength(); k++) {
				if (((Element) categories.item(k)).getAttribute("android:name").equals("android.intent.category.LAUNCHER")) {
					String name = activity.getAttribute("android:name");
					return name.startsWith(".") ? "com.norronex.anna_ahmatova" + name : name;
				}
			}
		}
		throw new IllegalStateException("no launcher activity");
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent) throws Exception {
		ActivityController<? extends Activity> below = stack.isEmpty() ? null : top();
		if (below != null) below.pause();
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		System.out.println("\n=== start " + type.getSimpleName() + " " + (intent.getExtras() == null ? "" : new ArrayList<>(intent.getExtras().keySet())));
		stack.add(Robolectric.buildActivity(type, intent).setup());
		if (below != null) below.stop();
		follow();
	}

	private ActivityController<? extends Activity> top() {
		return stack.get(stack.size() - 1);
	}

	/** Idles the main looper and the background tasks, then starts and closes activities until none is left. */
	private void follow() throws Exception {
		while (true) {
			settle();
			Intent next = shadowOf(top().get()).getNextStartedActivity();
			if (next != null) {
				open(next);
				return;
			}
			boolean closed = false;
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().isFinishing()) {
					ActivityController<? extends Activity> gone = stack.remove(i);
					if (i == stack.size()) {
						gone.pause();
						if (!stack.isEmpty()) top().restart().start().resume();
						gone.stop();
					}
					gone.destroy();
					System.out.println("\n=== closed " + gone.get().getClass().getSimpleName());
					closed = true;
				}
			}
			if (stack.isEmpty()) {
				System.out.println("(the app has closed)");
				return;
			}
			if (!closed) break;
		}
		print();
	}

	private void settle() throws Exception {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The dialog showing over the top activity, if any. */
	private Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) return null;
		Context owner = dialog.getContext();
		while (!(owner instanceof Activity) && owner instanceof ContextWrapper) owner = ((ContextWrapper) owner).getBaseContext();
		return owner == top().get() ? dialog : null;
	}

	private void tap(String tap) {
		if (tap.equals("back")) {
			Dialog dialog = dialog();
			if (dialog != null) dialog.onBackPressed(); else top().get().onBackPressed();
			return;
		}
		String[] parts = tap.split(":", 2);
		View view = find(parts[0]);
		if (view == null) {
			System.out.println("(no view " + parts[0] + " on this screen)");
		} else if (parts.length == 1) {
			view.performClick();
		} else if (view instanceof WebView) {
			// a link of the page, as the page's base URL resolves it
			String base = shadowOf((WebView) view).getLastLoadDataWithBaseURL().baseUrl;
			shadowOf((WebView) view).getWebViewClient().shouldOverrideUrlLoading((WebView) view, URI.create(base).resolve(parts[1]).toString().replaceFirst("^file:/(?!/)", "file:///"));
		} else if (view instanceof AbsSpinner) {
			((AbsSpinner) view).setSelection(Integer.parseInt(parts[1]));
		} else {
			ListView list = (ListView) view;
			int row = Integer.parseInt(parts[1]);
			list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
		}
	}

	private View find(String name) {
		Activity activity = top().get();
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		if (id == 0) id = activity.getResources().getIdentifier(name, "id", "android");
		if (id == 0) return null;
		Dialog dialog = dialog();
		return dialog != null ? dialog.getWindow().getDecorView().findViewById(id) : activity.findViewById(id);
	}

	private void print() {
		Activity activity = top().get();
		System.out.println("--- screen " + activity.getClass().getSimpleName());
		texts(activity.getWindow().getDecorView(), "");
		Dialog dialog = dialog();
		if (dialog != null) {
			System.out.println("--- dialog");
			texts(dialog.getWindow().getDecorView(), "");
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("--- toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** The drawable resource an image shows, or that it shows a picture from elsewhere. */
	private String image(ImageView view) {
		Drawable drawable = view.getDrawable();
		if (drawable == null) return "";
		int id = shadowOf(drawable).getCreatedFromResId();
		if (id <= 0 && drawable instanceof BitmapDrawable) id = shadowOf(((BitmapDrawable) drawable).getBitmap()).getCreatedFromResId();
		return ": " + (id > 0 ? view.getResources().getResourceEntryName(id) : "(picture)");
	}

	private void texts(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + id + ": " + ((TextView) view).getText().toString().replace("\t", "    ")
					+ (view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " (x)" : " ( )") : ""));
		} else if (view instanceof CompoundButton) {
			System.out.println(indent + id + (((CompoundButton) view).isChecked() ? " (x)" : " ( )"));
		} else if (view instanceof ImageView && view.isClickable() && !id.isEmpty()) {
			System.out.println(indent + "[" + id + image((ImageView) view) + "]");
		} else if (view instanceof ImageView && !id.isEmpty() && ((ImageView) view).getDrawable() != null) {
			System.out.println(indent + id + image((ImageView) view));
		} else if (view instanceof WebView) {
			ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
			String html = page == null ? null : page.data;
			if (html != null) System.out.println(indent + id + ": " + Html.fromHtml(html.replaceAll("(?s)<head>.*</head>", ""), 0).toString().replace("\ufffc", "").trim().replace("\n", "\n" + indent + "  "));
		}
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			System.out.println(indent + id + " (" + list.getCount() + " rows)");
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println(indent + "  row " + i);
				texts(list.getAdapter().getView(i, null, list), indent + "    ");
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), indent);
		}
	}
}
