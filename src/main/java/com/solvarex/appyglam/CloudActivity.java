/*
 * Shows tags as a 3D cloud and lets the user drill from one cloud into a tag's related tags and
 * back. A sliding drawer lists links for a long-pressed tag. m_current holds what the cloud was
 * built from: either a tag list shown directly, or a single Tag whose related tags are fetched in
 * the background. m_history stacks the earlier values so back can rebuild them. A tag's position
 * in the cloud is its index in the name-sorted m_tags, which clicks and saved state both rely on.
 * Across a configuration change the stack is retained whole, while the drawer state and focused
 * tag go through the saved Bundle.
 */
package com.solvarex.appyglam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.util.Log;
import android.ext.widget.ArrayAdapter;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.Advert;
import com.solvarex.appyglam.cms.Link;
import com.solvarex.appyglam.cms.Provider;
import com.solvarex.appyglam.cms.Tag;
import com.solvarex.appyglam.stats.Stats;
import com.solvarex.appyglam.tasks.BaseTask;
import com.solvarex.appyglam.widget.Cloud3dView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Stack;

public class CloudActivity extends BaseActivity implements Cloud3dView.OnTagClickListener, Cloud3dView.OnTagLongClickListener, SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener, AdapterView.OnItemClickListener	{
	
	/**
	 * Name-sorted copy of the tags on screen; cloud positions index into it. Null or empty while
	 * the placeholder is shown.
	 */
	private ArrayList<Tag> m_tags;
	/**
	 * Tag the drawer was last opened for; the drawer's links and the related-tags drill-down act
	 * on it. After recreation it starts as the tag that had focus.
	 */
	private Tag m_tag;
	
