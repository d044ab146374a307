/*
 * Shows a movie's detail screen by fetching info from the server, parsing the reply into a
 * BasicInfo and filling one cached view with the preview, star and role portraits, two promo
 * blocks and a synopsis. onCreate builds the GET request and image options and registers
 * VideoReciever; onCreateView inflates the view once and starts the request; onDestroy unregisters
 * the receiver. MOnCompleteListener sends the result either to freshUi or to unAvailable, which
 * shows a tap-to-retry panel. mIsRequestFailed records the last outcome so a recreated view
 * retries, and taps open WebViewActivity, RoleOrStarInfoActivity or an external VIEW intent.
 */
package com.obsazo.nymfz.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obsazo.nymfz.data.BasicInfo;
import com.obsazo.nymfz.hc.R;
import com.obsazo.nymfz.seemove.MainActivity;
import com.obsazo.nymfz.seemove.RoleOrStarInfoActivity;
import com.obsazo.nymfz.seemove.WebViewActivity;
import com.obsazo.nymfz.tool.JSONParsing;
import com.obsazo.nymfz.tool.SeeMovieTool;
import com.obsazo.nymfz.tool.ServerRequest;
import com.obsazo.nymfz.ui.MImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class FragmentWikipedia extends Fragment {

	private BasicInfo mBasicInfo;
	private ServerRequest mRequest;
	private DisplayImageOptions mDisImagOptions;
	private ImageLoader imageLoader;
	private View mView;
	private VideoReciever mReciever;
	/**
	 * Set in onAttach, which the fragment lifecycle calls before onCreate, so it is ready when the
	 * receiver is registered there and unregistered in onDestroy.
	 */
	private Activity activity;
	/**
	 * Set by the request callbacks; onCreateView reads it to decide whether to request again.
	 */
	private boolean mIsRequestFailed = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Paired with onPageEnd under the same page name so analytics can time each visit.
		MobclickAgent.onPageStart("fragmentWikipedia");
	}
	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd("fragmentWikipedia");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化request,准备链接
		mRequest = new ServerRequest(ServerRequest.Method.GET, "get_info");
		// The request object is built once and reused for the first request and every retry.
		mRequest.addParam("app_id", 65);
		mBasicInfo = new BasicInfo();

		mDisImagOptions = new DisplayImageOptions.Builder()

		.showStubImage(R.color.loading)
				.showImageForEmptyUri(R.color.loading)
				.showImageOnFail(R.color.loadfialed)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();

		imageLoader = ImageLoader.getInstance();
		// Initialises the shared ImageLoader singleton with default settings each time a fragment
		// instance is created.
		imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
		mReciever = new VideoReciever();
		IntentFilter filter = new IntentFilter();
		filter.addAction("seeMovie.action.videoAvailable");
		// Registered on the host activity rather than the fragment, which is why onDestroy
		// unregisters through the same activity reference.
		activity.registerReceiver(mReciever, filter);

	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		// mView outlives view destruction, so inflation and the first request happen only once per
		// fragment instance; later calls reuse the filled view.
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragement_wikipedia, container, false);
			request();
		}
		// A view that still has a parent cannot be returned as a new fragment view, so the old
		// container is emptied first.
		ViewParent parent = mView.getParent();
		if (parent != null) {
			((ViewGroup) parent).removeAllViews();
		}
		// The flag is false on first creation, so only the request above runs then; it is true
		// only after an error or no-network callback, and the retry runs when the view is shown
		// again.
		if (mIsRequestFailed) {
			request();
		}
		return mView;
	}

	/**
	 * Hides the error panel and shows the spinner before the request starts, so the user sees
	 * loading rather than a stale error.
	 */
	private void request() {
		mView.findViewById(R.id.ll_network).setVisibility(View.GONE);
		mView.findViewById(R.id.pb_wikipdia).setVisibility(View.VISIBLE);
		mRequest.execute(new MOnCompleteListener());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(mReciever);
	}

	// 请求失败时显示网络错误,点击后重新请求
	private void unAvailable() {
		// Reveals the error panel and hides the spinner; the spinner is stored as the panel's tag
		// so the click handler can reach it from the clicked view alone.
		LinearLayout llNetWork = (LinearLayout) mView.findViewById(
				R.id.ll_network);
		llNetWork.setVisibility(View.VISIBLE);
		ProgressBar pbWikipedia = (ProgressBar) mView.findViewById(
				R.id.pb_wikipdia);
		pbWikipedia.setVisibility(View.GONE);
		llNetWork.setTag(pbWikipedia);
		llNetWork.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				((ProgressBar) v.getTag()).setVisibility(View.VISIBLE);
				// The retry bypasses request() and does its own view toggling; each attempt gets a
				// fresh listener.
				mRequest.execute(new MOnCompleteListener());
			}
		});
	}

	/**
	 * Reads mBasicInfo, so it must run only after JSONParsing has filled it; onSuccess is its only
	 * caller.
	 */
	private void freshUi() {
		ScrollView svContent = (ScrollView) mView.findViewById(R.id.sv_content);
		svContent.setVisibility(View.VISIBLE);

		BasicInfo.Preview preview = mBasicInfo.getPreview();
		// The name goes into a static field that every click handler below reads at click time,
		// not when the handler is made.
		MainActivity.movieName = preview.movieName;
		ProgressBar pbWikipedia = (ProgressBar) mView
				.findViewById(R.id.pb_wikipdia);
		pbWikipedia.setVisibility(View.GONE);
		ImageView ivMoviePic = (ImageView) mView.findViewById(R.id.iv_moviePic);
		TextView tvPreview = (TextView) mView.findViewById(R.id.tv_preview);
		ivMoviePic.setVisibility(View.VISIBLE);
		TextView tvName = (TextView) mView.findViewById(R.id.tv_name);
		tvName.setText(preview.movieName);

		imageLoader.displayImage(preview.picLink, ivMoviePic, mDisImagOptions);

		tvPreview.setVisibility(View.VISIBLE);
		tvPreview.setText(preview.describe);
		LinearLayout llPlay = (LinearLayout) mView.findViewById(R.id.ll_play);
		// The preview link travels as the view's tag and is read back when the play row is tapped.
		llPlay.setTag(preview.preLink);

		// Otherwise the play row keeps its layout visibility until VideoReciever shows it on a
		// broadcast.
		if (MainActivity.isCreatAppWall) {
			llPlay.setVisibility(View.VISIBLE);
		}

		llPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent videoIntent = new Intent(activity, WebViewActivity.class);
				videoIntent.putExtra("url", (String) view.getTag());
				videoIntent.putExtra("name", MainActivity.movieName);
				activity.startActivity(videoIntent);

			}
		});

		List<BasicInfo.Starring> stars = mBasicInfo.getStars();

		LinearLayout llProtagonistPic = (LinearLayout) mView
				.findViewById(R.id.ll_protagonistPic);
		// Clearing first keeps a repeated successful response from duplicating the portrait tiles.
		llProtagonistPic.removeAllViews();
		// Built in the same order as the tiles, so the position tag i indexes this list; each tile
		// passes the whole list plus its position.
		final ArrayList<String> starUrlList = new ArrayList<>();
		for (int i = 0; i < stars.size(); i++) {
			starUrlList.add(stars.get(i).infoLink);

			LinearLayout layout = new LinearLayout(activity);
			LinearLayout.LayoutParams laParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);// 定义布局的Params

			layout.setOrientation(LinearLayout.VERTICAL);
			// The first tile drops its left padding and the last its bottom padding; a one-item
			// list takes the first-tile branch only.
			if (i == 0) {
				layout.setPadding(SeeMovieTool.dip2px(activity, 0), SeeMovieTool.dip2px(activity, 10),
						SeeMovieTool.dip2px(activity, 10), SeeMovieTool.dip2px(activity, 10));
			} else if (i == stars.size() - 1) {
				layout.setPadding(SeeMovieTool.dip2px(activity, 10), SeeMovieTool.dip2px(activity, 10),
						SeeMovieTool.dip2px(activity, 10), SeeMovieTool.dip2px(activity, 0));

			} else {
				layout.setPadding(SeeMovieTool.dip2px(activity, 10), SeeMovieTool.dip2px(activity, 10),
						SeeMovieTool.dip2px(activity, 10), SeeMovieTool.dip2px(activity, 10));
			}
			layout.setLayoutParams(laParams);

			layout.setGravity(Gravity.CENTER_HORIZONTAL);
			MImageView iv = new MImageView(activity);
			// Takes element 1 of getScreenHW, subtracts 40dp and 20dp and divides by four, so four
			// square tiles fit that span; with 1080 and dip2px giving 120 and 60, each tile is
			// (1080 − 120 − 60) / 4 = 225 px.
			int ivSize = (SeeMovieTool.getScreenHW(activity).get(1) - SeeMovieTool.dip2px(activity, 40) - SeeMovieTool.dip2px(
					activity, 20)) / 4;
			LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(ivSize, ivSize);
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			iv.setClickable(true);
		    // Boxed to an Integer; the click handler unboxes it as the position extra.
		    iv.setTag(i);
			iv.setLayoutParams(ivParams);
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent starIntent = new Intent(getActivity(),
							RoleOrStarInfoActivity.class);
					starIntent.putStringArrayListExtra("url", starUrlList);
					starIntent.putExtra("name", MainActivity.movieName);
					starIntent.putExtra("position", (int) view.getTag());
					getActivity().startActivity(starIntent);
				}

			});
			// Loads asynchronously with the shared options, showing the loading colour until the
			// picture arrives and the failure colour on error.
			imageLoader.displayImage(stars.get(i).picLink, iv, mDisImagOptions);
			layout.addView(iv);
			TextView tv = new TextView(activity);
			LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			tvParams.setMargins(0, SeeMovieTool.dip2px(activity, 0), 0, 0);
			tv.setLayoutParams(tvParams);
			tv.setText(stars.get(i).name);
			layout.addView(tv);
			llProtagonistPic.addView(layout);
		}
		List<BasicInfo.Role> roles = mBasicInfo.getRoles();
		LinearLayout llRolePic = (LinearLayout) mView
				.findViewById(R.id.ll_rolePic);
		llRolePic.removeAllViews();
		final ArrayList<String> roleUrlList = new ArrayList<>();
		// Same tile building as the stars, except portraits stretch with FIT_XY.
		for (int i = 0; i < roles.size(); i++) {
			roleUrlList.add(roles.get(i).infoLink);
			LinearLayout layout = new LinearLayout(activity);
			LinearLayout.LayoutParams laParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);// 定义布局的Params

			layout.setOrientation(LinearLayout.VERTICAL);
			if (i == 0) {
				layout.setPadding(SeeMovieTool.dip2px(activity, 0), SeeMovieTool.dip2px(activity, 10),
						SeeMovieTool.dip2px(activity, 10), SeeMovieTool.dip2px(activity, 10));
			} else if (i == roles.size() - 1) {
				layout.setPadding(SeeMovieTool.dip2px(activity, 10), SeeMovieTool.dip2px(activity, 10),
						SeeMovieTool.dip2px(activity, 10), SeeMovieTool.dip2px(activity, 0));
			} else {
				layout.setPadding(SeeMovieTool.dip2px(activity, 10), SeeMovieTool.dip2px(activity, 10),
						SeeMovieTool.dip2px(activity, 10), SeeMovieTool.dip2px(activity, 10));
			}
			layout.setLayoutParams(laParams);

			layout.setGravity(Gravity.CENTER_HORIZONTAL);
			MImageView iv = new MImageView(activity);
			int ivSize = (SeeMovieTool.getScreenHW(activity).get(1) - SeeMovieTool.dip2px(activity, 40) - SeeMovieTool.dip2px(
					activity, 20)) / 4;
			LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(
					ivSize, ivSize);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setTag(i);
			iv.setLayoutParams(ivParams);
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent roleIntent = new Intent(getActivity(),
							RoleOrStarInfoActivity.class);
					roleIntent.putStringArrayListExtra("url", roleUrlList);
					roleIntent.putExtra("name", MainActivity.movieName);
					roleIntent.putExtra("position", (int) view.getTag());
					getActivity().startActivity(roleIntent);
				}

			});
			imageLoader.displayImage(roles.get(i).picLink, iv, mDisImagOptions);
			layout.addView(iv);
			TextView tv = new TextView(activity);
			LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			tvParams.setMargins(0, SeeMovieTool.dip2px(activity, 0), 0, 0);
			tv.setLayoutParams(tvParams);
			tv.setText(roles.get(i).name);
			layout.addView(tv);
			llRolePic.addView(layout);
		}
		ImageView ivBuzze = (ImageView) mView.findViewById(R.id.iv_buzze);
		TextView tvDsc = (TextView) mView.findViewById(R.id.tv_buzze_dsc);
		LinearLayout llBuzze = (LinearLayout) mView.findViewById(R.id.ll_buzze);
		// A null description is checked before equals so the empty-string test never runs on null;
		// either way the block is hidden.
		if (mBasicInfo.getBuzzeInfo().dsc == null
				|| mBasicInfo.getBuzzeInfo().dsc.equals("")) {
			llBuzze.setVisibility(View.GONE);
		}
		imageLoader.displayImage(mBasicInfo.getBuzzeInfo().picUrl, ivBuzze);
		tvDsc.setText(mBasicInfo.getBuzzeInfo().dsc);
		llBuzze.setTag(mBasicInfo.getBuzzeInfo().buzzeUrl);
		llBuzze.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), WebViewActivity.class);
				intent.putExtra("url", (String) view.getTag());
				intent.putExtra("name", MainActivity.movieName);
				startActivity(intent);
			}
		});

		FrameLayout flDbsgz = (FrameLayout) mView.findViewById(R.id.fl_dbsgz);

		Log.d("xxx", "a === null");
		// The banner frame is hidden when there is no banner URL, but the WebView below still
		// receives the same URL.
		if (mBasicInfo.getDbsgzInfo().bannerUrl == null
				|| mBasicInfo.getDbsgzInfo().bannerUrl.equals("")) {

			flDbsgz.setVisibility(View.GONE);
		}
		WebView webView = (WebView) mView.findViewById(R.id.ll_dbsgz_wv);

		webView.loadUrl(mBasicInfo.getDbsgzInfo().bannerUrl);
		// Returning false keeps followed links inside this WebView instead of handing them to
		// another app.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});
		FrameLayout llDbsgz = (FrameLayout) mView.findViewById(R.id.ll_dbsgz);
		// The click handler reads loadingUrl from mBasicInfo directly at click time rather than
		// from this tag.
		llDbsgz.setTag(mBasicInfo.getDbsgzInfo().loadingUrl);
		llDbsgz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens loadingUrl in whatever app handles a VIEW intent, then loads the icon used
				// for the launcher shortcut.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(mBasicInfo.getDbsgzInfo().loadingUrl));

				startActivity(intent);
				imageLoader.loadImage(mBasicInfo.getDbsgzInfo().iconUrl, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View imageView) {
						Log.d("xxx", "start");
						
					}

					@Override
					public void onLoadingFailed(String imageUri, View imageView,
							FailReason failReason) {
						
						
					}

					@Override
					public void onLoadingComplete(String imageUri, View imageView,
							Bitmap loadedImage) {
						// Runs only when the icon loads; failed or cancelled loads send no
						// shortcut. The broadcast asks the launcher for a non-duplicate shortcut
						// with the 256×256 scaled icon that opens the same loadingUrl.
						Intent shortcut = new Intent(
					            "com.android.launcher.action.INSTALL_SHORTCUT");
					    //快捷方式名称
					    shortcut.putExtra("duplicate", false);
					    shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, mBasicInfo.getDbsgzInfo().name); 
					    Intent.ShortcutIconResource.fromContext(
					                        activity, R.drawable.ic_launcher);
					    shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON,
					            Bitmap.createScaledBitmap(loadedImage, 256, 256, true));
					    shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
					            new Intent(Intent.ACTION_VIEW, Uri.parse(mBasicInfo.getDbsgzInfo().loadingUrl)));
					    activity.sendBroadcast(shortcut);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View imageView) {
						
						
					}
				});
			}
		});

		// The synopsis text is filled last and needs no click handling.
		BasicInfo.Storysynopsis synopsis = mBasicInfo.getSynopsis();
		TextView tvIntroduction = (TextView) mView
				.findViewById(R.id.tv_introduction);
		tvIntroduction.setText(synopsis.describe);
	}

	/**
	 * Turns the request's outcome into UI: success parses into the shared mBasicInfo and
	 * refreshes, while both failure kinds show the retry panel and set mIsRequestFailed.
	 */
	private class MOnCompleteListener
			implements
				ServerRequest.OnRequestCompleteListener {

		@Override
		public void onSuccess(Object data) {
			JSONParsing.getBasicInfo(data, mBasicInfo);
			// Hides the error panel in case this success follows a retry from it.
			mView.findViewById(R.id.ll_network).setVisibility(View.GONE);
			freshUi();
			mIsRequestFailed = false;
		}

		@Override
		public void onError(int code, String errorType, String errorMessage) {
			unAvailable();
			mIsRequestFailed = true;
		}

		@Override
		public void onNetworkUnavailable() {
			unAvailable();
			mIsRequestFailed = true;
		}

	}

	/**
	 * Listens for the video-available action and reveals the play row, whether or not
	 * isCreatAppWall was set when freshUi ran.
	 */
	public class VideoReciever extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("seeMovie.action.videoAvailable")) {
				mView.findViewById(R.id.ll_play).setVisibility(View.VISIBLE);

			}

		}
	}

}
