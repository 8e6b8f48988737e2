/*
 * Home screen whose one button starts TAEActivity with a bare intent. It leaves itself on the back
 * stack under the carriers screen.
 */
package mx.com.dalsarix.pstae;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * Home screen: its one service, air time ("Tiempo Aire"), opens the carriers screen.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Button btnTiempoAire = (Button) findViewById(R.id.btnTiempoAire);
        btnTiempoAire.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No extras are sent, so the carriers screen must work from its own stored data
                // alone.
                Intent intent = new Intent(MainActivity.this, TAEActivity.class);
                startActivity(intent);
            }
        });
    }
}
