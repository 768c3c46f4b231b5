/*
 * Binds a list of Driver records to RecyclerView rows from driver_list_row, each showing a
 * capitalised and shortened full name, the rating with two decimals, and a profile photo loaded
 * through Picasso or a default image. The list is held by reference, so getItemCount and
 * onBindViewHolder read its current contents. Row taps reach one ClickListener kept in a static
 * field, which setOnItemClickListener has to fill before a row is tapped, because onClick calls it
 * without a check.
 */
package com.quarato.partnership;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quarato.R;
import com.quarato.partnership.model.Driver;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class DriverAdapter extends RecyclerView.Adapter<DriverAdapter.DriverViewHolder> {

    private List<Driver> driverList;
    /**
     * Static, so one listener is shared by every DriverAdapter instance and the latest
     * setOnItemClickListener call wins; holders read it at tap time, not at bind time.
     */
    private static ClickListener clickListener;
    private Context context;

    public class DriverViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public TextView name, rating;
        private ImageView imageView;

        /**
         * Looks up the row's child views once so binding only sets values; the whole row is
         * registered as the click target.
         */
        private DriverViewHolder(View view){
            super(view);
            name = view.findViewById(R.id.nameDriver);
            rating = view.findViewById(R.id.ratingDriver);
            imageView = view.findViewById(R.id.image);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current position in the adapter, which can differ
            // from the position it was bound at, and is RecyclerView.NO_POSITION (-1) while a data
            // change is still pending layout.
            clickListener.onItemClick(getAdapterPosition(), v);
        }
    }

    public interface ClickListener {
        void onItemClick(int position, View v);
        void onItemLongClick(int position, View v);
    }

    public DriverAdapter(List<Driver> driverList, Context context) {
        this.driverList = driverList;
        this.context = context;
    }

    @NonNull
    @Override
    public DriverViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.driver_list_row, parent, false);
        return new DriverViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DriverViewHolder holder, int position) {
        Driver driver = driverList.get(position);
        // Upper-cases the first letter of first and last name, e.g. "john" + "smith" gives "John
        // Smith". A name without a first character leaves the row's name empty.
        String name = null;
        try {
            name = driver.getName().substring(0, 1).toUpperCase() + driver.getName().substring(1) +" "+
                    driver.getLastName().substring(0, 1).toUpperCase() + driver.getLastName().substring(1);
        }catch (Exception e){
            Log.e("DriverAdapter", " "+e.getMessage());
        }
        // Example: "Alexander Hamilton" has 18 characters and becomes "Alexander Ha..."; a null
        // name from the failed branch is passed on unchanged.
        if(name != null && name.length() > 12){
            name = name.substring(0, 12)+"...";
        }
        holder.name.setText(name);
       // The rating is turned into text and parsed back, so 4.5 shows as "4.50"; text that does
       // not parse, such as "null", is shown unchanged. String.format uses the default locale, so
       // the separator may be a comma.
       String rating = driver.getRating()+"";
 try {
        rating = String.format("%.2f", Double.parseDouble(rating));
    } catch (Exception e) {
       Log.e("", " "+e.getMessage());
    }

        holder.rating.setText(rating);

        if(driver.getProfilePicUrl() != null){
            try {
                // Calling into() on the same ImageView replaces any earlier Picasso request for
                // that view, so a recycled row does not receive the previous driver's photo.
                Picasso.get()
                        .load(driver.getProfilePicUrl())
                        .placeholder(R.mipmap.ic_launcher_round)
                        .into(holder.imageView, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(Exception e) {

                            }
                        });
            }catch (Exception e){
                Log.e("DriverAdapter", " "+e.getMessage());
            }
        }else{
            // A recycled row drops the previous driver's photo and any load still on its way.
            Picasso.get().cancelRequest(holder.imageView);
            holder.imageView.setImageResource(R.drawable.profile_image);
        }
    }

    @Override
    public int getItemCount() {
        return driverList.size();
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        DriverAdapter.clickListener = clickListener;
    }
}
