/*
 * Binds records keyed "thumb", "title", "date", "desc" and "from" to list rows. Each row shows a
 * thumbnail that Glide loads straight from the "thumb" URL, plus four text fields. The holder is
 * stored under the keyed tag R.id.viewHolderOneImage. Both the new-row branch and the recycled-row
 * branch size the image and bind the text in the same way, and no click handling is attached here.
 */
package com.quarevan.snowexpo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quarevan.snowexpo.R;
import com.quarevan.snowexpo.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecommendedAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * The constructor replaces this empty list with the caller's list, so rows come from that
     * list.
     */
    private List<HashMap<String,Object>> list=new ArrayList<>();
    public RecommendedAdapter(Context context, List<HashMap<String,Object>> list) {
        this.context=context;
        this.list=list;
        inflater=LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // An empty list yields zero rows.
        if(list.size()<=0){
            return 0;
        }
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int width= ScreenUtils.getWidth(context);
        if(convertView==null){
            final ViewHolderOneImage holder=new ViewHolderOneImage();
            convertView=inflater.inflate(R.layout.listitem_recommended, null);
            holder.img=(ImageView)convertView.findViewById(R.id.img_recommended);
            holder.txt_title=(TextView)convertView.findViewById(R.id.txt_recommended_title);
            holder.txt_desc=(TextView)convertView.findViewById(R.id.txt_recommended_desc);
            holder.txt_from=(TextView)convertView.findViewById(R.id.txt_recommended_from);
            holder.txt_date=(TextView)convertView.findViewById(R.id.txt_recommended_date);

            ViewGroup.LayoutParams params = holder.img.getLayoutParams();
            // The thumbnail box grows with screen width; for a width of 1080 it is 1080/4+50 = 320
            // wide and (1080+200)/6 = 213 high, using integer division.
            int imgwidth=params.width=width/4+50;
            int imgheight=params.height=(width+200)/6;
            holder.img.setLayoutParams(params);
            // The "thumb" value is used as a complete URL with no base prefix, and every map needs
            // non-null values for all five keys because toString is called on each.
            Glide.with(context).load(list.get(position).get("thumb").toString())
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .placeholder(R.drawable.default_pic_32)
                    .override(imgwidth,imgheight)
                    .into(holder.img);
            holder.txt_title.setText(list.get(position).get("title").toString());
            holder.txt_date.setText(list.get(position).get("date").toString());
            holder.txt_desc.setText(list.get(position).get("desc").toString());
            holder.txt_from.setText(list.get(position).get("from").toString());
            // A keyed tag is used, so the recycled branch must read it back with the same id.
            convertView.setTag(R.id.viewHolderOneImage,holder);
        }else{

            // A recycled row gets its holder back from the keyed tag set when the row was
            // inflated.
            ViewHolderOneImage holder=(ViewHolderOneImage)convertView.getTag(R.id.viewHolderOneImage);

            // The size is set again on every bind, so a recycled row matches the current screen
            // width.
            ViewGroup.LayoutParams params = holder.img.getLayoutParams();
            int imgwidth=params.width=width/4+50;
            int imgheight=params.height=(width+200)/6;
            holder.img.setLayoutParams(params);
            // Loading into the reused ImageView replaces Glide's earlier request for that view, so
            // a previous row's thumbnail is not shown in this one.
            Glide.with(context).load(list.get(position).get("thumb").toString())
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .placeholder(R.drawable.default_pic_32)
                    .override(imgwidth,imgheight)
                    .into(holder.img);

            holder.txt_title.setText(list.get(position).get("title").toString());
            holder.txt_date.setText(list.get(position).get("date").toString());
            holder.txt_desc.setText(list.get(position).get("desc").toString());
            holder.txt_from.setText(list.get(position).get("from").toString());
        }
        return convertView;
    }

    class ViewHolderOneImage{
        private ImageView img;
        private TextView txt_title,txt_desc,txt_date,txt_from;
    }
}
