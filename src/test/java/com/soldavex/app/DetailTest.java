/*
 * Opens MainDetailView straight from a message read out of DataManager and checks how notices and
 * personal messages handle replies, signing and attachments. open logs in, builds the intent with
 * message, user and referrer extras, and idles the looper. It also keeps the user in a field so
 * tests can re-read the message after it changes. Replies are made by clicking a row's checkbox in
 * the reply or sub-reply list and filling its remark box, and the exact reply_json body sent is
 * then compared. Attachments are tapped through the content WebView's client, and each started
 * activity is built to follow the file type to its viewer.
 */
package com.soldavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.soldavex.app.main.MainDetailView;
import com.soldavex.app.main.MainPdfView;
import com.soldavex.app.main.MainWebView;
import com.soldavex.app.session.DataManager;
import com.soldavex.app.session.User;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DetailTest extends AppTestBase {
	/**
	 * Set by open, so it is null until a test has opened a message.
	 */
	private User user;

	private MainDetailView open(String module, String mid) throws Exception {
		user = login("sch001", "parent1", "pw1");
		Intent intent = new Intent(app, MainDetailView.class)
				.putExtra("message", DataManager.getMessageByMid(user, module, mid))
				.putExtra("user", user)
				.putExtra("referrer", "msgView");
		// setup runs create, start and resume, so the lists are laid out before idle drains
		// pending work.
		MainDetailView view = Robolectric.buildActivity(MainDetailView.class, intent).setup().get();
		idle();
		return view;
	}

	private static View row(MainDetailView view, int list, int row) {
		// getChildAt counts laid-out children, so row is a visible position and stops matching the
		// adapter index once the list scrolls.
		return ((ListView) view.findViewById(list)).getChildAt(row);
	}

	private static void check(MainDetailView view, int list, int row) {
		row(view, list, row).findViewById(R.id.reply_cb).performClick();
	}

	private void waitForToast(final int text) throws Exception {
		waitFor("the toast", new Check() {
			public boolean done() {
				// Compares the resource text with the latest toast, so an earlier toast with the
				// same text would also satisfy it.
				return app.getString(text).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void singleChoiceWithSubReplyAndRemarkIsSentAndSigned() throws Exception {
		final MainDetailView view = open("parentNotice", "2001");
		view.findViewById(R.id.reply_submit).performClick();
		assertEquals(app.getString(R.string.reply_empty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		check(view, R.id.reply_list, 0);
		// Checking the first option reveals its two sub-replies after an asynchronous step.
		waitFor("the sub-replies", new Check() {
			public boolean done() {
				return view.findViewById(R.id.sub_reply_list).getVisibility() == View.VISIBLE
						&& ((ListView) view.findViewById(R.id.sub_reply_list)).getChildCount() == 2;
			}
		});
		check(view, R.id.sub_reply_list, 0);
		((EditText) row(view, R.id.reply_list, 0).findViewById(R.id.reply_edit)).setText("Two children");
		view.findViewById(R.id.reply_submit).performClick();
		waitForToast(R.string.reply_sent);
		// The body lists the main option with its remark, then the sub-option with an empty
		// remark, and exactly one such request is expected.
		assertEquals(1, requests(server, "reply_json={\"2001\":[{\"optid\":1,\"remark\":\"Two children\"},{\"optid\":11,\"remark\":\"\"}]}"));
		assertEquals("replied", DataManager.getMessageByMid(user, "parentNotice", "2001").replyStatus);
		// The submit button is hidden once the reply has been stored.
		assertEquals(View.GONE, view.findViewById(R.id.reply_submit).getVisibility());

		view.findViewById(R.id.sign_btn).performClick();
		waitForToast(R.string.sign_sent);
		assertEquals(1, requests(server, "msgid=2001, schToken=st-sch001, sign=Y"));
		assertEquals("N", DataManager.getMessageByMid(user, "parentNotice", "2001").sign);

		view.findViewById(R.id.detail_back).performClick();
		// Back finishes the activity and broadcasts the referrer as the action, which the list
		// that opened the message listens for.
		assertTrue(view.isFinishing());
		assertEquals("msgView", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
	}

	@Test
	public void multipleChoiceSendsEveryCheckedOption() throws Exception {
		MainDetailView view = open("parentNotice", "2002");
		check(view, R.id.reply_list, 0);
		check(view, R.id.reply_list, 1);
		((EditText) row(view, R.id.reply_list, 0).findViewById(R.id.reply_edit)).setText("The \"Little Artists\" group");
		view.findViewById(R.id.reply_submit).performClick();
		waitForToast(R.string.reply_sent);
		// Quotes in the remark arrive backslash-escaped inside the JSON string, and both checked
		// options are sent in row order.
		assertEquals(1, requests(server, "reply_json={\"2002\":[{\"optid\":3,\"remark\":\"The \\\"Little Artists\\\" group\"},{\"optid\":4,\"remark\":\"\"}]}"));
		// This notice shows no sign button.
		assertEquals(View.GONE, view.findViewById(R.id.sign_btn).getVisibility());
	}

	@Test
	public void repliedNoticeShowsItsAnswerWithoutSubmit() throws Exception {
		MainDetailView view = open("parentNotice", "2003");
		// A notice that already has a reply hides submit and restores the saved checkbox and
		// remark into its row.
		assertEquals(View.GONE, view.findViewById(R.id.reply_submit).getVisibility());
		assertTrue(((CheckBox) row(view, R.id.reply_list, 0).findViewById(R.id.reply_cb)).isChecked());
		assertEquals("Thanks", ((EditText) row(view, R.id.reply_list, 0).findViewById(R.id.reply_edit)).getText().toString());
	}

	@Test
	public void pdfAttachmentDownloadsAndOpensOtherFilesGoToTheWebView() throws Exception {
		MainDetailView view = open("personalMsg", "1001");
		WebView content = (WebView) view.findViewById(R.id.detail_content);
		// A link holds a local asset path and the real file URL, separated by ';'. The URL-decoded
		// name after the asset path becomes the title, so term%20report.pdf gives "term
		// report.pdf".
		shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content,
				"file:///android_asset/term%20report.pdf;http://sch001.schoolapp.example/files/report.pdf");
		Intent pdf = shadowOf(view).getNextStartedActivity();
		assertEquals(MainPdfView.class.getName(), pdf.getComponent().getClassName());
		assertEquals("term report.pdf", pdf.getStringExtra("title"));

		MainPdfView pdfView = Robolectric.buildActivity(MainPdfView.class, pdf).setup().get();
		// The PDF view saves the download under DCIM/myID_pdf in external storage, using the
		// decoded title as the file name.
		final File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/myID_pdf/term report.pdf");
		waitFor("the PDF download", new Check() {
			public boolean done() {
				// Done once the saved file has the stub file's length and the progress dialog is
				// no longer showing.
				return saved.length() == new File("stubs/server/files/report.pdf").length() && !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		// The download button then hands the saved file's URI to another activity with the PDF
		// MIME type.
		pdfView.findViewById(R.id.download_btn).performClick();
		Intent open = shadowOf(pdfView).getNextStartedActivity();
		assertEquals(Uri.fromFile(saved), open.getData());
		assertEquals("application/pdf", open.getType());

		shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content,
				"file:///android_asset/notes.doc;http://sch001.schoolapp.example/files/notes.doc");
		Intent doc = shadowOf(view).getNextStartedActivity();
		assertEquals(MainWebView.class.getName(), doc.getComponent().getClassName());
		MainWebView web = Robolectric.buildActivity(MainWebView.class, doc).setup().get();
		// Files other than PDFs and images are loaded through an online document viewer, with the
		// file URL as its url parameter.
		assertEquals("https://docs.google.com/viewer?url=http://sch001.schoolapp.example/files/notes.doc",
				shadowOf((WebView) web.findViewById(R.id.detail_content)).getLastLoadedUrl());

		shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content,
				"file:///android_asset/photo.png;http://sch001.schoolapp.example/files/icon.png");
		web = Robolectric.buildActivity(MainWebView.class, shadowOf(view).getNextStartedActivity()).setup().get();
		// Images are not loaded by URL but wrapped in an img tag and passed to
		// loadDataWithBaseURL.
		assertTrue(shadowOf((WebView) web.findViewById(R.id.detail_content)).getLastLoadDataWithBaseURL().data
				.contains("<img src=\"http://sch001.schoolapp.example/files/icon.png\""));
	}
}
