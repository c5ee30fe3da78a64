package com.telnoria.inpeakmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

/**
 * Introduces the app. On the first run it opens MainActivity; from the drawer's help item it
 * only finishes, which returns to the MainActivity beneath it.
 */
public class WelcomeScreen extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        Button startButton = findViewById(R.id.welcome_btn_start);
        startButton.setOnClickListener(view -> {
            // Opened by the splash screen, which finished itself, this is the task's only
            // activity.
            if (isTaskRoot())
                startActivity(new Intent(this, MainActivity.class));
            finish();
        });
    }
}
