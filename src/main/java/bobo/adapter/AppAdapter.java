/*
 * Adapts one BoboCategory's content list into rows for a list view, where each row either shows up
 * to two businesses side by side or a single ad image. Each content entry is a map: a "business"
 * key marks a business row whose entries sit under "busi1" and "busi2", and an "ad" key holds an
 * Ad. getView reuses recycled row views, resets them, stores the row position in view tags and
 * then fills either the business pair or the ad. Clicking a business hands it and its client link
 * to the UpdateReceiver and starts DownloadService; clicking an ad opens its redirect URL.
 * setCategory must be called before the list asks for rows, and setmReceiver before a business is
 * clicked.
 */
package bobo.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bobo.activity.R;
import bobo.engine.ImageManager;
import bobo.entity.Ad;
import bobo.entity.BoboCategory;
import bobo.entity.Business;
import bobo.service.DownloadService;
import bobo.service.UpdateReceiver;
import bobo.tools.UiUtils;

import java.util.HashMap;

public class AppAdapter extends BaseAdapter {
    private Context mcontext;
    
    private ImageManager imageManager;
    
    private BoboCategory category;
    
    private int groupPosition = 0;
    
    /**
     * Told which business and URL were chosen on every business click, before the URL is checked,
     * so it is set even when no download starts.
     */
    private UpdateReceiver mReceiver;
    
    public AppAdapter(Context context) {
        mcontext = context;
    }

    public void setCategory(BoboCategory c) {
        category = c;
    }
    
    public void setmReceiver(UpdateReceiver m) {
        mReceiver = m;
    }
    
    public void setGroupPosition(int group) {
        groupPosition = group;
    }
    
    public void setImageManager(ImageManager im) {
        imageManager = im;
    }

    public int getCount() {
        // Returns the size of category.content, or 0 when that list is null; category itself must
        // be non-null.
        return category.content != null && category.content.size() >= 0
                ?category.content.size():0;
    }

