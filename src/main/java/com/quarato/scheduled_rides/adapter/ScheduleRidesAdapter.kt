/*
 * Shows a list of rides as rows and lets the user take one of them. onBindViewHolder fills each
 * row: a name chosen by ride type, the car found by id, the scheduled time shown as local text,
 * start and end addresses, and a profile picture. Tapping the accept area asks for confirmation
 * and then hands the ride to the listener. The navigation buttons read coordinates that
 * showBothAddress stores on the ViewHolder during each bind. The ride list is the constructor's
 * list and is changed in place by clear and addAll.
 */
package com.quarato.scheduled_rides.adapter

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.mikhaellopez.circularimageview.CircularImageView
import com.quarato.Constants
import com.quarato.R
import com.quarato.font.TextViewFontMedium
import com.quarato.font.TextViewSemiBold
import com.quarato.fragment_interface.IPassRide
import com.quarato.rides.model.Ride
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * ridesSchedules is the caller's own list, so clear and addAll change that list as well as what
 * the adapter shows.
 */
class ScheduleRidesAdapter(val ridesSchedules: ArrayList<Ride>, val context: Context,val listener:IPassRide) :RecyclerView.Adapter<ScheduleRidesAdapter.ViewHolder>() {

    private val TAG="ScheduleRidesAdapter";

    override fun getItemCount(): Int {
        return ridesSchedules.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.scheduled_rides_item, parent, false)


