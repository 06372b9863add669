/*
 * Lists every scanned barcode stored in the database and shows their count in the title. onCreate
 * only sets up the layout manager and the shared database helper. The list and adapter are rebuilt
 * in onResume, so returning from another screen shows current data.
 */
package com.quadatix.scanner.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadatix.scanner.R;
import com.quadatix.scanner.db.DatabaseHelper;
import com.quadatix.scanner.db.ScannedBarcode;
import com.quadatix.scanner.utils.EdgeToEdgeHelper;

import java.util.ArrayList;

public class HistoryActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private DatabaseHelper databaseHelper;
    private BarcodeAdapter barcodeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdgeHelper.enable(this, true, true);
        setContentView(R.layout.activity_history);

        recyclerView = findViewById(R.id.recyclerView_history);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Create database singleton instance
        databaseHelper = DatabaseHelper.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fetch all scanned barcodes
        ArrayList<ScannedBarcode> barcodeList = databaseHelper.getAllScannedBarcodes();

        // Set up the adapter and RecyclerView
        barcodeAdapter = new BarcodeAdapter(barcodeList, this);
        recyclerView.setAdapter(barcodeAdapter);

        // Update title with barcode count
        int count = barcodeList.size();
        TextView titleView = findViewById(R.id.history_title);
        // The title view is optional; without it only the list is refreshed.
        if (titleView != null) {
            titleView.setText(getString(R.string.history_title_count, count));
        }
    }
}
