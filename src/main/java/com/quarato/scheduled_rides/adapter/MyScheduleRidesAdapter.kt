/*
 * Binds each scheduled Ride to a row: a display name chosen by ride type, rating, the car matching
 * carId, the UTC scheduled time converted to local time, the start and end addresses, and a
 * Picasso-loaded profile photo. Start and cancel taps are passed on through IPassRide, the cancel
 * tap only after a confirmation dialog. The ViewHolder keeps the bound ride's start and end
 * coordinates in mutable fields, and its navigation buttons, wired once in init, read them when
 * tapped. RetrieveAddressAsync reverse-geocodes a ride's start point off the main thread and
 * shortens the first address line.
 */
package com.quarato.scheduled_rides.adapter

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.AsyncTask
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mikhaellopez.circularimageview.CircularImageView
import com.quarato.Constants
import com.quarato.R
import com.quarato.font.TextViewFontMedium
import com.quarato.font.TextViewSemiBold
import com.quarato.fragment_interface.IPassRide
import com.quarato.rides.model.Ride
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * ridesSchedules is the caller's own list, not a copy, so clear and addAll change that list as
 * well.
 */
class MyScheduleRidesAdapter(
    val ridesSchedules: ArrayList<Ride>,
    val context: Context,
    val listener: IPassRide
) :
    RecyclerView.Adapter<MyScheduleRidesAdapter.ViewHolder>() {
    private val TAG = "MyScheduleRidesAdapter"

    /**
     * Overwritten on every bind, so it always refers to the holder bound most recently.
     */
    private var globalHolder: ViewHolder? = null

    override fun getItemCount(): Int {
        return ridesSchedules.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row to the parent itself.
        return ViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.my_schedule_rides_item,
                parent,
                false
            )
        )
    }

    fun clear() {
        this.ridesSchedules.clear()
        // Every row is redrawn, because no finer change notification is sent.
        this.notifyDataSetChanged()
    }

    fun addAll(list: ArrayList<Ride>) {
        // Appends without checking for rides already present, so duplicates are kept.
        this.ridesSchedules.addAll(list)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, pos: Int) {
        val ride: Ride
        globalHolder = holder
        ride = ridesSchedules[pos]
        Log.e(TAG, "onBindViewHolder() rideType " + ride.rideType)

        // RT_CLIENT shows clientName, or "ACME" when it is null or empty. RT_REGULAR shows the
        // user's first and last name. Any other type only logs, so the name view keeps whatever
        // text it already had.
        when {
            ride.rideType.equals("RT_CLIENT") -> when {
                ride.clientName != null -> if (ride.clientName.length == 0) {
                    holder.userNameSchedule?.setText("ACME")
                } else {
                    holder.userNameSchedule?.setText(ride.clientName)
                }
                else -> holder.userNameSchedule?.setText("ACME")
            }
            ride.rideType.equals("RT_REGULAR") -> holder.userNameSchedule?.setText("${ride.user.firstName} ${ride.user.lastName}")
            else -> Log.e(TAG, "onBindViewHolder() ridetype is different from rt regular and rt client")
        }

        holder.ratingSchedules?.setText("${Constants.roundHalf(ride.user.rating)}")

        holder.cancelTeamLayout?.setOnClickListener {
        }

        ride.run {
            // The first car whose id matches carId wins. With no match, the car views are empty.
            holder.carMake.text = ""
            holder.carRegistrationNumber.text = ""
            for (car in user.carList) {
                if (carId == car.id) {
                    holder.carMake.text = "Car Make : ${car.make} ${car.model}"
                    holder.carRegistrationNumber.text = car.registrationNumber
                    break
                }
            }
        }


        // The 'Z' is quoted, so it is matched as a literal and no offset is read; UTC is set
        // explicitly instead. A scheduledTime that lacks the millisecond part or differs from this
        // pattern is shown as it came.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        // For example, a time of 14:30:00.000Z appears as 04:30 pm on a device two hours ahead of
        // UTC. localFormat uses the device's default zone and locale.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"))
        val date = try { dateFormat.parse(ride.scheduledTime) } catch (e: Exception) { null }
        val localFormat = SimpleDateFormat("MMM dd, yyyy hh:mm a")
        // The elvis operator applies only to the else branch. When scheduledTime is null, parse
        // throws, the catch turns that into a null date, and the text becomes "".
        val formatedDate = if (date != null) localFormat.format(date) else ride.scheduledTime ?: ""

        // Only the displayed copy is lowercased. The dialog message below uses formatedDate with
        // its original AM/PM markers.
        formatedDate.let {
            holder.dateAndTime.setText(
                it.replace("AM", "am")
                    .replace("PM", "pm")
            )
        }

        // The coordinates are stored on the holder so that the navigation listeners set in its
        // init use the ride currently bound to this row.
        holder.startLat = ride.startLocation.lat
        holder.startLon = ride.startLocation.lon
        holder.address.setText(ride.startLocationAddress)

        holder.endLat = ride.endLocation.lat
        holder.endLon = ride.endLocation.lon
        holder.endAddress.setText(ride.endLocationAddress)

        // With a URL, the progress bar stays visible until Picasso reports success or error. With
        // no URL, any pending load on this recycled view is cancelled so an earlier ride's photo
        // cannot arrive later, and the placeholder is shown.
        ride.user.profilePicUrl?.let {
            try {
                holder.progress.visibility = View.VISIBLE
                Picasso.get()
                    .load(ride.user.profilePicUrl).placeholder(R.mipmap.ic_launcher_round)
                    .into(holder.profilePic, object : com.squareup.picasso.Callback {
                        override fun onSuccess() {
                            holder.progress.visibility = View.GONE
                        }

                        override fun onError(e: Exception) {
                            holder.progress.visibility = View.GONE
                        }
                    })
            } catch (e: Exception) {
                holder.progress.visibility = View.GONE
            }

        } ?: run {
            Picasso.get().cancelRequest(holder.profilePic)
            holder.profilePic.setImageResource(R.mipmap.ic_launcher_round)
            holder.progress.visibility = View.GONE
        }

        // The lambda captures this bind's ride. Rebinding the row replaces the listener.
        holder.startQuarato.setOnClickListener {
            listener.passRide(ride)
        }

        holder.cancelTeamLayout.setOnClickListener {

            val builder = AlertDialog.Builder(context)

            // Only the negative button acts: it hands the ride to listener.showDialog. The
            // positive button just closes the dialog.
            builder.setMessage("¿Deseas cancelar el servicio de ${ride.user.firstName}?\n\nTen presente que este servicio inicia: \n\n$formatedDate")
                .setNegativeButton(
                    "Cancelar servicio",
                    DialogInterface.OnClickListener { dialog, id ->
                        listener.showDialog(ride)
                    })
                .setPositiveButton(
                    "No, quiero prestar el servicio",
                    DialogInterface.OnClickListener { dialog, id ->
                    })

            builder.create()?.show() ?: throw IllegalStateException("Activity cannot be null")
        }
    }

    /**
     * Each instance runs once, on the ride passed to execute. Geocoder is asked for at most one
     * address at the ride's start point.
     */
    inner class RetrieveAddressAsync : AsyncTask<Ride, Void, List<Address>?>() {

        /**
         * Only the first vararg element is read. Calling execute with no ride throws an
         * index-out-of-bounds exception.
         */
        override fun doInBackground(vararg ride: Ride): List<Address>? {

            Log.e(TAG, "RetrieveAddressAsync lat " + ride[0].startLocation.lat)
            Log.e(TAG, "RetrieveAddressAsync lon " + ride[0].startLocation.lon)

            val geocoder = Geocoder(context, Locale.getDefault())
            return geocoder.getFromLocation(ride[0].startLocation.lat, ride[0].startLocation.lon, 1)
        }

        override fun onPostExecute(addresses: List<Address>?) {
            super.onPostExecute(addresses)
            var address = ""

            // A null or empty result gives an empty address.
            address = if (addresses != null && addresses.size > 0) {
                addresses[0].getAddressLine(0)
            } else {
                ""
            }

            // Lines longer than 35 characters are cut to their first 35 characters plus "...". A
            // 50-character line becomes 38 characters.
            if (address.length > 35) {

                val substring = address.substring(0, 35)
                val newAddress = "$substring..."

            }
        }
    }

    /**
     * The name and rating views are typed nullable, so they are set with safe calls. The other
     * views are used directly.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val userNameSchedule: TextViewSemiBold? = view.findViewById(R.id.nameMyScheduleRideUser)
        val ratingSchedules: TextViewFontMedium? = view.findViewById(R.id.ratingMySchedule)
        val dateAndTime = view.findViewById<TextViewSemiBold>(R.id.dateAndTimeMySchedule)
        val address = view.findViewById<TextViewSemiBold>(R.id.myScheduleRidesAddress)
        val endAddress = view.findViewById<TextViewSemiBold>(R.id.myScheduleRidesEndAddress)
        val carMake = view.findViewById<TextViewFontMedium>(R.id.carMakeMySchedules)
        val carRegistrationNumber = view.findViewById<TextViewSemiBold>(R.id.carNumberMySchedules)
        val cancelTeamLayout = view.findViewById<FrameLayout>(R.id.cancelScheduledRide)
        val profilePic = view.findViewById<CircularImageView>(R.id.imageViewMySchedule)
        val progress = view.findViewById<ProgressBar>(R.id.progressbarMySchedule)
        val startQuarato = view.findViewById<FrameLayout>(R.id.startRideLayout)
        private val navToOrigin = view.findViewById<ImageButton>(R.id.navToOrigin)
        private val navToDestination = view.findViewById<ImageButton>(R.id.navToDestination)
        private val showInGmaps = view.findViewById<TextView>(R.id.showInGmaps)
        val gridView = view.findViewById<GridView>(R.id.photos_grid)
        val takePhotoButton = view.findViewById<ImageButton>(R.id.takePhotoButton)


        /**
         * Both coordinates stay 0.0 until onBindViewHolder writes the bound ride's values.
         */
        var startLat: Double = 0.0
        var startLon: Double = 0.0

        init {
            navToOrigin.setOnClickListener {
                // The google.navigation URI starts turn-by-turn directions to the given latitude
                // and longitude.
                val strUri = "google.navigation:q=$startLat,$startLon"
                Log.d("GOGO", strUri)
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(strUri))
                // This restricts the intent to the Google Maps app. startActivity throws
                // ActivityNotFoundException if that app is not installed; the route then opens as a
                // web map link.
                intent.setPackage("com.google.android.apps.maps")
                try {
                    view.context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=$startLat,$startLon")))
                }
            }
            navToDestination.setOnClickListener {
                // Same handling as the origin button, aimed at the end point.
                val strUri = "google.navigation:q=$endLat,$endLon"
                Log.d("GOGO", strUri)
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(strUri))
                intent.setPackage("com.google.android.apps.maps")
                try {
                    view.context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=$endLat,$endLon")))
                }
            }
            // The web link carries both endpoints as saddr and daddr, so it opens a route from
            // start to end. No package is set, so any app that handles the link can open it.
            showInGmaps.setOnClickListener {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://maps.google.com/maps?saddr=${startLat},${startLon}&daddr=${endLat},${endLon}")
                )
                view.context.startActivity(intent)
            }
        }

        /**
         * These are declared after init but read only inside click lambdas, so by the time a
         * button is tapped they hold the bound values.
         */
        var endLat: Double = 0.0
        var endLon: Double = 0.0
    }
}
