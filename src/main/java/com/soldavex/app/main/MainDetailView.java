/*
 * Reads the message, user and referrer from the launching intent, then fills the header and a
 * WebView with the message HTML. If the database holds reply options for the message, it builds
 * the option list, a sub-reply list driven by the "rid" broadcast, and a submit button. Sending a
 * reply and signing both run on worker threads and post their results back through handler to
 * update views. onDestroy unregisters the receiver that setReplyView may have registered.
 */
package com.soldavex.app.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soldavex.app.R;
import com.soldavex.app.include.Utils;
import com.soldavex.app.session.DataManager;
import com.soldavex.app.session.Message;
import com.soldavex.app.session.Reply;
import com.soldavex.app.session.User;
import com.soldavex.app.view.LoadingDialogView;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;

/**
 * Shows one message with its attachments; a notice also shows its reply options and can be
 * signed.
 */
public class MainDetailView extends Activity {
	/**
	 * Its replyStatus and sign fields are updated in place after a successful reply or signature.
	 */
	private Message message;
	private User cUser;
	/**
	 * Also the broadcast action sent on leaving.
	 */
	private String referrer;
	/**
	 * Read once from message.replyStatus in setReplyView and passed to each ReplyViewAdapter built
	 * here.
	 */
	private boolean isReplied;
	private ListView replyListView;
	private ListView subReplyListView;
	private ReplyViewAdapter replyAdapter;
	/**
	 * Null whenever no sub-reply list is shown; the submit code then sends null for the
	 * sub-replies.
	 */
	private ReplyViewAdapter subReplyAdapter;
	/**
	 * Local id of the option whose sub-replies are shown, -1 for none.
	 */
	private int subReplyParent = -1;
	/**
	 * Stays null unless the message has layered replies.
	 */
	private BroadcastReceiver ridBroadcast;
	private LoadingDialogView pDialog;
	/**
	 * Created on the UI thread, so runnables posted from the worker threads run there.
	 */
	private Handler handler = new Handler();

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_detail);

		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setNavigationBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.status_bar_bg);

		pDialog = new LoadingDialogView(this);
		Resources r = getResources();

		Intent intent = getIntent();
		message = (Message) intent.getSerializableExtra("message");
		cUser = (User) intent.getSerializableExtra("user");
		referrer = (String) intent.getSerializableExtra("referrer");

		RelativeLayout bg = (RelativeLayout) findViewById(R.id.main_detail_bg);
		BitmapDrawable bmp = new BitmapDrawable(r, Utils.readBitMap(this, R.drawable.bg));
		// setBackground exists only from API 16; older releases need setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			bg.setBackgroundDrawable(bmp);
		} else {
			bg.setBackground(bmp);
		}

		TextView header = (TextView) findViewById(R.id.detail_header);
		header.setTextColor(r.getColor(R.color.header));
		header.setShadowLayer(1.5f, 0, 0, r.getColor(R.color.header_sd));
		// The title is HTML, so its tags and entities are rendered rather than shown as text.
		header.setText(Html.fromHtml(message.title));
		((TextView) findViewById(R.id.detail_date)).setText(message.date);

		// the attachment backgrounds named in the HTML are assets
		WebView webView = (WebView) findViewById(R.id.detail_content);
		webView.setWebViewClient(new attachmentClient());
		webView.loadDataWithBaseURL("file:///android_asset/", message.html, "text/html", "UTF-8", null);

		findViewById(R.id.detail_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		// Parent 0 gives the first layer of options; showSubReplies later asks with a chosen
		// option's _id.
		ArrayList<Reply> replies = DataManager.getReplyListByMid(message.mid, 0, cUser);
		// setReplyView needs at least one option, as it reads the question from the first.
		if (replies.size() > 0) {
			setReplyView(replies);
		}
		// Only a sign value of exactly "Y" shows the button.
		if ("Y".equals(message.sign)) {
			setSignButton();
		}

		DataManager.saveAction("detailView", "DetailView", DataManager.UserEvent.VIEW, cUser);
	}

	private void setReplyView(ArrayList<Reply> replies) {
		// Any status other than "replied" leaves the form open for submitting.
		isReplied = "replied".equals(message.replyStatus);
		TextView question = (TextView) findViewById(R.id.reply_question);
		question.setText(replies.get(0).reTitle);
		question.setVisibility(View.VISIBLE);

		replyAdapter = new ReplyViewAdapter(this, replies, message.module, isReplied);
		replyListView = (ListView) findViewById(R.id.reply_list);
		replyListView.setAdapter(replyAdapter);
		replyListView.setVisibility(View.VISIBLE);
		subReplyListView = (ListView) findViewById(R.id.sub_reply_list);

		// a chosen single option sends "rid"; its sub-replies are shown below the options
		if (DataManager.isMultiLayReply(message.mid)) {
			ridBroadcast = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					showSubReplies();
				}
			};
			registerReceiver(ridBroadcast, new IntentFilter("rid"));
		}

		if (!isReplied) {
			final Button submit = (Button) findViewById(R.id.reply_submit);
			submit.setVisibility(View.VISIBLE);
			submit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the first layer is checked, so the sub-replies may be left unchosen.
					if (!hasSelectedReply()) {
						new AlertDialog.Builder(MainDetailView.this)
								.setTitle(R.string.hud_title)
								.setMessage(R.string.reply_empty)
								.setPositiveButton(R.string.alert_confirm, null)
								.show();
						return;
					}
					// Runs on the UI thread before the worker starts, because it reads the
					// EditText rows on screen.
					saveInputValueToReplyData();
					pDialog.show();
					new Thread() {
						public void run() {
							// Both adapters' data lists are sent; a null second list means there
							// is no sub-layer.
							final boolean sent = DataManager.setMessageReply(replyAdapter.data,
									subReplyAdapter == null ? null : subReplyAdapter.data, cUser);
							if (sent) {
								// the stored copy takes the replied status, which the lists show
								DataManager.retryCount = 0;
								DataManager.fetchMessageList(cUser, message.module, 0, 0);
							}
							handler.post(new Runnable() {
								public void run() {
									pDialog.dismiss();
									Toast.makeText(MainDetailView.this, sent ? R.string.reply_sent : R.string.send_fail,
											Toast.LENGTH_SHORT).show();
									// The button is hidden only on success, so a failed send can
									// be retried.
									if (sent) {
										message.replyStatus = "replied";
										submit.setVisibility(View.GONE);
									}
								}
							});
						}
					}.start();
					// Logged at the click, before the worker finishes, whatever the outcome.
					DataManager.saveAction("detailView", "ReplyButton", DataManager.UserEvent.CLICK, cUser);
				}
			});
		}
	}

	/**
	 * Kept while the same option stays chosen, so the sub-replies picked there are not lost.
	 */
	private void showSubReplies() {
		Reply selected = replyAdapter.findFirstSelect();
		// -1 means no chosen option and matches the field's starting value, so a "rid" with
		// nothing chosen on a fresh view does nothing.
		int parent = selected == null ? -1 : selected._id;
		if (parent == subReplyParent) {
			return;
		}
		subReplyParent = parent;
		// An option without a sub-layer of its own hides the sub-list and drops its adapter, so
		// submit then sends no sub-replies.
		if (parent != -1 && DataManager.isMultiLayReply(message.mid, parent)) {
			subReplyAdapter = new ReplyViewAdapter(this, DataManager.getReplyListByMid(message.mid, parent, cUser),
					message.module, isReplied);
			subReplyListView.setAdapter(subReplyAdapter);
			subReplyListView.setVisibility(View.VISIBLE);
		} else {
			subReplyAdapter = null;
			subReplyListView.setVisibility(View.GONE);
		}
	}

	private boolean hasSelectedReply() {
		return replyAdapter.findFirstSelect() != null;
	}

	/**
	 * A typed remark reaches its reply only when the field loses focus, so the rows shown are read
	 * here; as there, an empty field keeps the previous remark.
	 */
	private void saveInputValueToReplyData() {
		saveInputValue(replyListView, replyAdapter);
		if (subReplyAdapter != null) {
			saveInputValue(subReplyListView, subReplyAdapter);
		}
	}

	private void saveInputValue(ListView listView, ReplyViewAdapter adapter) {
		// Only rows laid out on screen have child views; getFirstVisiblePosition maps child i back
		// to its data index, e.g. child 2 with first visible 5 is item 7.
		for (int i = 0; i < listView.getChildCount(); i++) {
			// Each row must contain reply_edit as an EditText, or this cast fails.
			String text = ((EditText) listView.getChildAt(i).findViewById(R.id.reply_edit)).getText().toString();
			if (!text.equals("")) {
				adapter.data.get(listView.getFirstVisiblePosition() + i).reply = text;
			}
		}
	}

	private void setSignButton() {
		final Button sign = (Button) findViewById(R.id.sign_btn);
		sign.setVisibility(View.VISIBLE);
		sign.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pDialog.show();
				new Thread() {
					public void run() {
						// The request runs off the UI thread; only the posted runnable touches
						// views.
						final boolean signed = DataManager.updateMessageSign(cUser, message, "Y");
						handler.post(new Runnable() {
							public void run() {
								pDialog.dismiss();
								Toast.makeText(MainDetailView.this, signed ? R.string.sign_sent : R.string.send_fail,
										Toast.LENGTH_SHORT).show();
								if (signed) {
									// Set to "N" on success so that the local copy no longer
									// counts as waiting for a signature.
									message.sign = "N";
									sign.setVisibility(View.GONE);
								}
							}
						});
					}
				}.start();
				DataManager.saveAction("detailView", "SignButton", DataManager.UserEvent.CLICK, cUser);
			}
		});
	}

	/**
	 * Attachment links are written by DataManager.formHtmlContent as "name;url": a PDF opens in
	 * MainPdfView, any other file in MainWebView.
	 */
	private class attachmentClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A link without ';' is not an attachment, and returning false lets the WebView load
			// it as usual.
			int i = url.indexOf(';');
			if (i < 0) {
				return false;
			}
			// The name lies between the last '/' before ';' and the ';', percent-decoded:
			// "a/b%20c.pdf;L" gives the name "b c.pdf" and the link "L".
			String name = Uri.decode(url.substring(url.lastIndexOf('/', i) + 1, i));
			String link = url.substring(i + 1);
			Intent intent;
			// Case-insensitive, so "X.PDF" also opens in MainPdfView.
			if (name.toLowerCase().endsWith(".pdf")) {
				intent = new Intent(getApplicationContext(), MainPdfView.class);
				intent.putExtra("pdf_uri", link);
				intent.putExtra("title", name);
				intent.putExtra("user", cUser);
				intent.putExtra("referrer", referrer);
			} else {
				intent = new Intent(getApplicationContext(), MainWebView.class);
				intent.putExtra("link", link);
				intent.putExtra("fileName", name);
				// The same file name is sent under both fileName and name.
				intent.putExtra("name", name);
				intent.putExtra("user", cUser);
			}
			startActivity(intent);
			DataManager.saveAction("detailView", "Attachment", DataManager.UserEvent.CLICK, cUser);
			// Returning true stops the WebView from loading the link itself.
			return true;
		}
	}

	/**
	 * The referrer broadcast ("mainView" or "msgView") makes the list that opened this view
	 * rebuild.
	 */
	private void goBack() {
		DataManager.saveAction("detailView", "BackButton", DataManager.UserEvent.CLICK, cUser);
		sendBroadcast(new Intent(referrer));
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key takes the same path as the back button, so the referrer broadcast is sent
		// either way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		// Unregistering a receiver that was never registered throws, so the null check is
		// required.
		if (ridBroadcast != null) {
			unregisterReceiver(ridBroadcast);
		}
		super.onDestroy();
	}
}
