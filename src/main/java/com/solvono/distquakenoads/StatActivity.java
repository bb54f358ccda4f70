/*
 * Shows earthquake statistics: it reads per-band quake counts and data on the largest quake from
 * the preferences stored under MainActivity's simple name, then fills the screen's text views with
 * labels, percentages and band colours. The distance from the stored current location to the
 * largest quake is computed with the haversine formula and shown in miles when the units
 * preference is "1". onCreate builds all the text once, while onResume repaints both cards' inner
 * background layer white each time the screen returns.
 */
package com.solvono.distquakenoads;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

public class StatActivity extends AppCompatActivity {

    /**
     * Takes degrees, converts them to radians, and computes a = sin²(Δlat/2) +
     * cos(lat1)·cos(lat2)·sin²(Δlon/2), then multiplies the central angle by 6371 km. Example:
     * (0,0) to (0,1) gives a ≈ 7.615e-5, angle ≈ 0.017453 rad, result ≈ 111.19 km.
     */
    private double calculateHaversineDistance(double latitude_start, double longitude_start, double latitude_end, double longitude_end)
    {

        double d2r = (2*Math.PI)/360;            // constant for converting degrees to radians
        double er = 6371;                        // earth radius in kilometres
        double a, b;

        latitude_start  *= d2r;
        longitude_start *= d2r;
        latitude_end    *= d2r;
        longitude_end   *= d2r;

        a =     Math.pow(Math.sin( (latitude_start - latitude_end)/2 ), 2) +
                Math.cos(latitude_start) * Math.cos(latitude_end) * Math.pow(Math.sin( (longitude_start - longitude_end)/2 ),2);

        // With a in [0,1] the angle lies in [0,π], so the result never exceeds about 20015 km.
        b = 2 * Math.atan2( Math.sqrt(a), Math.sqrt(1-a));

        return (er * b);                        // returns distance between the two points in kilometres

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stat_card);

        //Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.app_icon);

        TextView txt;

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        toolbar.setTitleTextAppearance(getApplicationContext(), R.style.CodeFont);

        txt = (TextView) findViewById(R.id.textView1); txt.setTypeface(tf);
        txt = (TextView) findViewById(R.id.textView2); txt.setTypeface(tf);
        txt = (TextView) findViewById(R.id.textView3); txt.setTypeface(tf);
        txt = (TextView) findViewById(R.id.textView4); txt.setTypeface(tf);
        txt = (TextView) findViewById(R.id.textView5); txt.setTypeface(tf);
        txt = (TextView) findViewById(R.id.textView6); txt.setTypeface(tf);
        txt = (TextView) findViewById(R.id.textView7); txt.setTypeface(tf);

