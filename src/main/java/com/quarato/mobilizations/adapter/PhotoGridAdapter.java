/*
 * Supplies a grid with one image cell per bitmap in the list it is given. getCount reports the
 * list size, and for each position getView reuses the recycled cell or inflates a new one, then
 * shows the bitmap at that position in the cell's image view.
 */
package com.quarato.mobilizations.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quarato.R;

import java.util.ArrayList;

public class PhotoGridAdapter extends BaseAdapter{

    private Context context;
    /**
     * Held by reference, so the list's later contents decide both the cell count and which bitmap
     * each cell shows.
     */
    private final ArrayList<Bitmap> photos;

    public PhotoGridAdapter(Context context, ArrayList<Bitmap> photos) {
        this.context = context;
        this.photos = photos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only a null convertView gets a newly inflated layout; a recycled cell is kept and has
        // its bitmap replaced.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.mobilization_detail_photogrid, null);
        }
        //get the ImageView from the layout.xml file
        ImageView imageView = (ImageView) convertView.findViewById(R.id.grid_item_image);
        //set the bitmap image from the arraylist
        imageView.setImageBitmap(photos.get(position));
        return convertView;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed as an Integer, not the bitmap at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are 0 to getCount() - 1.
        return position;
    }
}
