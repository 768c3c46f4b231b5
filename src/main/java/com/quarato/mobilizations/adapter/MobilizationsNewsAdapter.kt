/*
 * Shows news items in a RecyclerView, one row each with a dollar-prefixed value, the detail, the
 * type description and the creation time as a lowercase 12-hour clock. The adapter works directly
 * on the list passed in: clear and addAll change it in place and then redraw every row. Binding
 * reads the creation date as UTC, using a pattern chosen by OS version, and then shows only the
 * hour.
 */
package com.quarato.mobilizations.adapter

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.quarato.R
import com.quarato.mobilizations.models.news.New

import java.text.SimpleDateFormat
import java.util.TimeZone

class MobilizationsNewsAdapter(val news: ArrayList<New>,
                               val context: Context) :
        RecyclerView.Adapter<MobilizationsNewsAdapter.ViewHolder>() {
    private var globalHolder:ViewHolder? = null
    override fun getItemCount(): Int {
        return news.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val item: View = LayoutInflater.from(context).inflate(R.layout.mobilization_new_item,parent,false)
        return ViewHolder(item)
    }


    /**
     * Looks up the four text views once per inflated row, so binding only has to assign text.
     */
    class ViewHolder (view: View) : RecyclerView.ViewHolder(view) {
        val value = view.findViewById<TextView>(R.id.newItemValue)
        val detail = view.findViewById<TextView>(R.id.newItemDetail)
        val type = view.findViewById<TextView>(R.id.newItemType)
        val hour = view.findViewById<TextView>(R.id.newItemHour)
    }

    fun clear(){
        this.news.clear()
        this.notifyDataSetChanged()
    }

    fun addAll(list:ArrayList<New>){
        this.news.addAll(list)
        this.notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        globalHolder = holder
        val new :New = news.get(position)
        holder.value.text = "$ ${new.  value} "
        holder.detail.text = new.detail
        holder.type.text = new.type.description
        // On API 24 and above, creationDate is read as ISO 8601 with milliseconds and an offset,
        // as in "…T14:30:00.000Z". On older versions it must look like "MMM dd, yyyy hh:mm a".
        var dateFormat = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss.SSSXXX")
        }else{
            SimpleDateFormat("MMM dd, yyyy hh:mm a")
        }
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val date = dateFormat.parse(new.creationDate)
        val formattedHour :String = "hh:mm a"
        // This formatter uses the device's default time zone, so the UTC instant appears in local
        // time. For example, 14:30 UTC at UTC-5 becomes "02:30 PM" here and "02:30 pm" after the
        // replace below.
        val stringDate = SimpleDateFormat(formattedHour).format(date)
        holder.hour.text = stringDate.replace("AM","am").replace("PM","pm")
    }
}
