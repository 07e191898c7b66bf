/*
 * Shows one advertisement image per screen slot, using ad lists parsed from an XML file in the
 * app's private files directory. The constructor loads that file once through initAd. getAd then
 * picks the ad for a slot id, makes a click open the ad link through a view intent, and hands the
 * picture URL to the ImageManager for loading on another thread. setImageManager must be called
 * before getAd, or no image is ever requested.
 */
package bobo.engine;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import bobo.activity.R;
import bobo.entity.TAd;
import bobo.entity.TAdList;
import bobo.res.FileResources;
import bobo.tools.UiUtils;
import bobo.xmlParsing.TAdXmlParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdManager {
	private Activity mActivity;
	private HashMap<Integer, ImageView> mViewMap;
	private ImageManager imageManager;
	private List<TAdList> mADList;

	public AdManager(Activity mActivity) {
		super();
		this.mActivity = mActivity;
		this.mViewMap= new HashMap<Integer, ImageView>();
		this.mADList= new ArrayList<TAdList>();
		this.initAd();
		
	}

	public void setImageManager(ImageManager imageManager) {
		this.imageManager=imageManager;
	}

	/**
	 * Looks up R.id.imgview_ad inside view, so view must contain that ImageView. The first list
	 * whose ad position equals id and that holds at least one ad wins, and only its first ad is
	 * shown.
	 */
	public void getAd(int id, View view) {
		ImageView img_ad = (ImageView) view
				.findViewById(R.id.imgview_ad);

		List<TAd> ads = null;
		if(mADList==null||mADList.size()<1){
			img_ad.setVisibility(View.GONE);
			return;
		}
		for (int i = 0; i < mADList.size(); i++) {
			TAdList temAds = mADList.get(i);
			if (temAds.getAdPos() == id && temAds.getAds() != null
					&& temAds.getAds().size() > 0) {
				ads = temAds.getAds();
				break;
			}
		}
		if (ads == null||ads.size()<1) {
			img_ad.setVisibility(View.GONE);
			return;
		}

		final TAd ad = ads.get(0);
		img_ad.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				String url = ad.getLink();
				// Links of length 0 or 1 are ignored. Other links are passed through
				// UiUtils.buildRedirectUrl before the intent starts.
				if (url != null && url.length() > 1) {
					url = UiUtils.buildRedirectUrl(url);
					Intent myIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mActivity.startActivity(myIntent);
				}
			}
		});

		// VISIBLE is set only here. With no picture URL or no ImageManager, the view keeps its
		// earlier visibility, which matters when views are reused.
		if (ad.getADPic() != null
				&& ad.getADPic().picUrl != null
				&& imageManager != null) {

			img_ad.setVisibility(View.VISIBLE);
			imageManager.fetchDrawableOnThread(ad.getADPic().picUrl,
					img_ad);
		}
	}
	
	public void initAd() {
		String filepath = mActivity.getFilesDir()+FileResources.FILE_AD;
		String content = FileEngine.read(filepath);
		// An empty or missing file, or a parse that yields no lists, leaves the current ads in
		// place rather than clearing them.
		if (content == null || content.length() <= 0) {
			return;
		}
		InputStream in;
		in = new ByteArrayInputStream(content.getBytes());

		TAdXmlParser adXml = new TAdXmlParser();
		List<TAdList> temList = adXml.getTAd(in);
		if (temList != null && temList.size() > 0) {
			mADList.clear();
			mADList.addAll(temList);
		}
	}

}
