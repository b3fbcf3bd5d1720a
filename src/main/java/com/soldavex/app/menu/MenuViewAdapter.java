/*
 * Adapts a list of entries for a pinned-section list, where each entry is a list of objects whose
 * first element marks it as either a user section header or a module row. One inflated layout
 * holds both kinds, and getView shows one part and hides the other, caching its child views in a
 * ViewHolder stored as the view's tag. Headers show school and user details with an unread count,
 * and each has a delete button. That button asks for confirmation, removes the login on a
 * background thread, and then either opens the login screen or refreshes the owning menu list.
 */
package com.soldavex.app.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hb.views.PinnedSectionListView;
import com.soldavex.app.R;
import com.soldavex.app.include.ImageLoader;
import com.soldavex.app.include.Language;
import com.soldavex.app.login.LoginView;
import com.soldavex.app.session.DataManager;
import com.soldavex.app.session.Module;
import com.soldavex.app.session.User;
import com.soldavex.app.view.LoadingDialogView;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;

public class MenuViewAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter{

	private Activity activity;
	/**
	 * Element 0 equal to "section" marks a header, whose element 1 is a User and element 2 an
	 * Integer unread count. For any other entry, element 2 is a Module.
	 */
	public ArrayList<ArrayList<Object>> data;

	private LayoutInflater inflater=null;

	public ImageLoader imageLoader;
	private SparseBooleanArray showingCache;
	/**
	 * Its refreshView is called after a login is deleted while other logged-in users remain.
	 */
	private MenuViewList menuViewList;
	private float firstX = Float.MIN_VALUE;
	private float latestX = 0;
	private float firstY = Float.MIN_VALUE;
	private View mShowDelMenuView;
	
	/**
	 * These view type ids must stay within 0 to getViewTypeCount() minus 1, because the list uses
	 * them to pick which recycled views to hand back.
	 */
	public final static int ITEM = 0;
	public final static int SECTION = 1;

