/*
 * Binds a list of dealer records, each a map with "logo", "title", "desc" and "link" values, to
 * list rows. Each row shows a logo that Glide loads from HTTPURL plus the logo path, a title and a
 * prefixed description. Tapping a row opens WebViewActivity on TESTURL plus the link. A ViewHolder
 * is created for each new row and kept as the row's tag, and the recycled-row branch binds the
 * same fields in the same way. MyNet is an AsyncTask that downloads the bytes at a URL and puts
 * the decoded image on an ImageView only if that view's tag still equals the URL.
 */
package com.quarevan.snowexpo.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quarevan.snowexpo.R;
import com.quarevan.snowexpo.activity.WebViewActivity;
import com.quarevan.snowexpo.application.PathConfig;
import com.quarevan.snowexpo.utils.ScreenUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class DealerAdapter extends BaseAdapter{
    private LayoutInflater inflater;
    /**
     * The initial empty list is replaced by the constructor argument, so the adapter reads the
     * caller's list directly rather than a copy.
     */
    private List<LinkedHashMap<String,Object>> list=new ArrayList<>();
    private Context context;
    private ListView listView;

    public DealerAdapter(List<LinkedHashMap<String,Object>> list, Context context, ListView listView) {
        this.list=list;
        this.context=context;
        this.listView=listView;
        this.inflater=LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // An empty list gives zero rows, so getView is never asked for a position.
        if (list.size()<=0){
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
        // The row id is just the position, so ids follow list order.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Screen width is read on every bind and drives the logo size below.
        int width=ScreenUtils.getWidth(context);
        if (convertView==null){
            convertView=inflater.inflate(R.layout.listitem_dealer,null);
            ViewHolder holder=new ViewHolder();
            holder.img_dealer = (ImageView)convertView.findViewById(R.id.img_dealer);
            holder.txt_dealername=(TextView)convertView.findViewById(R.id.txt_dealer);
            holder.txt_desc=(TextView)convertView.findViewById(R.id.txt_desc);

            // The holder is stored before binding so that the else branch can get the same views
            // back when Android passes this row in as convertView.
            convertView.setTag(holder);
            if (list!=null && !list.isEmpty()){
                // Every map must hold non-null "logo", "title", "desc" and "link" values, because
                // toString is called on each one.
                final HashMap<String,Object> hashMap=list.get(position);
                ViewGroup.LayoutParams params = holder.img_dealer.getLayoutParams();
                // The logo is a third of the screen wide and width*46/225 high, using integer
                // division; for a width of 1080 that is 360 by 220.
                int imgwidth=params.width=width/3;
                int imgheight=params.height=width*46/225;
                holder.img_dealer.setLayoutParams(params);
                // override makes Glide decode at the computed box size, and the placeholder is
                // shown until the download finishes.
                Glide.with(context).load(PathConfig.HTTPURL+hashMap.get("logo").toString())
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .placeholder(R.drawable.default_pic_32)
                        .override(imgwidth,imgheight)
                        .into(holder.img_dealer);
                holder.txt_dealername.setText(hashMap.get("title").toString());
                holder.txt_desc.setText("简介: "+hashMap.get("desc").toString());

                // The listener is replaced on every bind and captures this position's map, so a
                // recycled row opens the record it currently shows.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent=new Intent(context, WebViewActivity.class);
                        intent.putExtra("id","");
                        // Both img_url and url get the same page address, built by appending the
                        // link directly to TESTURL, which has no trailing slash.
                        intent.putExtra("img_url",PathConfig.TESTURL+hashMap.get("link").toString());
                        intent.putExtra("url",PathConfig.TESTURL+hashMap.get("link").toString());
                        intent.putExtra("title","企业详情");
                        intent.putExtra("sharetitle","企业详情");
                        context.startActivity(intent);
                    }
                });
            }
        }else{
            ViewHolder holder=(ViewHolder)convertView.getTag();
            // This branch repeats the binding of the new-row branch, so any change to the fields
            // or the click target must be made in both places.
            if (list!=null && !list.isEmpty()){
                final HashMap<String,Object> hashMap=list.get(position);
                ViewGroup.LayoutParams params = holder.img_dealer.getLayoutParams();
                int imgwidth=params.width=width/3;
                int imgheight=params.height=width*46/225;
                holder.img_dealer.setLayoutParams(params);
                Glide.with(context).load(PathConfig.HTTPURL+hashMap.get("logo").toString())
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .placeholder(R.drawable.default_pic_32)
                        .override(imgwidth,imgheight)
                        .into(holder.img_dealer);
                holder.txt_dealername.setText(hashMap.get("title").toString());
                holder.txt_desc.setText("简介: "+hashMap.get("desc").toString());

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent=new Intent(context, WebViewActivity.class);
                        intent.putExtra("id","");
                        intent.putExtra("img_url",PathConfig.TESTURL+hashMap.get("link").toString());
                        intent.putExtra("url",PathConfig.TESTURL+hashMap.get("link").toString());
                        intent.putExtra("title","企业详情");
                        intent.putExtra("sharetitle","企业详情");
                        context.startActivity(intent);
                    }
                });
            }

        }

        return convertView;
    }

    class ViewHolder{
        ImageView img_dealer;
        TextView txt_dealername;
        TextView txt_desc;
    }

    /**
     * The caller must set the ImageView's tag to the same URL string it passes to execute, because
     * onPostExecute compares the two before showing the image.
     */
    class MyNet extends AsyncTask<String,Void,byte[]> {
        private ImageView iv=null;
        private String path=null;
        /**获取ImageView对象*/
        public MyNet(ImageView iv){
            this.iv=iv;
        }

        @Override
        /**创建一个子线程，获取数据，返回一个byte数组，在doInBackground返回给onPostExecute()主线程处理数据*/
        protected byte[] doInBackground(String... params) {
            try {
                URL url=new URL(params[0]);
                // The URL is kept so that onPostExecute, on the main thread, can check whether the
                // view has been reused for another address.
                path=params[0];
                HttpURLConnection httpURLConnection= (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                // The connect and read steps each time out after 5000 ms and throw an IOException,
                // which leads to the null return.
                httpURLConnection.setConnectTimeout(5000);
                httpURLConnection.setReadTimeout(5000);

                httpURLConnection.connect();
                int responseCode=httpURLConnection.getResponseCode();
                // The body is read only for a 200 response on a task that has not been cancelled;
                // any other status falls through to return null.
                if (responseCode==HttpURLConnection.HTTP_OK && !isCancelled()){
                    InputStream in=httpURLConnection.getInputStream();


                    // The stream is copied in 4 KB chunks until read returns -1, and the chunks
                    // are collected into one array.
                    byte[] bytes=new byte[1024*4];
                    ByteArrayOutputStream bos=new ByteArrayOutputStream();
                    int len=0;
                    while ((len=in.read(bytes))!=-1){
                        bos.write(bytes,0,len);
                    }
                    in.close();
                    byte[] mybyte=bos.toByteArray();
                    return mybyte;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Null means a bad URL, a non-200 status, cancellation or an I/O error; the stack
            // trace has already been printed for the exceptions.
            return null;
        }

        @Override
        protected void onPostExecute(byte[] bytes) {
            super.onPostExecute(bytes);
            if (bytes!=null){
                //因为ListView的条目对象被重复利用，所以要判断Tag标签是否等于此条目的地址，不等于则说明改条目滑出屏幕，不显示
                if (iv.getTag().equals(path)){
                    Bitmap bitmap= BitmapFactory.decodeByteArray(bytes,0,bytes.length);
                    iv.setImageBitmap(bitmap);
                }
            }
        }
    }
}