        // Missing keys fall back to 0 or "", so a first run shows zero counts and an "M0.0 - "
        // headline.
        SharedPreferences sharedPref = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);

        SharedPreferences sharedPrefPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The units setting is stored as a string: "1" selects imperial, and any other value keeps
        // kilometres.
        String system = sharedPrefPreferences.getString("eqn_system_of_units", "0");


        // Counts for the four magnitude bands, in the same order as the rows filled into textView4
        // to textView7.
        int a0 = sharedPref.getInt("emsc_g",0);
        int a1 = sharedPref.getInt("emsc_y",0);
        int a2 = sharedPref.getInt("emsc_r",0);
        int a3 = sharedPref.getInt("emsc_p",0);

        // With nothing counted yet the divisor is 1, so every band shows 0.0%.
        int tot = Math.max(a0+a1+a2+a3, 1);

        float maxLat = sharedPref.getFloat("emsc_maxlat", 0);
        float maxLon = sharedPref.getFloat("emsc_maxlon", 0);
        float maxMag = sharedPref.getFloat("emsc_maxmag", 0);
        String maxPlace = sharedPref.getString("emsc_maxplace", "");


        double distance;
        float myLat = sharedPref.getFloat("current_latitude",0);
        float myLon = sharedPref.getFloat("current_longitude",0);

        // A stored latitude of 0 marks "no location", so a position exactly on the equator also
        // skips the distance; -1 then suppresses the distance suffix.
        if(myLat!=0){
            distance = calculateHaversineDistance(myLat,myLon,maxLat,maxLon);
        } else
            distance = -1;

        TextView textView2 = (TextView) findViewById(R.id.textView2); //maxtxt
        // Locale.US forces a dot decimal separator, e.g. 4.27 and "X" give "M4.3 - X".
        String txt_maxquake="M"+String.format(Locale.US, "%.1f",maxMag)+" - "+maxPlace;
        if(distance!=-1){
            if(system.equalsIgnoreCase("1")){
                // This converts kilometres to miles, e.g. 111.19 km becomes 69.09, which rounds to
                // 69. That rounded value serves both as the plural quantity and as the format
                // argument.
                distance*=0.621371192;
                txt_maxquake+=" - "+getResources().getQuantityString(R.plurals.timer_message2_imperial, (int) Math.round(distance), (int) Math.round(distance));
            }else{
                txt_maxquake+=" - "+getResources().getQuantityString(R.plurals.timer_message2, (int) Math.round(distance), (int) Math.round(distance));
            }
        }
        textView2.setText(txt_maxquake);

        // These thresholds match the band rows below; a magnitude of exactly 4.5 fails "< 4.5" and
        // is coloured red.
        if(maxMag < 3.5){
            textView2.setTextColor(Color.rgb(12, 160, 35));
        }else if (maxMag < 4.5){
            textView2.setTextColor(Color.rgb(243, 244, 0));
        }else if (maxMag < 5.5){
            textView2.setTextColor(Color.rgb(255, 0, 0));
        }else {
            textView2.setTextColor(Color.rgb(183, 60, 252));
        }


        TextView text1 = (TextView) findViewById(R.id.textView4); //lt35
        // The percentage is count / tot × 100 with one decimal place, e.g. a0 = 3 and tot = 12
        // give "25.0%".
        text1.setText("M<3.5 - "+a0+" - "+ String.format(Locale.US, "%.1f",(float)a0/(float)tot*100f)+"%");
        text1.setTextColor(Color.rgb(12, 160, 35));

        TextView text2 = (TextView) findViewById(R.id.textView5); //35-45
        text2.setText("3.5\u2264M<4.5 - "+a1+" - "+ String.format(Locale.US, "%.1f",(float)a1/(float)tot*100f)+"%");
        text2.setTextColor(Color.rgb(243, 244, 0));

        TextView text3 = (TextView) findViewById(R.id.textView6); //45-55
        text3.setText("4.5\u2264M<5.5 - "+a2+" - "+ String.format(Locale.US, "%.1f",(float)a2/(float)tot*100f)+"%");
        text3.setTextColor(Color.rgb(255, 0, 0));

        TextView text4 = (TextView) findViewById(R.id.textView7); //gt55
        text4.setText("M\u22655.5 - "+a3+" - "+ String.format(Locale.US, "%.1f",(float)a3/(float)tot*100f)+"%");
        text4.setTextColor(Color.rgb(183, 60, 252));

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Layer 1 of each card's background must be a GradientDrawable, otherwise the casts throw
        // ClassCastException. Only that layer's fill is reset, and layer 0 is left untouched.
        LinearLayout cardView = (LinearLayout) findViewById(R.id.cardMax);
        LayerDrawable layerDrawable = (LayerDrawable) cardView.getBackground();
        GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.getDrawable(1);
        gradientDrawable.setColor(Color.rgb(255,255,255));

        cardView = (LinearLayout) findViewById(R.id.cardAll);
        layerDrawable = (LayerDrawable) cardView.getBackground();
        gradientDrawable = (GradientDrawable) layerDrawable.getDrawable(1);
        gradientDrawable.setColor(Color.rgb(255,255,255));
    }
}
