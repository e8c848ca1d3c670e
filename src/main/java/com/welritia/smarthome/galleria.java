/*
 * Full-screen photo pager for one multimedia element. onCreate finds the element through
 * appDelegate.sh's current page and element index and splits its foto field on the pipe character
 * into file names. ImageAdapter turns each name into a page whose image is downloaded from the
 * server's gallery folder. The arrFoto array is shared by the activity and the adapter, so it must
 * be filled before setAdapter is called.
 */
package com.welritia.smarthome;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class galleria extends AppCompatActivity {

    String[] arrFoto=null;

 @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_galleria);

        int indiceElemento=appDelegate.sh.getElementoCorrente();

        // The lookup path is the page at getPaginaMultimedia in getPagine, then its multi list,
        // then the entry at the current element index, then that entry's foto string.
        String foto=(String)((HashMap)((ArrayList)appDelegate.sh.getPagine().get(appDelegate.sh.getPaginaMultimedia()).get("multi")).get(indiceElemento)).get("foto");


        // The pipe is escaped because split takes a regex. For example, a.jpg|b.jpg gives two
        // pages.
        arrFoto=foto.split("\\|");




        ViewPager myGallery = (ViewPager)findViewById(R.id.gallery1);
        myGallery.setAdapter(new ImageAdapter(this));
    }

    public class ImageAdapter extends PagerAdapter {
        private Context myContext;

        public ImageAdapter(Context context) {
            myContext = context;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the view itself as the page key, so an identity comparison
            // is enough.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = getView(position, null, container);
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return arrFoto.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Each page gets a new ImageView and a new download thread, and nothing is cached
            // here, so returning to a page that was destroyed downloads it again.
            final ImageView myImageView = new ImageView(myContext);
            final int posizione = position;
            // la foto si scarica fuori dal thread principale e si mostra su quello
            new Thread(new Runnable() {
                public void run() {
                    try {
                        URL myFileUrl = new URL(appDelegate.sh.getServer()+"archivio/contenuti/"+appDelegate.sh.getRivista()+"/gallery/"+arrFoto[posizione]);

                        URLConnection ucon = myFileUrl.openConnection();
                        ucon.connect();
                        InputStream is = ucon.getInputStream();
                        BufferedInputStream bis = new BufferedInputStream(is);
                        // decodeStream returns null for data it cannot decode, which leaves the
                        // ImageView empty.
                        final Bitmap myBitmap = BitmapFactory.decodeStream(bis);
                        bis.close();
                        is.close();
                        // Views may only be changed on the UI thread, so the bitmap is posted
                        // there.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                myImageView.setImageBitmap(myBitmap);
                            }
                        });
                    } catch (IOException e) {
                        // On a network failure the error is logged and the page stays blank.
                        Log.e("DEBUGTAG", "Remote Image Exception", e);
                    }
                }
            }).start();
            myImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            myImageView.setLayoutParams(new ViewPager.LayoutParams());

            return myImageView;
        }


        public float getScale(boolean stretchOnly, int target) {
            // The scale halves for each step away from the target: 0 gives 1, 1 or -1 gives 0.5,
            // and 2 gives 0.25. The result is never negative.
            return Math.max(0, 1 / (float) Math.pow(2, Math.abs(target)));
        }

    }
}
