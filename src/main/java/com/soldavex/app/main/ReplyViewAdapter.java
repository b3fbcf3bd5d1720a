/*
 * Adapter for reply options, one row each with a checkbox, title and text field, whose state lives
 * in the Reply objects. Status 1 means selected and enables the text field; type 1 rows are
 * multi-choice and type 0 rows single-choice, where checking one unchecks the others. Selecting a
 * single-choice option broadcasts the "rid" action, and typed text is copied back into its Reply
 * when the field loses focus.
 */
package com.soldavex.app.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.soldavex.app.R;
import com.soldavex.app.include.ImageLoader;
import com.soldavex.app.session.Reply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ReplyViewAdapter extends BaseAdapter {

	private Activity activity;
    public ArrayList<Reply> data;
    private LayoutInflater inflater=null;
    public ImageLoader imageLoader; 
    private String type;
    private boolean isReplied;
    private Map<Integer, String> replyChange;
	
	public ReplyViewAdapter(Activity act,ArrayList<Reply> list, String type, boolean isReplied){
		this.activity = act;
		this.data=list;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        imageLoader=new ImageLoader(activity.getApplicationContext());
        this.replyChange = new HashMap<Integer, String>();
        this.type = type;
        this.isReplied = isReplied;
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * First Reply with status 1 in list order, or null when data is null or nothing is selected.
	 */
	public Reply findFirstSelect() {
		if (data != null) {
			for (Reply item: data) {
				if (item.status == 1) {
					return item;
				}
			}
		}
		return null;
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
			// A recycled row is reused as is, so every state and listener below is set again on
			// each call.
			final View vi = (convertView == null) ? inflater.inflate(R.layout.reply_list_row, null) : convertView;						
			final Reply reply=data.get(position);
			
			final CheckBox reCb =(CheckBox)vi.findViewById(R.id.reply_cb);	
			TextView reTitle =(TextView)vi.findViewById(R.id.reply_title);	
			final EditText reEdit = (EditText)vi.findViewById(R.id.reply_edit);
			if(reply.type == 1){
				reCb.setButtonDrawable(R.drawable.reply_cb_multi_selector);
			}else {
				reCb.setButtonDrawable(R.drawable.reply_cb_single_selector);
			}
			// Applied after the row is laid out; a row whose single-choice Reply is already
			// selected broadcasts "rid" again each time it is bound.
			reCb.post(new Runnable() {
				@Override
				public void run() {
					boolean checked = reply.status == 1;
					reCb.setChecked(checked);
					if(checked && reply.type == 0){
						Intent intent = new Intent();
	                    intent.setAction("rid");
	                    activity.sendBroadcast(intent);
					}
				}
			});
			
			reEdit.post(new Runnable() {
				@Override
				public void run() {
					boolean checked = reply.status == 1;
					reEdit.setEnabled(checked);
				}
			});
			
			reCb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean isChecked = reCb.isChecked();
					if (isChecked) {
						// Only the first Reply with status 1 is cleared, which covers single
						// choice while at most one is selected; this row's status is still 0 here.
						if(reply.type == 0){
							for(Reply r : data){
								if(r.status == 1) {
									r.status = 0;
									break;
								}
							}
							
							ListView list = (ListView) parent;
							// Child indexes are relative to the first visible row: first 4 and
							// last 9 give children 0 to 5, skipping child position - 4; off-screen
							// rows take their state from status when next bound.
							int lastPosition = list.getLastVisiblePosition() - list.getFirstVisiblePosition();
							for (int i = 0; i <= lastPosition; ++i) {
								if (i != position - list.getFirstVisiblePosition()) {
									View v2 = list.getChildAt(i);
									CheckBox cb = (CheckBox)v2.findViewById(R.id.reply_cb);
									EditText ed = (EditText)v2.findViewById(R.id.reply_edit);
									ed.setEnabled(false);
									cb.setChecked(false);
								}
							}
							
							Intent intent = new Intent();
	                        intent.setAction("rid");
	                        activity.sendBroadcast(intent);
						}
						reEdit.setEnabled(true);						
						reply.status = 1;
					} else {
						reEdit.setEnabled(false);
						reply.status = 0;
					}									
				}
			});			
			reTitle.setText(reply.title);
			reEdit.setText(reply.reply);
			
			reEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					EditText e = (EditText) v;
					Editable editable = e.getText();
					// An emptied field is not saved, so clearing the text keeps the previous
					// reply.
					if (!editable.toString().equals("") && !reply.reply.equals(editable.toString())) {
						reply.reply = editable.toString();
					}
				}
			});
			reEdit.setOnKeyListener(new View.OnKeyListener(){
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
						// Enter is consumed so the field never gets a new line; other keys pass
						// through.
						return KeyEvent.KEYCODE_ENTER == keyCode;
		        }
			});
			return vi;
	}
	
	
	/**
	 * Keyed by rid, so a later call for the same rid replaces the earlier text.
	 */
	public void saveReplyViewState(int rid, String reply) {
        replyChange.put(rid, reply);
    }
}