    public MenuViewAdapter(Activity currentActivity, ArrayList<ArrayList<Object>> d, MenuViewList mViewList) {
        activity = currentActivity;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
        menuViewList = mViewList;
        showingCache = new SparseBooleanArray();
    }

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0, so ids never tell entries apart.
		return 0;
	}
	
	/**
	 * Holds views from both the header part and the row part, since one layout contains both and a
	 * recycled view may have shown either kind.
	 */
	private static class ViewHolder {

		public TextView sectionBadgeText,
						 userName,
						 userForm,
						 schoolName,
						 titleText,
						 badgeText,
						 menuDelete;
		public ImageView iconImage,
						 schoolImage,
						 userImage;
		
		public LinearLayout sectionIndicatorBg,
							indicatorBg;
		
		public RelativeLayout sectionLayout,
							  rowLayout,
							  infoLayout;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ArrayList<Object> items = data.get(position);
		
		// Comparing from the literal side means a null or non-string first element is treated as a
		// module row, not a header.
		final Boolean isSection = "section".equals(items.get(0));
		
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.menu_list_row, null);
			
			holder = new ViewHolder();
			
			holder.sectionBadgeText = (TextView)convertView.findViewById(R.id.menu_section_badgeNumber);
			holder.sectionIndicatorBg = (LinearLayout)convertView.findViewById(R.id.menu_section_indicator);
			holder.infoLayout = (RelativeLayout)convertView.findViewById(R.id.menu_section_info);
			holder.menuDelete = (TextView)convertView.findViewById(R.id.btn_del);
			holder.schoolImage = (ImageView)convertView.findViewById(R.id.menu_section_simage);
			holder.schoolName = (TextView)convertView.findViewById(R.id.menu_section_sname);
			holder.userForm = (TextView)convertView.findViewById(R.id.menu_section_form);
			holder.userImage = (ImageView)convertView.findViewById(R.id.menu_section_image);
			holder.userName = (TextView)convertView.findViewById(R.id.menu_section_name);
			holder.badgeText = (TextView)convertView.findViewById(R.id.menu_row_badgeNumber);
			holder.iconImage = (ImageView)convertView.findViewById(R.id.menu_row_icon);
			holder.titleText = (TextView)convertView.findViewById(R.id.menu_row_title);
			holder.indicatorBg = (LinearLayout)convertView.findViewById(R.id.menu_row_indicator);
			holder.sectionLayout = (RelativeLayout)convertView.findViewById(R.id.section_layout);
			holder.rowLayout = (RelativeLayout)convertView.findViewById(R.id.menu_row_bg);
			
			
			// Storing the holder in the tag lets recycled views skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		final Resources rs = activity.getResources();
		
		// A recycled view may have held the other kind of entry, so each branch resets the
		// visibility, listeners, tags and colours it depends on.
		if(isSection){
			holder.sectionLayout.setVisibility(View.VISIBLE);
			holder.rowLayout.setVisibility(View.GONE);
			final User user = (User) items.get(1);
			final String schLogoURL = user.schLogoURL;
			final String schChiName = user.schChiName;
			final String schEngName = user.schEngName;
			final String photoURL = user.photoURL;
			final String chiName = user.chiName;
			final String engName = user.engName;
			String form="";
			final Integer unread = (Integer) items.get(2);
			// The form line is built only when both class and number are non-blank after trimming,
			// and otherwise stays empty. With lClass "3A", classNum "12" and language 0, it
			// becomes the class label plus "3A", a comma, then the number label plus "12". Other
			// languages put each label after its value.
			if(user.lClass != null && !"".equals(user.lClass.trim()) 
			&& user.classNum != null && !"".equals(user.classNum.trim())){
				if(Language.getLang() == 0){
					form = String.format("%s%s,%s%s", Language.getString(R.string.menu_class)
							,user.lClass,Language.getString(R.string.menu_number),user.classNum);
				}else{
					form = String.format("%s%s,%s%s", user.lClass,Language.getString(R.string.menu_class)
							,user.classNum,Language.getString(R.string.menu_number));
				}
			}
			final String schLink = user.schURL;
			holder.menuDelete.setOnClickListener(new deleteButtonListener(user));
			// The delete button starts disabled on every bind. Tag 1 marks the info panel as a
			// header, and resetting its translation puts it back at its rest position whatever the
			// recycled view last showed.
			holder.menuDelete.setEnabled(false);
			holder.infoLayout.setTag(1);
			ViewHelper.setTranslationX(holder.infoLayout, 0);
			holder.schoolName.setTextColor(rs.getColor(R.color.menu_school));
			holder.schoolName.setShadowLayer(1.5f, 0, 0, rs.getColor(R.color.menu_school_sd));
			holder.userName.setTextColor(rs.getColor(R.color.menu_school));
			holder.userName.setShadowLayer(1.5f, 0, 0, rs.getColor(R.color.menu_name_sd));
			holder.userForm.setTextColor(Color.parseColor("#676767"));
			holder.userForm.setShadowLayer(1.5f, 0, 0, rs.getColor(R.color.menu_form_sd));
			holder.sectionBadgeText.setTextColor(0xffffffff);
			
				
			if(Language.getLang() == 0){
				holder.schoolName.setText(schEngName);
				holder.userName.setText(engName);
			}else{
				holder.schoolName.setText(schChiName);
				holder.userName.setText(chiName);
			}
			holder.userForm.setText(form);
			// Teachers have no class line, so the form text is hidden for them.
			if(user.userType.equals("teacher")){
				holder.userForm.setVisibility(View.GONE);
			}else{
				holder.userForm.setVisibility(View.VISIBLE);
			}
			holder.sectionBadgeText.setText(String.valueOf(unread));
			
			
			// An empty logo URL shows no logo, while an empty photo URL falls back to the default
			// circular icon.
			if(!schLogoURL.equals("")){
				imageLoader.DisplayMaskedImage(schLogoURL, holder.schoolImage,ImageLoader.MaskType.ROUNDEND_RECTANGLE);	
			}else{
				holder.schoolImage.setImageDrawable(null);
			}
			
			if(!photoURL.equals("")){
				imageLoader.DisplayMaskedImage(photoURL, holder.userImage);	
			}else{
				ImageLoader.setCircleMaskImageResource(holder.userImage, rs, R.drawable.user_icon_80);
			}
			
			// The listener is cleared when there is no link, so a recycled header does not keep
			// opening a previous user's link.
			if(schLink != null && !"".equals(schLink)){
				holder.schoolImage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// only prepend a scheme when the link has none
						boolean hasScheme = schLink.startsWith("http://") || schLink.startsWith("https://");
						Intent viewIntent =  new Intent("android.intent.action.VIEW",Uri.parse(hasScheme ? schLink : "http://"+schLink));  
						activity.startActivity(viewIntent); 
					}
				});
			}else{
				holder.schoolImage.setOnClickListener(null);
			}
			// The unread Integer is unboxed here; a count of 0 or less hides the header indicator.
			if(unread>0){
				holder.sectionIndicatorBg.setVisibility(View.VISIBLE);
			}else{
				holder.sectionIndicatorBg.setVisibility(View.GONE);
			}
		}else{
			// Tag 0 marks the info panel as belonging to a module row, as opposed to a header.
			holder.infoLayout.setTag(0);
			holder.sectionLayout.setVisibility(View.GONE);
			holder.rowLayout.setVisibility(View.VISIBLE);
			Module m = (Module)items.get(2);
			String title = "";
			if(Language.getLang() == 0)
				title = m.engName;
			else
				title = m.chiName;
			
			holder.titleText.setTextColor(Color.parseColor("#D7D5D3"));//0xffd7d5d3
			holder.titleText.setShadowLayer(1.5f, 0, 0, rs.getColor(R.color.menu_subtitle_sd));
			holder.badgeText.setTextColor(0xffffffff);
			imageLoader.DisplayImage(m.icon, holder.iconImage);
			
			// The badge text is updated only when unread is positive. Otherwise the whole
			// indicator is hidden, so any earlier text stays out of sight.
			if(m.unread > 0){
				holder.indicatorBg.setVisibility(View.VISIBLE);
				holder.badgeText.setText(String.valueOf(m.unread));
			}else{
				holder.indicatorBg.setVisibility(View.GONE);
			}
			
			holder.titleText.setText(title);
			
		}
		
	
		return convertView;
	}
	
	@Override
	public int getItemViewType(int position) {
		ArrayList<Object> items = data.get(position);
		// This uses the same "section" test as getView, so the reported type always matches the
		// layout part that getView shows.
		return ("section".equals(items.get(0))) ? SECTION : ITEM;
	}
	
	@Override
	public boolean isItemViewTypePinned(int viewType) {
		// Only section headers stick to the top while the list scrolls.
		return viewType == SECTION;
	}
	@Override
	public int getViewTypeCount() {
		// This matches the two ids ITEM and SECTION.
		return 2;
	}

	/**
	 * A new listener, with its own loading dialog, is created on every header bind and is tied to
	 * the user shown at that moment.
	 */
	private class deleteButtonListener implements View.OnClickListener{
		
		private User cUser;
		private LoadingDialogView pDialog = null;
		 
		
		public deleteButtonListener(User u){
			
			cUser = u;
			pDialog = new LoadingDialogView(activity);
		}
		
		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(activity).setTitle(R.string.app_name)  
			.setMessage(R.string.logout_alert)  
			.setNegativeButton(R.string.push_alert_cancel, null)
			.setPositiveButton(R.string.push_alert_confirm, new DialogInterface.OnClickListener() {  
				@Override  
				public void onClick(DialogInterface dialog, int which) { 
					
					// The dialog appears before the network check. When offline, it is dismissed
					// at once and nothing is deleted.
					pDialog.show();
					if(DataManager.checkNetwork(activity)){
						new Thread(){
							@Override
							public void run() {
								try {
									// Exceptions are only printed. The finally block still runs
									// afterwards, so navigation and dismissal happen whether or
									// not the deletion succeeded.
									DataManager.deleteLogin(cUser);
								}catch (Exception e) {
									e.printStackTrace();
								}finally{
									// This runs on the worker thread. When no logged-in users
									// remain, the login screen is opened with empty extras and
									// this activity is finished. Otherwise, the menu list is
									// rebuilt.
									if(DataManager.getLoginUsers().size()==0){
										Intent intent = new Intent(activity.getApplicationContext(),
			        							LoginView.class);
			        					intent.putExtra("schID", "");
			        					intent.putExtra("addNew", "");
			        					intent.putExtra("currentUser", "");
			        					activity.startActivity(intent); 
			        					activity.finish();
			        					
									}else{
										menuViewList.refreshView();
									}	
									// Dismissed on both branches, after navigation or refresh has
									// been started.
									pDialog.dismiss();
								}
							}
						}.start();
					}else{
						pDialog.dismiss();
					}
				}  
			})    
			.create().show();
		}
		
	}
}
