/*
 * Shows the detail screen for a PafunActivityModel passed in the launching Intent under
 * "pa_fun_activity_model": poster, title, tags, description, static map, addresses and a list of
 * cover images. onCreate reads the model once and wires every view, and each listener closes over
 * that final model. The yes and no buttons post action 0 or 1 to "pafuns/<id>/hot" on the shared
 * authed client, then play a fading overlay and disable the button. Actions already in the model
 * disable their buttons from the start. A one-shot layout listener pads the title block after the
 * first layout, and ImageViewer feeds the cover URLs to the list.
 */
package com.garvino.activites.mainui.pafun;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.garvino.activites.R;
import com.garvino.activites.Root;
import com.garvino.activites.constant.IntentExtraConst;
import com.garvino.activites.mainui.activity.ActivityDetailAddress;
import com.garvino.activites.mainui.util.ComponentUtil;
import com.garvino.activites.models.AddressInfoModel;
import com.garvino.activites.models.PafunActivityModel;
import com.garvino.activites.thirdparty.TagView;
import com.garvino.activites.util.AndroidUtil;
import com.garvino.activites.util.AuthedAsyncHttpClient;
import com.garvino.activites.util.AuthedAsyncHttpClientManager;
import com.garvino.activites.util.ImageUtil;
import com.garvino.activites.util.MapUtil;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class PaFunDetailActivity extends SherlockActivity {

	private static final String Tag = "PaFunDetailActivity";
	private ImageView bgImageView;
	private TextView titleTextView;
	private LinearLayout topLinearLayout;
	
	private TextView descriptionTextView;
	private LinearLayout mapViewLinearLayout;
	private ImageView staticMapImageView;
	private TextView locationTextView;
	private TextView detailAddressTextView;
    
	private ListView listView;
    private ImageView animitionImageView;
	
	private Button yesButton, noButton, goButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // requestFeature must run before setContentView or Android throws. The overlay lets the
        // poster extend under the action bar, which is then given a translucent black background.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.activity_pafun_detail);
        AndroidUtil.setCommonActionBarStyle4Activity(this);
		
		this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#33000000")));
		
		final PafunActivityModel model = (PafunActivityModel) getIntent()
				.getSerializableExtra(IntentExtraConst.PA_FUN_ACTIVITY_MODEL);
		// With no model the screen keeps its bare layout: no field is looked up and no listener is
		// attached, so only the home menu item still works.
		if (model == null){
			Log.e(Tag, "error, model is null.");
		}
		else {
			titleTextView = (TextView) findViewById(R.id.titleTextView);
			bgImageView = (ImageView) findViewById(R.id.bgImageView);
			topLinearLayout = (LinearLayout) findViewById(R.id.topLinearLayout);
			goButton = (Button) findViewById(R.id.goButton);
			descriptionTextView = (TextView) findViewById(R.id.descriptionTextView);
			mapViewLinearLayout = (LinearLayout) findViewById(R.id.mapViewLinearLayout);
			staticMapImageView = (ImageView) findViewById(R.id.staticMapImageView);
			locationTextView = (TextView) findViewById(R.id.locationTextView);
			detailAddressTextView = (TextView) findViewById(R.id.detailAddressTextView);
	        listView = (ListView) findViewById(R.id.listView);
	        
	        animitionImageView = (ImageView) findViewById(R.id.animitionImageView);
			yesButton = (Button) findViewById(R.id.yesButton);
			noButton = (Button) findViewById(R.id.noButton);
			goButton = (Button) findViewById(R.id.goButton);
			
			ImageUtil.showImageFromURL(bgImageView, model.getPosterUrl());
			
			titleTextView.setText(model.getTitle());
			TagView tv = (TagView) findViewById(R.id.tags_view);
			
			// Lists.transform returns a lazy view, so apply runs each time TagView reads an
			// element, not once here. getTags() must not be null.
			List<TagView.Tag> tags = Lists.transform(model.getTags(), new Function<String, TagView.Tag>(){
				
				@Override
				public TagView.Tag apply(String input) {
					return new TagView.Tag(input, getResources().getColor(R.color.silk_white));
				}
			});
			tv.setTags(tags, "  ");

			descriptionTextView.setText(model.getDescription());
			// The static map URL takes longitude first, then latitude.
			ImageUtil.showMapFromURL(staticMapImageView,
					MapUtil.getStaticMapImageUrl(model.getLongitude(),
							model.getLatitude()));
			locationTextView.setText(model.getPoiAddress());
			detailAddressTextView.setText(model.getAddress());
			listView.setAdapter(new ImageViewer(model.getCovers()));
			
			mapViewLinearLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Builds a colon-separated string in the order longitude, latitude, address,
					// POI address, for example 116.3 and 39.9 with "Main St" and "Park" give
					// "116.3:39.9:Main St:Park". The detail screen opens only when
					// canConvertAddressInfoModel accepts that string; otherwise the tap is just
					// logged.
					String mapAddress = Joiner.on(":").join(Lists.newArrayList(
							String.valueOf(model.getLongitude()), String.valueOf(model.getLatitude()),
							model.getAddress(), model.getPoiAddress()));
					AddressInfoModel addressInfoModel = new AddressInfoModel(mapAddress);
					if(!AddressInfoModel.canConvertAddressInfoModel(mapAddress)){
						Log.e(Tag, "address not valid");
					}else{
						Intent intent = new Intent(PaFunDetailActivity.this, ActivityDetailAddress.class);
						// The receiving screen reads the "isDisplay" and "addressDetail" extras by
						// these exact keys.
						intent.putExtra("isDisplay", true);					
						intent.putExtra("addressDetail", addressInfoModel);	
						startActivity(intent);
					}
				}
			});

			final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
			
			AndroidUtil.fixListViewInScrollView(scrollView, listView);
			
			// Push the title block down to the bottom of the poster once both are laid out
			ViewTreeObserver viewTreeObserver = bgImageView.getViewTreeObserver();
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

				@Override
				public void onGlobalLayout() {
					
					// Offset that puts the title block's content at the bottom of the poster: with
					// a 600 px poster and a 150 px block, the top padding is 450. It would be
					// negative if the block were taller than the poster.
					final int padingTop = bgImageView.getHeight() - topLinearLayout.getHeight();
					int bgImageViewHeight = bgImageView.getHeight();
					int topLinearLayoutHeight = topLinearLayout.getHeight();
					Log.d(Tag, "bgImageViewHeight = " + bgImageViewHeight);
					Log.d(Tag, "topLinearLayoutHeight = " + topLinearLayoutHeight);
					Log.d(Tag, "padingTop = " + padingTop);
					topLinearLayout.setPadding(0, padingTop, 0, 0);
					ViewTreeObserver obs = bgImageView.getViewTreeObserver();
					
					// The listener must be removed after its first run. The padding itself
					// triggers another layout, and a second pass would read the already padded,
					// taller block and compute a wrong offset. removeOnGlobalLayoutListener exists
					// only from API 16, so older releases use the deprecated name.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						obs.removeOnGlobalLayoutListener(this);
					} else {
						obs.removeGlobalOnLayoutListener(this);
					}
				}
				
			});

			topLinearLayout.requestFocus();
			
			// Only logs the scroll offset; nothing on screen depends on it.
			scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
				
				@Override
				public void onScrollChanged() {
					int scrollY = scrollView.getScrollY(); // For ScrollView
					Log.d(Tag, "scrollY = " + scrollY);
				}
			});
			// The top goButton and bottomGoButton share this listener, and both hand the same
			// model to PaFunUtil.goToPafunDetail.
			View.OnClickListener useTempleteListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PaFunUtil.goToPafunDetail(PaFunDetailActivity.this, model);
				}
			};
			goButton.setOnClickListener(useTempleteListener);
			findViewById(R.id.bottomGoButton).setOnClickListener(useTempleteListener);
			
			
			// "0" and "1" match the action values the yes and no buttons post. A listed action
			// starts its button disabled and grey, the same state a successful post leaves it in.
			// getActions() must not be null.
			List<String> actions = model.getActions();
			if(actions.contains("0")){
				yesButton.setEnabled(false);
				yesButton.setTextColor(0xFFdddddd);
			}
			
			if(actions.contains("1")){
				noButton.setEnabled(false);
				noButton.setTextColor(0xFFdddddd);
			}
			
			
			// One animation object serves both buttons, and each setAnimation replaces its
			// listener before starting it. The duration is 2000 ms.
			final Animation fadeOut = new AlphaAnimation(1.0f , 0.0f); ;
			fadeOut.setDuration(2000);
			
			final AuthedAsyncHttpClient client = AuthedAsyncHttpClientManager.shareAuthedAsyncHttpClient();
			// Relative path built once from the model id. The server base from getServerUrl is
			// prepended on each click.
			final String hotActionUrl =  String.format("pafuns/%s/hot", model.getId());
			yesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The request is sent only when ComponentUtil.checkRegiseter returns true;
					// otherwise the click does nothing here.
					if(ComponentUtil.checkRegiseter(PaFunDetailActivity.this)){
						RequestParams params = new RequestParams();
						params.put("action", 0);
						// async-http delivers these callbacks on the thread that created the
						// handler, here the UI thread, so the handlers may touch views directly.
						client.post(getServerUrl() + hotActionUrl, params,
								new JsonHttpResponseHandler() {
	
									@Override
									public void onSuccess(int statusCode,
											Header[] headers, JSONObject response) {
										super.onSuccess(statusCode, headers, response);
										setAnimation();
										Log.d(Tag, "success");
										Log.d(Tag, "statusCode = " + statusCode);
										Log.d(Tag, "response = " + response);
										// The button is disabled only after the server answers
										// with success. A failure leaves it enabled so it can be
										// tapped again.
										yesButton.setEnabled(false);
										yesButton.setTextColor(0xFFdddddd);
									}
	
									@Override
									public void onFailure(int statusCode,
											Header[] headers, String responseString,
											Throwable throwable) {
										super.onFailure(statusCode, headers,
												responseString, throwable);
										Log.d(Tag, "statusCode = " + statusCode);
										Log.d(Tag, "responseString = "
												+ responseString);
									}
								
									// Shows the ui_fa_kai_xin image and fades it out. The end
									// callback sets it to GONE because an AlphaAnimation without
									// fill-after restores full opacity when it ends, which would
									// leave the image showing.
									private void setAnimation(){
										animitionImageView.setVisibility(View.VISIBLE);
										animitionImageView.setImageResource(R.drawable.ui_fa_kai_xin);
										fadeOut.setAnimationListener(new Animation.AnimationListener() {
											
											@Override
											public void onAnimationStart(Animation animation) {
											}
											
											@Override
											public void onAnimationRepeat(Animation animation) {
											}
											
											@Override
											public void onAnimationEnd(Animation animation) {
												animitionImageView.setVisibility(View.GONE);
											}
										});
										animitionImageView.startAnimation(fadeOut);
	
									}
								});
					}

				}
			});

			
			noButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(ComponentUtil.checkRegiseter(PaFunDetailActivity.this)){
						RequestParams params = new RequestParams();
						params.put("action", 1);
						// Same request as the yes button with action 1. On success it shows
						// ui_on_fire instead, and it logs before animating, which has no effect on
						// the result.
						client.post(getServerUrl() + hotActionUrl, params,
								new JsonHttpResponseHandler() {
	
									@Override
									public void onSuccess(int statusCode,
											Header[] headers, JSONObject response) {
										super.onSuccess(statusCode, headers, response);
										Log.d(Tag, "success");
										Log.d(Tag, "statusCode = " + statusCode);
										Log.d(Tag, "response = " + response);
										setAnimation();
										noButton.setEnabled(false);
										noButton.setTextColor(0xFFdddddd);
									}
	
									@Override
									public void onFailure(int statusCode,
											Header[] headers, String responseString,
											Throwable throwable) {
										super.onFailure(statusCode, headers,
												responseString, throwable);
										Log.d(Tag, "statusCode = " + statusCode);
										Log.d(Tag, "responseString = "
												+ responseString);
									}
									
									private void setAnimation(){
										animitionImageView.setVisibility(View.VISIBLE);
										animitionImageView.setImageResource(R.drawable.ui_on_fire);
										fadeOut.setAnimationListener(new Animation.AnimationListener() {
											
											@Override
											public void onAnimationStart(Animation animation) {
											}
											
											@Override
											public void onAnimationRepeat(Animation animation) {
											}
											
											@Override
											public void onAnimationEnd(Animation animation) {
												animitionImageView.setVisibility(View.GONE);
											}
										});
										animitionImageView.startAnimation(fadeOut);
									}
									
								});
	
					}
				}
			});
		}
		
		
	}
	
	
	/**
	 * Adapter over the cover image URLs. It is an inner class so it can use the activity's
	 * getLayoutInflater. getCount fails if the list passed in is null.
	 */
	class ImageViewer extends BaseAdapter {
		List<String> photos;
		LayoutInflater inflater = getLayoutInflater();

		ImageViewer(List<String> photos) {
			this.photos = photos;
		}

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object getItem(int position) {
			return photos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, so they are stable only while the list stays unchanged.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every call inflates a new row and ignores convertView, so each scroll reloads the
			// image from its URL. With a null root, layout parameters on the row's XML root are
			// not applied.
			View view = inflater.inflate(
					R.layout.activity_photos_griditem, null);
			ImageView imageView = (ImageView) view
					.findViewById(R.id.activityImageView);
			ImageUtil.showImageFromURL(imageView, photos.get(position));
			return view;
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The home case has no break and falls into default. finish() is followed by the
			// superclass handler, whose return value is returned for every item.
			case android.R.id.home:
				finish();
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	private String getServerUrl() {
		// Reads the base URL from the Root singleton on every call, so the yes and no requests use
		// whatever value it holds at click time.
		return Root.getInstance(this).getServerUrl();
	}
}
