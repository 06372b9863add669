/*
 * Hub screen, built on the activity_main layout, whose five buttons each start one activity:
 * scanning, history, export, settings and the barcode builder. It keeps no state and does not
 * finish itself when a button is used.
 */
package com.quadatix.scanner.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.quadatix.scanner.R;
import com.quadatix.scanner.utils.EdgeToEdgeHelper;

public class MenuActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdgeHelper.enable(this, true, true);
        setContentView(R.layout.activity_main);

        Button btnScan = findViewById(R.id.scan_button);
        Button btnHistory = findViewById(R.id.history_button);
        Button btnExport = findViewById(R.id.export_button);
        Button btnOptions = findViewById(R.id.options_button);
        Button btnBarcodeBuilder = findViewById(R.id.barcode_builder_button);



        // Each click builds a fresh explicit intent. The lookups above assume all five button ids
        // exist in the layout, or these calls fail.
        btnScan.setOnClickListener(v -> startActivity(new Intent(this, ScanActivity.class)));
        btnHistory.setOnClickListener (v -> startActivity(new Intent(this, HistoryActivity.class)));
        btnExport.setOnClickListener (v -> startActivity(new Intent(this, ExportActivity.class)));
        btnOptions.setOnClickListener (v -> startActivity(new Intent(this, SettingsActivity.class)));
        btnBarcodeBuilder.setOnClickListener(v -> startActivity(new Intent(this, BarcodeBuilderActivity.class)));
    }
}
