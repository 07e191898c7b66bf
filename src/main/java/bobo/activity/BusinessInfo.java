/*
 * Shows the detail page for the business held in the static field business: title, description,
 * logo, text and image ads, a client download link, and phone and SMS buttons. onCreate takes the
 * shared HomeEngine from the application, opens the history and common-phone stores, wires the
 * views, registers an UpdateReceiver for DownloadService broadcasts and then fills the views.
 * Clicks open links through a redirect URL, start DownloadService for the client, share a text
 * summary, or open popups rebuilt on each tap that list phone and SMS numbers. Dialing logs the
 * call, increments a per-number count, records history and opens the dialer. onDestroy unregisters
 * the receiver, removes this page's engine observer and releases images.
 */
package bobo.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import bobo.db.DBCommonPhone;
import bobo.db.DBHistoryPhone;
import bobo.engine.ImageManager;
import bobo.entity.Business;
import bobo.entity.Logs;
import bobo.entity.Phone;
import bobo.entity.Sms;
import bobo.functionEngine.HomeEngine;
import bobo.service.DownloadService;
import bobo.service.UpdateReceiver;
import bobo.tools.UiUtils;

import java.util.Calendar;
import java.util.List;

public class BusinessInfo extends Activity implements View.OnClickListener {

	private Button btn_back, btn_home, btn_share, btn_phone, btn_sms;
	private TextView txt_name, txt_intro, txt_ad, txt_client, txt_titleName;
	private ImageView img_icon, img_ad, img_clientpic;
	private UpdateReceiver mReceiver;
	public HomeEngine homeEngine;
	private LinearLayout lin_txtad;
	private LinearLayout lin_client;
	private LinearLayout lin_imgad;
	private ImageManager imageManager;
	/**
	 * Static, so whatever other code stores here before starting this page is what initData, the
	 * click handlers, the popups and the receiver all read.
	 */
	public static Business business;
	private PopupWindow popupWindow_phone, popupWindow_sms;
	private LinearLayout lin_phone, lin_sms;
	private Button btn_cancel_phone, btn_cancel_sms;
	/**
	 * One inflated row per phone or SMS entry; the arrays are replaced each time a popup is built.
	 */
	private View[] attachLayout, attachSMSLayout;
	private DBCommonPhone dbCom;
	private DBHistoryPhone dbHis;
	private String saveFile;
	/**
	 * Null until the client link is tapped; onClick then stores business.clientLink here and
	 * passes it to the receiver.
	 */
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.business_info);
		imageManager = new ImageManager(this);
		homeEngine = ((BoboApplication) this.getApplication()).getHomeEngine();
		dbHis = new DBHistoryPhone(this);
		dbCom = new DBCommonPhone(this);
		// Views must exist before initData fills them; the receiver is created in between so
		// onClick can update it.
		initControl();
		bindObserver();
		initData();
	}

	public void unBindService() {
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
	}

	private void bindObserver() {
		mReceiver = new UpdateReceiver(this);
		// The receiver gets the business here; url is only assigned later, in onClick, which
		// hands it on.
		mReceiver.setBusiness(business);
		mReceiver.setUrl(url);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DownloadService.ACTION);
		registerReceiver(mReceiver, intentFilter);
	}

	public void onClick(View v) {
		if (v == btn_back) {
			finish();
		} else if (v == btn_home) {
			Intent intent = new Intent();
			intent.setClass(this, Home.class);
			startActivity(intent);
		} else if (v == btn_share) {
			// Builds share text with a comma between entries. For example, name "Inn" with
			// phones {"Desk","123"} and {no name,"456"} gives "Inn,Desk:123,服务电话:456【波波 旅行电话导航】".
			String content = business.b_name + ",";
			List<Phone> phoneList = business.phonelist;
			if (phoneList != null && phoneList.size() > 0) {
				int length = phoneList.size();
				for (int i = 0; i < length; i++) {
					if (i > 0)
						content += ",";
					if (phoneList.get(i).p_name != null
							&& phoneList.get(i).p_name.length() > 0) {
						content += phoneList.get(i).p_name + ":";
					} else {
						content += "服务电话:";
					}
					content += phoneList.get(i).p_number;
				}
			}
			content += "【波波 旅行电话导航】";
			UiUtils.sendMessage(this, "", content);

		} else if (v == txt_client || v == img_clientpic) {
			url = business.clientLink;
			// The receiver gets the current link before the download service is started, so it
			// holds the link before the service runs.
			mReceiver.setUrl(url);

			// With no client link nothing starts; otherwise DownloadService gets the link and the
			// client title as extras.
			if (url != null && url.length() > 0) {
				Intent intent = new Intent();
				intent.putExtra("url", url);
				intent.putExtra("clientName", business.clientTitle);
				intent.setClass(this, DownloadService.class);
				startService(intent);
			}
		} else if (v == img_icon || v == txt_name) {
			String siteUrl = business.b_url;
			if (siteUrl != null && siteUrl.length() > 0) {
				// The site, image-ad and text-ad links are each rewritten by buildRedirectUrl and
				// opened with ACTION_VIEW; empty or null links are ignored.
				siteUrl = UiUtils.buildRedirectUrl(siteUrl);
				Intent myIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(siteUrl));
				startActivity(myIntent);
			}
		} else if (v == img_ad) {
			String adUrl = business.picLink;
			if (adUrl != null && adUrl.length() > 0) {
				adUrl = UiUtils.buildRedirectUrl(adUrl);
				Intent myIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(adUrl));
				startActivity(myIntent);
			}
		} else if (v == txt_ad) {
			String adUrl = business.adLink;
			if (adUrl != null && adUrl.length() > 0) {
				adUrl = UiUtils.buildRedirectUrl(adUrl);
				Intent myIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(adUrl));
				startActivity(myIntent);
			}
		} else if (v == btn_phone) {
			// The popup is inflated anew on every tap, so its row container starts empty and rows
			// are not duplicated across openings.
			initPopuptWindowPhone();
			// showAtLocation uses the anchor view only to reach its window, so the popup sits at
			// the bottom edge of the screen with no offset.
			popupWindow_phone.showAtLocation((View) findViewById(R.id.btn_phone),
					Gravity.BOTTOM, 0, 0);
		} else if (v == btn_sms) {
			initPopuptWindowSms();
			popupWindow_sms.showAtLocation((View) findViewById(R.id.btn_sms),
					Gravity.BOTTOM, 0, 0);
		} else if (v == btn_cancel_phone) {
			// The cancel buttons exist only after their popup has been built, so these branches
			// run only while a popup is open.
			popupWindow_phone.dismiss();
		} else if (v == btn_cancel_sms) {
			popupWindow_sms.dismiss();
		}
	}

	private void initControl() {
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_home = (Button) findViewById(R.id.btn_home);
		txt_titleName = (TextView) findViewById(R.id.txt_titleName);
		img_icon = (ImageView) findViewById(R.id.img_icon);
		txt_name = (TextView) findViewById(R.id.txt_name);
		txt_intro = (TextView) findViewById(R.id.txt_intro);
		txt_ad = (TextView) findViewById(R.id.txt_ad);
		txt_client = (TextView) findViewById(R.id.txt_client);
		img_clientpic = (ImageView) findViewById(R.id.img_clientpic);
		img_ad = (ImageView) findViewById(R.id.img_ad);
		lin_txtad = (LinearLayout) findViewById(R.id.lin_txtad);
		lin_client = (LinearLayout) findViewById(R.id.lin_client);
		lin_imgad = (LinearLayout) findViewById(R.id.lin_imgad);
		btn_share = (Button) findViewById(R.id.btn_share);
		btn_phone = (Button) findViewById(R.id.btn_phone);
		btn_sms = (Button) findViewById(R.id.btn_sms);
		txt_ad.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		btn_home.setOnClickListener(this);
		txt_client.setOnClickListener(this);
		img_icon.setOnClickListener(this);
		img_ad.setOnClickListener(this);
		img_clientpic.setOnClickListener(this);
		txt_name.setOnClickListener(this);
		btn_share.setOnClickListener(this);
		btn_phone.setOnClickListener(this);
		btn_sms.setOnClickListener(this);
	}

	private void initData() {
		// When no business was stored, every view keeps its layout defaults.
		if (business != null) {
			if (business.b_name != null && business.b_name.length() > 0) {
				txt_titleName.setText(business.b_name);
			} else {
				// Falls back to a fixed title when the name is null or empty.
				txt_titleName.setText("商家详情");
			}
			txt_name.setText(business.b_name);
			txt_intro.setText(business.b_des);
			// The default icon shows until the background fetch replaces it; when a logo exists
			// the name text is hidden.
			img_icon.setImageResource(R.drawable.icon_default);
			if (business.b_pic != null && imageManager != null) {
				imageManager.fetchDrawableOnThread(business.b_pic.picUrl,
						img_icon);
				UiUtils.adjustImageView(this, img_icon, 5, 0);
				txt_name.setVisibility(View.GONE);
			} else {
				img_icon.setImageResource(R.drawable.icon_default);
			}
			String adTitle = business.adTitle;
			if (adTitle != null && adTitle.length() > 0) {
				lin_txtad.setVisibility(View.VISIBLE);
				// The ad and client titles are wrapped in <u> and rendered as HTML so they look
				// like links.
				txt_ad.setText(Html.fromHtml("<u>" + business.adTitle + "</u>"));
			} else {
				lin_txtad.setVisibility(View.GONE);
			}
			if (business.clientTitle != null
					&& business.clientTitle.length() > 0) {
				lin_client.setVisibility(View.VISIBLE);
				txt_client.setText(Html.fromHtml("<u>" + business.clientTitle
						+ "</u>"));
			} else {
				lin_client.setVisibility(View.GONE);
			}
			img_ad.setImageResource(R.drawable.default_ad);
			if (business.picUrl != null && imageManager != null) {
				imageManager.fetchDrawableOnThread(business.picUrl.picUrl,
						img_ad);
				UiUtils.adjustImageView(this, img_ad, 6, 0);
			} else {
				// Without an ad picture the whole image-ad container is hidden, not just the
				// image.
				lin_imgad.setVisibility(View.GONE);
			}

			if (business.clientLogo != null && imageManager != null) {
				imageManager.fetchDrawableOnThread(business.clientLogo,
						img_clientpic);
				UiUtils.adjustImageView(this, img_clientpic, 5, 0);
			} else {
				img_clientpic.setImageResource(R.drawable.default_client);
			}
			// The phone and SMS buttons are hidden when their lists are null or empty, so their
			// popups open only with at least one entry.
			if (business.phonelist == null || business.phonelist.size() < 1) {
				btn_phone.setVisibility(View.GONE);
			}
			if (business.smslist == null || business.smslist.size() < 1) {
				btn_sms.setVisibility(View.GONE);
			}
		}
	}

	protected void initPopuptWindowPhone() {
		View popupView = getLayoutInflater().inflate(R.layout.popupwin_phone,
				null);
		popupWindow_phone = new PopupWindow(popupView,
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
		popupWindow_phone.setFocusable(true);
		// Giving the popup a background drawable is what lets touches outside it and the back key
		// dismiss it.
		popupWindow_phone.setBackgroundDrawable(new BitmapDrawable());

		lin_phone = (LinearLayout) popupView.findViewById(R.id.lin_phone);
		btn_cancel_phone = (Button) popupView
				.findViewById(R.id.btn_cancel_phone);
		btn_cancel_phone.setOnClickListener(this);

		initAttachLayout();
	}

	protected void initPopuptWindowSms() {
		View popupView = getLayoutInflater().inflate(R.layout.popupwin_sms,
				null);
		popupWindow_sms = new PopupWindow(popupView, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		popupWindow_sms.setFocusable(true);
		popupWindow_sms.setBackgroundDrawable(new BitmapDrawable());

		lin_sms = (LinearLayout) popupView.findViewById(R.id.lin_sms);
		btn_cancel_sms = (Button) popupView.findViewById(R.id.btn_cancel_sms);
		btn_cancel_sms.setOnClickListener(this);

		initAttachLayoutSMS();
	}

	private void initAttachLayout() {
		if (business.phonelist != null && business.phonelist.size() > 0) {
			attachLayout = new LinearLayout[business.phonelist.size()];
			for (int i = 0; i < business.phonelist.size(); i++) {
				// A final copy of the index, so each row's listeners act on their own entry.
				final int childId = i;
				Phone phone = business.phonelist.get(i);
				attachLayout[i] = new LinearLayout(this);
				attachLayout[i] = (LinearLayout) getLayoutInflater().inflate(
						R.layout.item_phone, null);
				TextView txt_phoneName = (TextView) attachLayout[i]
						.findViewById(R.id.txt_phonename);
				TextView txt_phone = (TextView) attachLayout[i]
						.findViewById(R.id.txt_phone);
				Button btn_phone = (Button) attachLayout[i]
						.findViewById(R.id.btn_phone);
				Button btn_coll = (Button) attachLayout[i]
						.findViewById(R.id.btn_coll);
				// A null entry still gets a row added below, but with no text or listeners.
				if (phone != null) {
					String phoneName;
					if (phone.p_name != null && phone.p_name.length() > 0) {
						phoneName = phone.p_name;
					} else {
						phoneName = "服务电话:";
					}
					txt_phoneName.setText(phoneName);
					txt_phone.setText(phone.p_number);
					btn_phone.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The popup is closed before the log, counter, history and dialer
							// steps run.
							popupWindow_phone.dismiss();
							String phone = business.phonelist.get(childId).p_number;
							Logs log = new Logs();
							log.type = 4;
							log.number = phone;
							homeEngine.submitdLog(log);
							Calendar date = Calendar.getInstance();
							// Milliseconds are divided down to whole seconds, for example 1234567
							// ms becomes 1234, and the value is stored as the business's time.
							long unixCurTime = date.getTimeInMillis() / 1000;
							business.time = unixCurTime;
							// The count lives on the in-memory Phone object; the check is for
							// exactly 5, so the number is added when it goes from 4 to 5 and not
							// again at 6 or later.
							int count = business.phonelist.get(childId).count;
							count = count + 1;
							business.phonelist.get(childId).count = count;
							// 拨打满5次后自动加入常用电话
							if (count == 5) {
								Phone p = new Phone();
								p.p_name = business.b_name;
								p.p_number = business.phonelist.get(childId).p_number;
								p.time = unixCurTime;
								// Stored under the business name, passing true where the favorite
								// button passes false.
								dbCom.addToPhone(p, true);
							}
							// The whole business is recorded in history on every dial, not only on
							// the fifth.
							dbHis.addToHistory(business);
							Uri telUri = Uri.parse("tel:" + phone);
							// ACTION_DIAL opens the dialer with the number filled in; the user
							// still places the call.
							Intent intent = new Intent(Intent.ACTION_DIAL,
									telUri);
							startActivity(intent);
						}
					});

					// Saves the number under "business-phone name", using a fixed label plus the
					// row index when unnamed: business "Inn" with an unnamed phone at index 2
					// gives "Inn-服务电话2".
					btn_coll.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							Calendar date = Calendar.getInstance();
							long unixCurTime = date.getTimeInMillis() / 1000;
							Phone p = new Phone();
							String p_name;
							if (business.phonelist.get(childId).p_name != null
									&& business.phonelist.get(childId).p_name
											.length() > 0) {
								p_name = business.phonelist.get(childId).p_name;
							} else {
								p_name = "服务电话" + childId;
							}
							String name = business.b_name + "-" + p_name;
							p.p_name = name;
							p.p_number = business.phonelist.get(childId).p_number;
							p.time = unixCurTime;
							dbCom.addToPhone(p, false);

						}
					});
				}
				// Every row is appended to the popup's container, in list order.
				lin_phone.addView(attachLayout[i]);
			}
		} else {
			// With no phones the row container is hidden, leaving only the cancel button.
			lin_phone.setVisibility(View.GONE);
		}
	}

	private void initAttachLayoutSMS() {
		if (business.smslist != null && business.smslist.size() > 0) {
			attachSMSLayout = new LinearLayout[business.smslist.size()];
			for (int i = 0; i < business.smslist.size(); i++) {
				final int childId = i;
				Sms sms = business.smslist.get(i);
				attachSMSLayout[i] = new LinearLayout(this);
				attachSMSLayout[i] = (LinearLayout) getLayoutInflater()
						.inflate(R.layout.item_sms, null);
				TextView txt_smsName = (TextView) attachSMSLayout[i]
						.findViewById(R.id.txt_phonename);
				TextView txt_smsPhone = (TextView) attachSMSLayout[i]
						.findViewById(R.id.txt_phone);
				Button btn_smsPhone = (Button) attachSMSLayout[i]
						.findViewById(R.id.btn_phone);
				if (sms != null) {
					String phoneName;
					if (sms.sms_name != null && sms.sms_name.length() > 0) {
						phoneName = sms.sms_name;
					} else {
						phoneName = "短信电话:";
					}
					txt_smsName.setText(phoneName);
					txt_smsPhone.setText(sms.sms_num);
					// Each SMS row logs the number and preset text through the engine, then opens
					// a message with both filled in.
					btn_smsPhone.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							String phone = business.smslist.get(childId).sms_num;
							String content = business.smslist.get(childId).sms_content;
							Logs log = new Logs();
							log.type = 3;
							log.number = phone;
							log.content = content;
							homeEngine.submitdLog(log);
							UiUtils.sendMessage(BusinessInfo.this, phone,
									content);
						}
					});
				}
				lin_sms.addView(attachSMSLayout[i]);
			}
		} else {
			lin_sms.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Images fetched in initData are released each time the page is paused.
		imageManager.clearBitmap();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in bindObserver.
		unBindService();
		// Unregisters this page's BUSINESS_INFO observer from the shared engine.
		homeEngine.removeObserver(HomeEngine.BUSINESS_INFO);
		imageManager.clearBitmap();
	}
}
