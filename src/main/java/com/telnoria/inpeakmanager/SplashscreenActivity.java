/*
 * Shows an animated logo briefly and then moves on. The first launch marks first run as done in
 * private preferences and opens WelcomeScreen after the longer delay; later launches open
 * MainActivity after the shorter one. The splash finishes itself once the next screen starts, and
 * Back is ignored meanwhile.
 */
package com.telnoria.inpeakmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

public class SplashscreenActivity extends Activity
{
    /**
     * Milliseconds before MainActivity opens on later launches; DELAY_LONG gives the first launch
     * a longer splash before WelcomeScreen.
     */
    private static final int DELAY = 1200;
    private static final int DELAY_LONG = 2200;

    /**
     * FIRST_RUN names the preferences file and FIRST the boolean key in it; a missing key reads as
     * true, meaning first run.
     */
    public static String FIRST_RUN = "com.telnoria.inpeakmanager.firstrun";
    public static String FIRST = "com.telnoria.inpeakmanager.first";


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);

        boolean isFirst = getSharedPreferences(FIRST_RUN, Context.MODE_PRIVATE)
                .getBoolean(FIRST, true);

        if (isFirst)
        {
            // commit writes synchronously, so the flag is stored before the delayed switch and the
            // next launch takes the short path even if this one is interrupted.
            getSharedPreferences(FIRST_RUN, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(FIRST, false).commit();

            new Handler().postDelayed(() -> {


                Intent newIntent = new Intent(this, WelcomeScreen.class);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(newIntent);
                // finish removes the splash so Back from the next screen does not return to it.
                finish();
            }, DELAY_LONG);

        }
        else
        {
            new Handler().postDelayed(() -> {

                Intent newIntent = new Intent(this, MainActivity.class);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(newIntent);
                finish();
            }, DELAY);

        }


    }

    @Override
    public void onBackPressed()
    {
        // back is ignored while the splash screen is shown
    }

    @Override
    protected void onResume()
    {
        super.onResume();


        ImageView animatedLogo = findViewById(R.id.animated_logo);
        // The logo's drawable must implement Animatable for this cast; starting it in onResume
        // restarts the animation whenever the screen comes back.
        Animatable animatable = (Animatable) animatedLogo.getDrawable();
        animatable.start();

    }
}
