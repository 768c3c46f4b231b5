/*
 * Lists the user's mobilization schedules, showing company, vehicle, start time and origin and
 * destination addresses, and offers map navigation and actions based on status. Each ViewHolder
 * stores route coordinates in mutable fields that onBindViewHolder fills. Its click listeners are
 * set once in init and read those fields at click time, so a recycled row navigates to the item it
 * currently shows. User actions go out through the IPassMobilization listener: details for
 * accepted items, start or cancel for others. clear and addAll change the list passed in and
 * redraw every row.
 */
package com.quarato.mobilizations.adapter

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.quarato.R
import com.quarato.font.TextViewFontMedium
import com.quarato.font.TextViewSemiBold
import com.quarato.fragment_interface.IPassMobilization
import com.quarato.mobilizations.models.Mobilizations

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class MyMobilizationsAdapter(val mobilizationsSchedules: ArrayList<Mobilizations>,
                              val context: Context,
                             val listener:IPassMobilization) : RecyclerView.Adapter<MyMobilizationsAdapter.ViewHolder>() {
    private var globalHolder:ViewHolder? = null
    /**
     * Holds the row views plus the coordinates of the item currently bound to this row.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val userNameMobilization:TextViewSemiBold = view.findViewById(R.id.nameMobilizationUser)
        val dateAndTime: TextViewSemiBold = view.findViewById(R.id.dateAndTimeMyMobilization)
        val address :TextViewSemiBold = view.findViewById(R.id.myMobilizationsStartAddress)
        val endAddress :TextViewSemiBold = view.findViewById(R.id.myMobilizationsEndAddress)
        val carMake :TextViewFontMedium= view.findViewById(R.id.carMakeMyMobilizations)
        val carRegistrationNumber : TextViewSemiBold = view.findViewById(R.id.carNumberMyMobilizations)
        /**
         * The coordinates stay 0.0 until the first bind. The map listeners read them only when
         * tapped, so they always use the latest bound values.
         */
        var startLat :Double=0.0
        var startLon :Double=0.0
        var endLat :Double=0.0
        var endLon :Double=0.0
        val cancelTeamLayout:FrameLayout = view.findViewById(R.id.cancelMobilization)
        val startMob:FrameLayout = view.findViewById(R.id.startMobilizationLayout)
        val seeDetails: FrameLayout = view.findViewById(R.id.seeDetailsLayout)
        val onCourseTextView:TextView  = view.findViewById(R.id.onCourseTextView)
        private val navToOrigin :ImageButton = view.findViewById(R.id.navToOrigin)
        private val navToDestination :ImageButton = view.findViewById(R.id.navToDestination)
        private val showInGmaps :TextView  = view.findViewById(R.id.showInGmaps)
        init {
            navToOrigin.setOnClickListener {
                // A google.navigation URI starts turn-by-turn directions to one point, here the
                // origin.
                val navigationUri = "google.navigation:q=$startLat,$startLon"
                Log.d("GOGO", navigationUri)
                val gmmIntentUri: Uri = Uri.parse(navigationUri)
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                // This limits the intent to the Google Maps app. If it is missing, startActivity
                // throws ActivityNotFoundException and the route opens as a web map link.
                mapIntent.setPackage("com.google.android.apps.maps")
                try {
                    view.context.startActivity(mapIntent);
                } catch (e: ActivityNotFoundException) {
                    view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=$startLat,$startLon")))
                }
            }
            // Works like the origin button but navigates to the destination coordinates.
            navToDestination.setOnClickListener {
                val navigationUri = "google.navigation:q=$endLat,$endLon"
                Log.d("GOGO", navigationUri)
                val gmmIntentUri: Uri = Uri.parse(navigationUri)
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                mapIntent.setPackage("com.google.android.apps.maps")
                try {
                    view.context.startActivity(mapIntent);
                } catch (e: ActivityNotFoundException) {
                    view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=$endLat,$endLon")))
                }
            }
            showInGmaps.setOnClickListener {
                // A web maps link with both saddr and daddr shows the whole route from origin to
                // destination. It is not tied to a package, so the system picks whichever app
                // handles the http link.
                val intent = Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?" + "saddr=" + startLat + "," + startLon
                                + "&daddr=" + endLat + "," + endLon))
                view.context.startActivity(intent);
            }
        }

    }

    override fun getItemCount(): Int {
        return mobilizationsSchedules.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyMobilizationsAdapter.ViewHolder {
        val view = LayoutInflater.from(context).inflate(
                R.layout.my_mobilizations_item,
                parent, false)
        return ViewHolder(view)
    }

    fun clear(){
        this.mobilizationsSchedules.clear()
        notifyDataSetChanged()
    }

    fun addAll(l:ArrayList<Mobilizations>){
        this.mobilizationsSchedules.addAll(l)
        notifyDataSetChanged()
    }

    /**
     * Every view whose state depends on the item is reset on each bind, because rows are recycled
     * and would otherwise keep the previous item's visibility and listeners.
     */
    override fun onBindViewHolder(holder: MyMobilizationsAdapter.ViewHolder, position: Int) {
        globalHolder = holder
        val  mobilizations :Mobilizations = mobilizationsSchedules.get(position)
        // The !! operators throw NullPointerException if mobilization or company is null, so every
        // item must carry both.
        holder.userNameMobilization.text = mobilizations.mobilization!!.company!!.name

        // If there is no vehicle segment, the make label falls back to the literal text "Placa".
        if(mobilizations.mobilization!!.vehicleSegmet!=null){
            holder.carMake.text = mobilizations.mobilization!!.vehicleSegmet!!.name
        }else{
            holder.carMake.text = "Placa"
        }
        holder.carRegistrationNumber.text = mobilizations.mobilization!!.vehicle

        // mobilizationDatetime is expected as ISO 8601 with milliseconds and an offset, and is
        // read as UTC.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss.SSSXXX",Locale("CO"))
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val date = dateFormat.parse(mobilizations.mobilization!!.mobilizationDatetime)

        val formattedHour :String = "MMM dd, yyyy hh:mm a"
        // The date is formatted in the device time zone, e.g. 14:30 UTC at UTC-5 shows as 02:30.
        // The result is also reused in the cancel dialog text below.
        val stringDate = SimpleDateFormat(formattedHour,Locale("CO")).format(date)
        holder.dateAndTime.text =  stringDate.replace("AM","am").replace("PM","pm")
        holder.startLat = mobilizations.mobilization!!.originLat
        holder.startLon = mobilizations.mobilization!!.originLon
        holder.address.text = mobilizations.mobilization!!.originAddress

        holder.endLat = mobilizations.mobilization!!.destinationLat
        holder.endLon = mobilizations.mobilization!!.destinationLon
        holder.endAddress.text = mobilizations.mobilization!!.destinationAddress

        // The cancel layout is hidden on every row, whatever the status.
        holder.cancelTeamLayout.visibility = View.GONE


        /**
         * Cuando ya haya aceptado.
         * */
        if (mobilizations.status == "ACCEPTED"){
            // There are two status fields here: the outer one is this schedule entry's status, and
            // the inner one belongs to the mobilization itself.
            holder.startMob.visibility = View.GONE
            // The on-course label shows only when an accepted item's mobilization has the status
            // "ONCOURSE".
            if (mobilizations.mobilization!!.status == "ONCOURSE"){
                holder.onCourseTextView.visibility = View.VISIBLE
            }else{
                holder.onCourseTextView.visibility = View.GONE
            }


            holder.seeDetails.visibility = View.VISIBLE
            // The listener captures this bind's item, so reassigning it on every bind keeps a
            // recycled row pointing at the right mobilization.
            holder.seeDetails.setOnClickListener {
                listener.openMobilizationDetails(mobilizations)
            }
        }else{
                // Non-accepted rows hide the on-course label and details and show the start
                // button, undoing any state left by an accepted item that used this row before.
                holder.onCourseTextView.visibility = View.GONE

            holder.startMob.visibility = View.VISIBLE
            holder.seeDetails.visibility = View.GONE
            // Tapping opens a confirmation dialog. The negative button performs the cancellation
            // through the listener, and the positive button only dismisses, keeping the service.
            holder.cancelTeamLayout.setOnClickListener {
                var builder: AlertDialog.Builder? = null
                builder = AlertDialog.Builder(context)
                builder.setMessage("¿Deseas cancelar el servicio de ${mobilizations.mobilization!!.company!!.name}?\n\nTen presente que este servicio inicia: \n\n$stringDate")
                    .setNegativeButton("Cancelar servicio") { dialog, id ->
                        listener.cancelMobilization(mobilizations)
                    }
                    .setPositiveButton("No, quiero prestar el servicio") { dialog, id ->
                        dialog.dismiss()
                    }
                val dialog: AlertDialog? = builder.create()

                if (dialog == null) {
                    throw IllegalStateException("Activity cannot be null")
                }

                dialog.show()
            }
            // Starting hands this row's item to listener.passMobilization. The listener decides
            // what happens next.
            holder.startMob.setOnClickListener {
                listener.passMobilization(mobilizations)
            }
        }

    }

}