	/**
	 * Earlier values of m_current, most recent on top; a drill-down pushes one and back pops one.
	 */
	private Stack m_history = new Stack();
	private Object m_current = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] args)	{
		setContentView(R.layout.cloud);

		// Shape chosen in an earlier session, as written by onSavePreferences.
		int currentShape = getPreferences().getInt("currentShape", Cloud3dView.SPHERE);
		
		if(savedInstanceState != null)	{
			int tagId = savedInstanceState.getInt("tagId");
			String tagName = savedInstanceState.getString("tagName");
			// 0 is what onSaveInstanceState writes when no tag had focus.
			if(tagId != 0)	{
				m_tag = Tag.makeTag(this, tagId, tagName, null);
			}
		}

		Cloud3dView cloud = (Cloud3dView)findViewById(R.id.cloud);
		cloud.setShape(currentShape);
		cloud.setOnTagClickListener(this);
		cloud.setOnTagLongClickListener(this);
		cloud.requestFocus();
		
		SlidingDrawer slider = (SlidingDrawer)findViewById(R.id.slider);
		slider.setOnDrawerOpenListener(this);
		slider.setOnDrawerCloseListener(this);
		
		boolean extend = savedInstanceState != null ? savedInstanceState.getBoolean("extend") : false;
		if(extend)
			setupExtend(m_tag);
		
		findViewById(R.id.home).setOnClickListener(this);
		findViewById(R.id.shape).setOnClickListener(this);
		
		// A retained history has the cloud shown before the change on top, pushed by
		// onRetainNonConfigurationInstance, so it replaces the launch argument and is shown again.
		if(getLastNonConfigurationInstance() != null)	{
			m_history = (Stack)getLastNonConfigurationInstance();
			args[0] = m_history.pop();
		}
		
		// The restored tag, if any, is focused again once the cloud is built.
		initTags(args[0], m_tag, false);
	}
	
	@Override
	protected void onRestart()	{
		boolean extend = ((SlidingDrawer)findViewById(R.id.slider)).isOpened();
		Cloud3dView cloud = (Cloud3dView)findViewById(R.id.cloud);
		// Replay only when the cloud is visible; with the drawer open the cloud is left as it is.
		if(!extend)	{
			cloud.startLayoutAnimation(false, true, 1000);
		}
		super.onRestart();
	}
	
	@Override
	protected void onResume()	{
		Cloud3dView cloud = (Cloud3dView)findViewById(R.id.cloud);
		Stats.onOpenCloud(cloud.getShape());
		super.onResume();
	}

	/**
	 * A list argument is shown at once, cut to the configured cloud size; a Tag argument has its
	 * related tags loaded in the background. m_current is updated at once, whereas loaded tags
	 * arrive later. back selects the reverse animation, and tag is focused if present.
	 */
	private void initTags(Object tags, Tag tag, boolean back)	{
		if(tags instanceof ArrayList<?>)	{
			TextView title = (TextView)findViewById(R.id.title);
			title.setText(getResources().getString(R.string.cloud_default_title));
			
			int size = getResources().getInteger(R.integer.tag_cloud_size);
			// Copy so that truncating never changes the caller's list, which may still sit in
			// m_history.
			ArrayList<Tag> cloudTags = new ArrayList<Tag>((ArrayList<Tag>)tags);
			while(cloudTags.size() > size)
				cloudTags.remove(cloudTags.size() - 1);

			setupTags(cloudTags, tag, back);	
		}
		else	{
			TextView title = (TextView)findViewById(R.id.title);
			title.setText(Html.fromHtml(((Tag)tags).name));
			
			loadTags((Tag)tags, tag, back);
		}	
		m_current = tags;
	}
	
	/**
	 * The tag picks what is passed to API.getTags: LATEST_NEWS passes the provider filter and no
	 * tags, SCAN passes the favourites, and any other tag passes itself. SAVED_NEWS instead uses
	 * the locally saved news tags, capped at the cloud size.
	 */
	private void loadTags(final Tag tag, final Tag tagToFocus, final boolean back)	{
		new BaseTask<ArrayList<Tag>>(this)	{
			
			@Override
			protected void doInBackground() throws Exception	{
				ArrayList<Tag> tags = null;
				ArrayList<Provider> filter = null;
				switch(tag.id)	{
					case Tag.LATEST_NEWS:
						filter = CloudActivity.this.getFilter();
						break;
					case Tag.SCAN:
						tags = CloudActivity.this.getFavorites();
						break;
					default:
						tags = new ArrayList<Tag>();
						tags.add(tag);
						break;
				}	
				
				if(tag.id != Tag.SAVED_NEWS)	{
					int size = getResources().getInteger(R.integer.tag_cloud_size);
					ArrayList<Tag> cloudTags = API.getTags(CloudActivity.this, tags, filter, 0, size);
					publishProgress(cloudTags);				
				}
				else	{
					int size = getResources().getInteger(R.integer.tag_cloud_size);
					ArrayList<Tag> cloudTags = getActivity().getSavedNewsTags();
					while(cloudTags.size() > size)
						cloudTags.remove(cloudTags.size() - 1);
					
					publishProgress(cloudTags);				
				}
			}
			
			@Override
			protected void onProgressUpdate(ArrayList<Tag> tags)	{
				// A cloud left (back or another drill-down) while it loaded is no longer shown.
				if(m_current == tag)
					CloudActivity.this.setupTags(tags, tagToFocus, back);	
			}
		}.execute();
	}

	/**
	 * Weights come from rank in the incoming order: rank*rank/size with integer division, divided
	 * by the first tag's weight, which is always size. For 4 tags, ranks 4,3,2,1 give 4,2,1,0 and
	 * weights 1.0,0.5,0.25,0.0. m_tags shares the same Tag objects, so it sees these weights. With
	 * null or no tags, the cloud shows one placeholder name with null weights and nothing focused.
	 */
	private void setupTags(ArrayList<Tag> tags, Tag tagToFocus, boolean back)	{
		m_tags = tags != null ? new ArrayList<Tag>(tags) : null;
		
		String[] names = null;
		float[] weights = null;
		int currentTagIndex = -1;
		if(tags != null && tags.size() > 0)	{
			int size = tags.size();
			
			int i = 0;
			int rank = size;
			for(Tag tag : tags)	{
				tag.weight = rank * rank / size;
				rank--;
			}
			
			// Only the copy is sorted; tags keeps rank order, so tags.get(0) below is still the
			// top-ranked tag.
			Collections.sort(m_tags, Tag.ORDER_BY_NAME);

			int maxWeight = tags.get(0).weight;
			
			names = new String[size];
			weights = new float[size];
			i = 0; 
			// Names and weights follow name order, so cloud position i is m_tags.get(i).
			for(Tag tag : m_tags)	{
				names[i] = tag.name;
				weights[i] = (float)tag.weight / maxWeight;
				// Matched by id because a restored or parent Tag is a different object from those
				// in the list.
				if(tagToFocus != null && tag.id == tagToFocus.id)
					currentTagIndex = i;
				i++;
			}
		}
		else
			names = new String[] {getResources().getString(R.string.no_tags)};
		
        Cloud3dView cloud = (Cloud3dView)findViewById(R.id.cloud);
        cloud.setTags(names, weights);
        cloud.setCurrentTagIndex(currentTagIndex);
        // The two flags are swapped when going back.
        cloud.startLayoutAnimation(!back, back, 1000);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)	{
		getMenuInflater().inflate(R.menu.cloud, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onTagClick(Cloud3dView parent, CharSequence tag, final int position) {
		// With the placeholder shown there is no tag to open.
		if(m_tags != null && m_tags.size() != 0)	{
	        final Cloud3dView cloud = (Cloud3dView)findViewById(R.id.cloud);
	        cloud.startLayoutAnimation(false, false, 500);
			// The tag opens only after the 500 ms exit animation has run.
			cloud.postDelayed(new Runnable() {
				public void run() {
					startActivity(FlowActivity.class, m_tags.get(position));
				}
			}, 500);
		}
	}

	@Override
	public boolean onTagLongClick(Cloud3dView parent, CharSequence tag, int position) {
		// Returns false for the placeholder so the long press is not consumed.
		boolean handled = false;
		if(m_tags != null && m_tags.size() != 0)	{
			setupExtend(m_tags.get(position));
			handled = true;
		}
		return handled;
	}
	
	public void onClick(View view, int id)	{
		switch(id)	{
			case R.id.home:
				// Clear the stack down to MainActivity and close this activity.
				startActivity(MainActivity.class, null, Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	finish();
	    		break;
			case R.id.shape:
				setShape();
				break;
			case R.id.settings:
				startActivity(SettingsActivity.class);
				break;
			case R.id.help:	{
		    	int[] tutorials = new int [] {R.string.tutorial_cloud_extend, R.string.tutorial_cloud_shape};
		    	showTutorials(tutorials, false);
		    	break;

			}
		}
	}
	
	public void onItemClick(AdapterView parent, View view, int position, long id)	{
		switch(parent.getId())	{
			case R.id.extend_list:	{
				Link link = (Link)view.getTag();
				switch(link.id)	{
					case Link.RELATED_TAGS:	{
				        SlidingDrawer slider = (SlidingDrawer)findViewById(R.id.slider);
				        slider.animateClose();		
				        
				        // Save the current cloud so back returns to it; m_tag becomes the new
				        // m_current, and on return the parent cloud focuses it.
				        m_history.push(m_current);
				        
						Cloud3dView cloud = (Cloud3dView)findViewById(R.id.cloud);
				        cloud.startLayoutAnimation(false, false, 500);	
						Stats.onOpenCloud(cloud.getShape());
				        
				        initTags(m_tag, null, false);
						break;
					}
					case Link.RELATED_NEWS:
						startActivity(FlowActivity.class, m_tag);
						break;
					// Remaining links are recorded and then opened through platformRequest with
					// their link value.
					default:
						Stats.onOpenLink(m_tag, link);
						platformRequest(link.link);
						break;
				}
				break;
			}
		}
	}
	
	@Override
	public void onBackPressed()	{
		SlidingDrawer slider = (SlidingDrawer)findViewById(R.id.slider);
		if(slider.isOpened())
			slider.animateClose();
		else	{
			// After a drill-down m_current is always a Tag, so the parent cloud is rebuilt with
			// that tag focused.
			if(!m_history.isEmpty())	{
				final Cloud3dView cloud = (Cloud3dView)findViewById(R.id.cloud);
		        cloud.startLayoutAnimation(true, true, 300);
				Stats.onOpenCloud(cloud.getShape());
				initTags(m_history.pop(), (Tag)m_current, true);
			}
			else	{
				// Nothing left to go back to: play the exit animation, then finish once its 300 ms
				// have passed.
				final Cloud3dView cloud = (Cloud3dView)findViewById(R.id.cloud);
		        cloud.startLayoutAnimation(true, true, 300);
		        cloud.postDelayed(new Runnable() {
					public void run() {
				    	finish();
					}
				}, 300);
			}
		}
	}
	
	public void onSearchPressed()	{
		startActivity(SearchActivity.class);
	}

	
	/**
	 * The dialog's item index is passed straight to setShape, so R.array.shape_names must list
	 * shapes in the order of the Cloud3dView shape constants.
	 */
	private void setShape()	{
		ArrayList<String> shapeNames = new ArrayList<String>();
		for(String name : getResources().getStringArray(R.array.shape_names))
			shapeNames.add(name);
		
		Cloud3dView cloud = (Cloud3dView)findViewById(R.id.cloud);
		int currentShape = cloud.getShape();
		
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.dialog_shapes_title)).setAdapter(new ShapesAdapter(this, shapeNames, currentShape), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)	{
				Cloud3dView cloud = (Cloud3dView)findViewById(R.id.cloud);
				cloud.setShape(which, 500);
			}			
		}).create();
		dialog.show();
	}
	
	/**
	 * Single-choice list of shape names, each with an icon, checking the shape in use when the
	 * dialog opened.
	 */
	private static class ShapesAdapter extends ArrayAdapter<String>	{

		private int m_currentShape;
		
		public ShapesAdapter(Context context, ArrayList<String> shapeNames, int currentShape)	{
			super(context, R.layout.simple_singlechoice_item, shapeNames);
			m_currentShape = currentShape;
		}
		
		/**
		 * Unknown shapes get 0, i.e. no icon resource.
		 */
		private int getShapeIconId(int shape)	{
			int iconId = 0;
			switch(shape)	{
				case Cloud3dView.FLAT:
					iconId = R.drawable.ic_btn_flat;
					break;
				case Cloud3dView.SPHERE:
					iconId = R.drawable.ic_btn_sphere;
					break;
				case Cloud3dView.BARREL:
					iconId = R.drawable.ic_btn_barrel;
					break;
			}
			return iconId;
		}
		
		protected void populateView(int position, View view, String item) {
			// An item's list position doubles as its shape constant, matching how setShape reads
			// the choice.
			int shape = getPosition(item);

			ImageView icon = (ImageView)view.findViewById(R.id.icon);
			icon.setImageResource(getShapeIconId(shape));
			
			CheckedTextView name = (CheckedTextView)view.findViewById(R.id.text);
			name.setText(item);
			name.setChecked(shape == m_currentShape);
		}
	}
	
	/**
	 * m_tag is set first so the drawer's actions target this tag; then its links, affiliation
	 * links and a banner advert are fetched in place and the drawer opens. The two built-in links
	 * are placed first, related tags ahead of related news. Any exception is logged and shown as a
	 * toast and the drawer is not opened, though m_tag has already changed.
	 */
	private void setupExtend(Tag tag)	{
		try	{
			m_tag = tag;
			ArrayList<Link> links = API.getLinks(this, tag);
			links.add(0, Link.makeLink(this, Link.RELATED_TAGS, null, null));
			links.add(1, Link.makeLink(this, Link.RELATED_NEWS, null, null));
			setupExtend(tag, links, this);
			
			ArrayList<Tag> tags = new ArrayList<Tag>();
			tags.add(tag);
			setupAffiliation(null, R.id.extend_footer, API.getAffiliationLinks(this, tags, 3));
			
			setupAdvert(R.id.content, API.getAdverts(this, Advert.BANNER));
			
	        SlidingDrawer slider = (SlidingDrawer)findViewById(R.id.slider);
	        slider.setVisibility(View.VISIBLE);
	        slider.animateOpen();
		}
		catch(Exception e)	{
			Log.e(e);
			makeToast(Log.getThrowableString(e));
		}
	}
	
	/**
	 * The cloud gives up focus so keys go to the drawer while it is open.
	 */
	public void onDrawerOpened()	{
		((Cloud3dView)findViewById(R.id.cloud)).setFocusable(false);
		((SlidingDrawer)findViewById(R.id.slider)).requestFocus();
		Stats.onOpenLinks();
	}
	
	/**
	 * Hides the drawer again, removes the banner added in setupExtend and gives focus back to the
	 * cloud.
	 */
	public void onDrawerClosed()	{
		((SlidingDrawer)findViewById(R.id.slider)).setVisibility(View.GONE);
		setupAdvert(R.id.content, null);
		Cloud3dView cloud = (Cloud3dView)findViewById(R.id.cloud);
		cloud.setFocusable(true);
		cloud.requestFocus();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)	{
		Cloud3dView cloud = (Cloud3dView)findViewById(R.id.cloud);
		// -1 when no tag has focus, which the check below skips.
		int currentTagIndex = cloud.getCurrentTagIndex();
		
		Tag currentTag = null;
		if(m_tags != null && m_tags.size() > 0 && currentTagIndex >= 0)
			currentTag = m_tags.get(currentTagIndex);
		
		// 0 and null mean no focused tag; onCreate ignores id 0.
		outState.putInt("tagId", currentTag != null ? currentTag.id : 0);
		outState.putString("tagName", currentTag != null ? currentTag.name : null);
		
        SlidingDrawer slider = (SlidingDrawer)findViewById(R.id.slider);
        outState.putBoolean("extend", slider.isOpened());
        
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onSavePreferences(SharedPreferences.Editor prefs)	{
		Cloud3dView cloud = (Cloud3dView)findViewById(R.id.cloud);
		prefs.putInt("currentShape", cloud.getShape());
		super.onSavePreferences(prefs);
	}

	/**
	 * Pushes the displayed entry onto m_history so onCreate can pop it back. Returns null when
	 * nothing is shown yet, leaving onCreate with its launch argument.
	 */
	public Object onRetainNonConfigurationInstance()	{
		Object history = null;
		if(m_current != null)	{
			m_history.push(m_current);
			history = m_history;
		}
		return history;
	}

	@Override
	protected void showTutorialImpl(int tutorialId, Runnable next) {
		switch(tutorialId)	{
	    	case R.string.tutorial_cloud_extend:
	    		showTutorial(tutorialId, null, next);
	    		break;
	    	case R.string.tutorial_cloud_shape:
				showTutorial(tutorialId, Gravity.CENTER_VERTICAL, new PointF(0.5f, 0.3f), new PointF(-30.0f, 25.0f), 30.0f, Gravity.LEFT, null, next);
	    		break;
    	}
	}
}