        return ViewHolder(v)
    }

    /**
     * Empties the shared list and redraws every row; replacing the data means calling clear and
     * then addAll.
     */
    fun clear() {
        ridesSchedules.clear()
        notifyDataSetChanged()
    }

    /**
     * Appends to the current rows rather than replacing them; notifyDataSetChanged redraws all
     * rows, not just the new ones.
     */
    fun addAll(list: ArrayList<Ride>) {
        ridesSchedules.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Every step runs inside one try; an exception stops the bind at that step, so views set later
     * keep whatever a previous bind left in this recycled holder.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {
            val ride = ridesSchedules.get(position)
            Log.e(TAG, "onBindViewHolder() rideType " + ride.rideType)
            Log.e(TAG, "onBindViewHolder() isschedule " + ride.isScheduled)
            Log.e(TAG,"onBindViewHolder() ride json "+Gson().toJson(ride))

            // Only RT_CLIENT and RT_REGULAR set the name; any other type leaves the name view
            // unchanged from the holder's last use.
            if (ride.rideType.equals("RT_CLIENT")) {// for client rides
                if (ride.clientName != null) {
                    if (ride.clientName.isEmpty()) {// empty client name falls back to the default
                        holder.userNameSchedule?.text = "ACME"

                    } else {// otherwise show the client name
                        holder.userNameSchedule?.text = ride.clientName

                    }
                } else //if clientName is null
                    holder.userNameSchedule?.text = "ACME"

            }
            else if(ride.rideType.equals("RT_REGULAR")){// for regular users
                holder.userNameSchedule?.text = ride.user.firstName + " " + ride.user.lastName
            }
            else{
                Log.e(TAG,"onBindViewHolder() ridetype is different from rt regular and rt client")
            }


            holder.ratingSchedules?.text = Constants.roundHalf(ride.user.rating).toString()

            // Uses the first car whose id equals carId. If none matches, both car views are empty.
            holder.carMake?.text = ""
            // Both car views are cleared before the search so a recycled row never shows the
            // previous ride's car.
            holder.carRegistrationNumber.text = ""
            for (car in ride.user.carList) {
                if (ride.carId == car.id) {
                    holder.carMake?.text = car.make + " " + car.model
                    holder.carRegistrationNumber.text = "Placa" + ": " + car.registrationNumber
                    break
                }
            }

            // Parses scheduledTime as UTC, expecting milliseconds and a literal Z, as in
            // "…T14:05:30.123Z". sdf2 keeps the default time zone, so the text shown is local
            // time. A value in any other shape is shown as it came.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            sdf.timeZone = TimeZone.getTimeZone("UTC")

            // A malformed string or a parse failure gives null, which selects the raw-text
            // fallback below.
            val myDate = try { sdf.parse(ride.scheduledTime) } catch (x: Exception) { null }

            val sdf2 = SimpleDateFormat("MMM dd, yyyy hh:mm a")
            // A null scheduledTime with no parsed date becomes an empty string, so the dialog and
            // the row never show "null".
            val finalDate = if (myDate != null) sdf2.format(myDate) else ride.scheduledTime ?: ""

            // A new listener replaces the old one on every bind, so it always captures this row's
            // ride and finalDate.
            holder.acceptTeamLayout?.setOnClickListener {

                val builder = AlertDialog.Builder(context)
                builder.setMessage("¿Deseas tomar el servicio de ${ride.user.firstName}?\n\nTen presente que este servicio inicia: \n\n${finalDate}")
                    .setPositiveButton(
                        "Sí, tomar"
                    ) { dialog, id ->
                        listener.passRide(ride)

                    }
                    .setNegativeButton("No") { dialog, id ->
                        // User cancelled the dialog
                    }
                builder.create()?.show() ?: throw IllegalStateException("Activity cannot be null")
            }


            // The AM/PM marker is shown in lower case, so a formatted "02:05 PM" becomes "02:05
            // pm"; raw fallback text containing those letters is changed the same way.
            holder.dateAndTime.text = finalDate.replace("AM","am").replace("PM","pm")

            val latitud = ride.startLocation.lat
            val longitud = ride.startLocation.lon
            val gcd = Geocoder(context, Locale.getDefault())
            // A synchronous lookup for one result, made on every bind. A null or empty result
            // leaves startAddress empty.
            val addresses = gcd.getFromLocation(
                latitud,
                longitud,
                1
            )
            var startAddress = ""
            if (addresses != null && addresses.size > 0) {

                startAddress = (addresses[0].getAddressLine(0))
            }

            // Cuts long addresses to 35 characters and adds an ellipsis; a 40-character line
            // becomes 35 characters plus "...", 38 in all.
            if (startAddress.length > 35) {
                startAddress = startAddress.substring(0, 35)
                startAddress += "..."
            }

            Log.e(TAG,"ride json "+Gson().toJson(ride))

            // This branch shows the geocoded start address in place of the start address text.
            if (!ride.isScheduled and (ride.rideType.equals("RT_REGULAR"))){ // regular rides that are not scheduled
                // showBothAddress runs first and sets the stored start address; the next line then
                // replaces it with the geocoded one.
                showBothAddress(holder, ride)
                // When geocoding found nothing, startAddress is empty and the row shows only the
                // label and the colon.
                holder.address.text =  context.getString(R.string.address) +":"+ startAddress
            }
            else if((ride.rideType.equals("RT_REGULAR")) and ride.isScheduled) // regular rides that are scheduled
                // This branch and the final else both show the stored addresses, including the
                // start address.
                showBothAddress(holder, ride)

            else // client rides
                showBothAddress(holder, ride)



            // The progress bar stays visible until Picasso reports success or error; both
            // callbacks hide it.
            if (ride.user.profilePicUrl != null) {
                try {
                    holder.progress.visibility = View.VISIBLE
                    Picasso.get()
                        .load(ride.user.profilePicUrl)
                        .placeholder(R.mipmap.ic_launcher_round)
                        .into(holder.profilePic, object : Callback {
                            override fun onSuccess() {
                                holder.progress.visibility = View.GONE
                            }

                            override fun onError(e: Exception) {
                                holder.progress.visibility = View.GONE
                            }
                        })
                } catch (x: Exception) {
                    Log.e("ScheduleRidesAdapter", "" + x.message)
                    holder.progress.visibility = View.GONE

                }
            } else {
                // Cancelling any pending request for this ImageView stops an earlier ride's
                // picture from loading over the placeholder in a recycled row.
                Picasso.get().cancelRequest(holder.profilePic)
                holder.profilePic.setImageResource(R.mipmap.ic_launcher_round)
                holder.progress.visibility = View.GONE
            }
        } catch (e: Exception) {
            // Failures are only logged; the row stays as far as it was filled.
            Log.e("ScheduleRidesAdapter ", e.message + " ")
        }

    }

    /**
     * The fields typed as nullable hold null if the layout lacks that id, and the adapter reaches
     * them with safe calls.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val userNameSchedule: TextViewSemiBold? = view.findViewById(R.id.nameScheduleRideUser)
        val ratingSchedules: TextViewFontMedium? = view.findViewById(R.id.ratingScheduleDriver)
        val dateAndTime: TextViewSemiBold = view.findViewById(R.id.dateAndTime)
        val address: TextViewSemiBold = view.findViewById(R.id.scheduleRidesAddress)
        val endAddress: TextViewSemiBold = view.findViewById(R.id.scheduleRidesEndAddress)

        val carMake: TextViewFontMedium? = view.findViewById(R.id.carMakeSchedules)
        val carRegistrationNumber: TextViewSemiBold =
            view.findViewById(R.id.carNumberSchedules)
        /**
         * The four coordinates are written by showBothAddress on each bind and read by the click
         * listeners set once in init, so a tap uses the ride currently bound to this holder. They
         * are 0.0 until the first bind.
         */
        var startLat:Double = 0.0
        var startLon:Double = 0.0
        var endLat:Double = 0.0
        var endLon:Double = 0.0

        val acceptTeamLayout: FrameLayout? = view.findViewById(R.id.acceptTeamLayout)
        val profilePic: CircularImageView = view.findViewById(R.id.imageViewScheduleRides)
        val progress: ProgressBar = view.findViewById(R.id.progressbarScheduleRides)
        val navToOrigin: ImageButton = view.findViewById(R.id.navToOrigin)
        val navToDestination: ImageButton = view.findViewById(R.id.navToDestination)
        val showInGmaps: TextView = view.findViewById(R.id.showInGmaps)

        /**
         * The listeners are attached once per holder and are never rebound.
         */
        init {
            //navigate to the origin
            navToOrigin.setOnClickListener {
                // The google.navigation scheme asks for turn-by-turn directions to the given
                // coordinates.
                val uri = "google.navigation:q=$startLat,$startLon"
                Log.d("GOGO",uri)
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                // Restricted to the Google Maps app. startActivity throws
                // ActivityNotFoundException if no activity in that package handles the URI; the
                // route then opens as a web map link.
                intent.setPackage("com.google.android.apps.maps")
                try {
                    view.context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // The fallback gives only a destination (daddr), so the maps page picks its
                    // own starting point.
                    view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=$startLat,$startLon")))
                }
            }
            //navigate to the destination
            navToDestination.setOnClickListener {
                // Works the same as the origin button, using the end coordinates.
                val uri = "google.navigation:q=$endLat,$endLon"
                Log.d("GOGO",uri)
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                intent.setPackage("com.google.android.apps.maps")
                try {
                    view.context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=$endLat,$endLon")))
                }
            }
            //show the start and the destination in the Google Maps app
            showInGmaps.setOnClickListener {
                val intent =
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?saddr=$startLat,$startLon&daddr=$endLat,$endLon")
                    )
                view.context.startActivity(intent)
            }
        }
    }

    /**
     * Stores both endpoints on the holder for the navigation buttons and shows the ride's stored
     * address texts. Every branch of onBindViewHolder calls it, so the coordinates are refreshed
     * on each bind.
     */
    private fun showBothAddress(holder: ViewHolder, ride: Ride) {
        holder.startLat = ride.startLocation.lat
        holder.startLon = ride.startLocation.lon
        holder.address.text = ride.startLocationAddress

        holder.endLat = ride.endLocation.lat
        holder.endLon = ride.endLocation.lon
        holder.endAddress.text = ride.endLocationAddress

    }


}