    public Object getItem(int position) {
        return category.content.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row still holds the previous row's text, images and visibility, so everything
        // below is reset before filling.
        if(convertView == null) {
            LayoutInflater factory = (LayoutInflater) mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = factory.inflate(R.layout.item_child_app, null);
        }
        
        final LinearLayout lin = (LinearLayout) convertView.findViewById(R.id.lin);
        final LinearLayout lin_item1 = (LinearLayout) convertView.findViewById(R.id.lin_business1);
        final ImageView img_original1 = (ImageView) convertView.findViewById(R.id.img_original1);
        final TextView name1 = (TextView) convertView.findViewById(R.id.txt_name1);
        final TextView phone1 = (TextView) convertView.findViewById(R.id.txt_phone1);
        
        final LinearLayout lin_item2 = (LinearLayout) convertView.findViewById(R.id.lin_business2);
        final ImageView img_original2 = (ImageView) convertView.findViewById(R.id.img_original2);
        final TextView name2 = (TextView) convertView.findViewById(R.id.txt_name2);
        final TextView phone2 = (TextView) convertView.findViewById(R.id.txt_phone2);
        
        final ImageView img_ad = (ImageView) convertView.findViewById(R.id.img_ad);
        
        //init
        img_original1.setImageResource(R.drawable.img_appdownload);
        img_original2.setImageResource(R.drawable.img_appdownload);
        
        // Both business slots start hidden so a row with only busi1 shows an empty right half.
        lin_item1.setVisibility(View.INVISIBLE);
        lin_item2.setVisibility(View.INVISIBLE);
        
        // The position is stored in each clickable view because the listeners below read it back
        // at click time rather than relying on the captured value.
        lin_item1.setTag(R.id.tag1_first, position);
        lin_item2.setTag(R.id.tag2_first, position);
        img_ad.setTag(R.id.tagad_first, position);
        
        lin.setVisibility(View.VISIBLE);
        img_ad.setVisibility(View.GONE);
        
        // An entry that is null or has neither key leaves the row as reset: the business area
        // visible with both slots hidden.
        HashMap<String, Object> item = category.content.get(position);
        if (item != null && item.containsKey("business")) {
            lin.setVisibility(View.VISIBLE);
            img_ad.setVisibility(View.GONE);
            
            Business busi1 = (Business) item.get("busi1");
            Business busi2 = (Business) item.get("busi2");
            
            if (busi1 != null) {
                lin_item1.setVisibility(View.VISIBLE);
                name1.setText(busi1.b_name);
                // Only the first phone number is shown; no phones clears the text so a recycled
                // row shows no stale number.
                if (busi1.phonelist != null && busi1.phonelist.size() > 0) {
                    phone1.setText(busi1.phonelist.get(0).p_number);
                }
                else{
                    phone1.setText("");
                }
            }
            
            if (busi2 != null) {
                lin_item2.setVisibility(View.VISIBLE);
                name2.setText(busi2.b_name);
                if (busi2.phonelist != null && busi2.phonelist.size() > 0) {
                    phone2.setText(busi2.phonelist.get(0).p_number);
                }
                else {
                    phone2.setText("");
                }
            }
        }
        else if (item != null && item.containsKey("ad")) {
            Ad ad = (Ad) item.get("ad");
            
            lin.setVisibility(View.GONE);
            img_ad.setVisibility(View.VISIBLE);
            // The default ad picture shows until the image loader replaces it; with no picture or
            // no ImageManager it stays.
            img_ad.setImageResource(R.drawable.default_ad);
            
            if (ad.ad_pic != null && imageManager != null) {
                // fetchDrawableOnThread sets the image on img_ad, which may by then belong to
                // another row if the view was recycled.
                imageManager.fetchDrawableOnThread(ad.ad_pic.picUrl, img_ad);
            }
        }
        
        lin_item1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Looks the business up again from the tagged position, so the click uses this
                // row's current data.
                int childPos = (Integer) lin_item1.getTag(R.id.tag1_first);
                Business busi1 = (Business) category.content.get(childPos).get("busi1");
                String url = busi1.clientLink;
                mReceiver.setBusiness(busi1);
                mReceiver.setUrl(url);
                // A null or empty client link starts no download; the URL and the client title are
                // passed to DownloadService as intent extras.
                if (url != null && url.length() > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("url",url);
                    intent.putExtra("clientName",busi1.clientTitle);
                    intent.setClass(mcontext, DownloadService.class);

                    // 启动服务
                    mcontext.startService(intent);                    
                }
            }
        });
        
        // Gives press feedback by recoloring the text: white while pressed, green name and black
        // phone when released.
        lin_item1.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    name1.setTextColor(mcontext.getResources().getColor(R.color.white));
                    phone1.setTextColor(mcontext.getResources().getColor(R.color.white));
                    img_original1.setImageResource(R.drawable.img_appdownload);
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // While moving, a finger left of the item's right edge keeps the pressed
                    // colors, and moving past it restores the normal colors.
                    if (event.getX() < lin_item1.getWidth()) {
                        name1.setTextColor(mcontext.getResources().getColor(R.color.white));
                        phone1.setTextColor(mcontext.getResources().getColor(R.color.white));
                        img_original1.setImageResource(R.drawable.img_appdownload);
                    }
                    else {
                        name1.setTextColor(mcontext.getResources().getColor(R.color.green));
                        phone1.setTextColor(mcontext.getResources().getColor(R.color.black));
                        img_original1.setImageResource(R.drawable.img_appdownload);
                    }
                }
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    name1.setTextColor(mcontext.getResources().getColor(R.color.green));
                    phone1.setTextColor(mcontext.getResources().getColor(R.color.black));
                    img_original1.setImageResource(R.drawable.img_appdownload);
                }
                // Returning false leaves the event unconsumed, so the click listener still fires
                // on release.
                return false;
            }            
        });
        
        lin_item2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int childPos = (Integer) lin_item2.getTag(R.id.tag2_first);
                Business busi2 = (Business) category.content.get(childPos).get("busi2");
                String url = busi2.clientLink;
                mReceiver.setBusiness(busi2);
                mReceiver.setUrl(url);
                if (url != null && url.length() > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("url",url);
                    intent.putExtra("clientName",busi2.clientTitle);
                    intent.setClass(mcontext, DownloadService.class);

                    // 启动服务
                    mcontext.startService(intent);                    
                }
            }
        });
        
        lin_item2.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    name2.setTextColor(mcontext.getResources().getColor(R.color.white));
                    phone2.setTextColor(mcontext.getResources().getColor(R.color.white));
                    img_original2.setImageResource(R.drawable.img_appdownload);
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Compares the screen-wide raw X against the item's width: beyond that width
                    // the pressed colors stay, otherwise the normal colors return.
                    if (event.getRawX() > lin_item2.getWidth()) {
                        name2.setTextColor(mcontext.getResources().getColor(R.color.white));
                        phone2.setTextColor(mcontext.getResources().getColor(R.color.white));
                        img_original2.setImageResource(R.drawable.img_appdownload);
                    }
                    else {
                        name2.setTextColor(mcontext.getResources().getColor(R.color.green));
                        phone2.setTextColor(mcontext.getResources().getColor(R.color.black));
                        img_original2.setImageResource(R.drawable.img_appdownload);
                    }
                }
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    name2.setTextColor(mcontext.getResources().getColor(R.color.green));
                    phone2.setTextColor(mcontext.getResources().getColor(R.color.black));
                    img_original2.setImageResource(R.drawable.img_appdownload);
                }
                return false;
            }            
        });
        
        img_ad.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int childPos = (Integer) img_ad.getTag(R.id.tagad_first);
                Ad ad = (Ad) category.content.get(childPos).get("ad");
                // The ad URL is trimmed and passed through UiUtils.buildRedirectUrl before being
                // opened with ACTION_VIEW.
                String url = ad.ad_url.trim();
                url = UiUtils.buildRedirectUrl(url);
                
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mcontext.startActivity(myIntent);
            }
        });
        
        return convertView;
    }
}
