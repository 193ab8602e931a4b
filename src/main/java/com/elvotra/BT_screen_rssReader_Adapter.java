/*
 * Binds a list of feed posts to list rows, one row per post. getView reuses inflated rows through
 * a ViewHolder kept in each row's tag. The first row also shows a section header. Titles and
 * descriptions have their HTML stripped, and the publish date is trimmed. A thumbnail is loaded
 * only when the post has a URL, and colors from the constructor are applied only when non-zero.
 */
package com.elvotra;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvotra.swanviewhs.R;

import java.util.ArrayList;

public class BT_screen_rssReader_Adapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<BT_screen_rssReaderPost> data;
	/**
	 * Static, so every adapter instance shares it, and each constructor call replaces it with an
	 * inflater from the newest context.
	 */
	private static LayoutInflater inflater = null;
	/**
	 * Reassigned on every getView call, so it only ever holds the holder of the row bound most
	 * recently, not state for any one row.
	 */
	ViewHolder holder;
	private int textcolour = 0;
	private int desctextcolour = 0;
	private int sectiontitlecolour = 0;
	
	 public static class ViewHolder {
         public TextView title;
         public TextView details;
         public ImageView image;
         public TextView sectionBlank;
         public TextView sectionTitle;
         public TextView pubdate;
         public LinearLayout sectionContainer;
         public int position;
    }
	

	

	//constructor
	BT_screen_rssReader_Adapter(Activity context, ArrayList<BT_screen_rssReaderPost> items, int textColor, int textDescColor, int sectionTitleColour) {
		activity = context;
		data = items;
		textcolour = textColor;
		desctextcolour = textDescColor;
		sectiontitlecolour = sectionTitleColour;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position rather than the post, so callers must index the data list
		// themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        if(convertView==null)
        {
              vi = inflater.inflate(R.layout.screen_rssreader_row, null);
              holder = new ViewHolder();
              holder.title=(TextView)vi.findViewById(R.id.title);
              holder.details=(TextView)vi.findViewById(R.id.details);
              holder.pubdate=(TextView)vi.findViewById(R.id.pubdate);
              holder.sectionTitle=(TextView)vi.findViewById(R.id.section);
              holder.sectionBlank=(TextView)vi.findViewById(R.id.sectionblank);
              holder.sectionContainer=(LinearLayout)vi.findViewById(R.id.sectioncontainer);
              vi.setTag(holder);
        }else 
              holder=(ViewHolder)vi.getTag();

	/*
	 * SECTION LIST - only the first row shows the section title "Latest News"
	 */
	if (position == 0) {
		holder.sectionTitle.setVisibility(View.VISIBLE);
		holder.sectionBlank.setVisibility(View.VISIBLE);
		holder.sectionContainer.setVisibility(View.VISIBLE);
		if (textcolour != 0) {
			holder.sectionTitle.setBackgroundColor(textcolour);
			holder.sectionBlank.setBackgroundColor(textcolour);
		}
		if (sectiontitlecolour != 0) {
			holder.sectionTitle.setTextColor(sectiontitlecolour);
		}
		String sectionTitle = "Latest News";
		holder.sectionTitle.setText(sectionTitle);

	} else {
		// Rows are recycled, so a view that once showed position 0 would keep the header on other
		// rows without these GONE calls.
		holder.sectionTitle.setVisibility(View.GONE);
		holder.sectionBlank.setVisibility(View.GONE);
		holder.sectionContainer.setVisibility(View.GONE);
	}

	/*
	 * LIST ITEM TITLE
	 */
	String cleanTitle = data.get(position).getTitle();
	cleanTitle = BT_strings.stripHTMLFromString(cleanTitle);
	cleanTitle = BT_strings.cleanUpCharacterData(cleanTitle);
	holder.title.setText(cleanTitle);
	if (textcolour != 0) {
		holder.title.setTextColor(textcolour);
	}
	if (desctextcolour != 0){
		holder.details.setTextColor(desctextcolour);
	}
	/*
	 * LIST ITEM DESCRIPTION
	 */
	String pubdate = "Published: "+data.get(position).getPubDate();
      // Drops the last nine characters. The "Published: " prefix alone is 11 characters, so the
      // string is never shorter than nine and the call cannot throw; a null date gives "Published:
      // null", 15 characters, cut to "Publi".
      String truncatedpubdate = pubdate.substring(0, pubdate.length() - 9);
      holder.pubdate.setText(truncatedpubdate);
      
	String details = data.get(position).getDescription();
	
	if (details != null) {
		if (!(details.equalsIgnoreCase(""))) {
			details = BT_strings.stripHTMLFromString(details);
			details = BT_strings.cleanUpCharacterData(details);
		}
		// A description of up to 203 characters is kept whole; from 204 on, it becomes the first
		// 200 plus "...", so the shown text never exceeds 203 characters.
		if (details.length() > 203) {
			details = details.substring(0, 200)+"...";
		}
	}
	holder.details.setText(details);
	
      
      
      holder.position = position;
	String stringUrl = data.get(position).getThumbnail();
	// Looked up on every call because the holder is created without its image view.
	holder.image = (ImageView) vi.findViewById(R.id.thumb);
	BT_debugger.showIt("string url = " + stringUrl);
	if (holder.image == null || stringUrl == null || (stringUrl.equalsIgnoreCase(""))) {
		BT_debugger.showIt("no list Items??");
		// A recycled row may still show an earlier post's thumbnail, so the view is hidden
		// explicitly.
		if (holder.image != null) holder.image.setVisibility(View.GONE);
	} else {
		BT_debugger.showIt(" after if statement string url = " + stringUrl);
		holder.image.setVisibility(View.VISIBLE);
		BT_imageLoader.loadImage(activity, null, holder.image, stringUrl);

	}

	return vi;
}

	
}
