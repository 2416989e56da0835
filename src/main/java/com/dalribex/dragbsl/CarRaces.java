/*
 * Reads the typed car number when the button is pressed and starts ListCarRaces with it.
 */
package com.dalribex.dragbsl;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for a car number and opens that car's races in ListCarRaces (extra "CARNUMBER").
 */
public class CarRaces extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_car_races);

        final EditText carNumber = (EditText) findViewById(R.id.carnumber);
        findViewById(R.id.showraces).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ListCarRaces.class);
                // The text goes as typed, empty included; nothing here checks it.
                intent.putExtra("CARNUMBER", carNumber.getText().toString());
                startActivity(intent);
            }
        });
    }
}
