/*
 * Shows an image file, whose path arrives in the image_path extra, in a zoomable PhotoView and
 * lets the user share it. The path is kept in imagePath so that the share button can turn the same
 * file into a FileProvider content URI.
 */
package com.quadatix.scanner.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.quadatix.scanner.R;
import com.quadatix.scanner.utils.EdgeToEdgeHelper;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;

public class FullScreenImageActivity extends AppCompatActivity {

    private static final String TAG = "FullScreenImage";
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdgeHelper.enable(this, true, true);
        setContentView(R.layout.activity_full_screen_image);

        PhotoView imageView = findViewById(R.id.full_screen_image);
        ImageButton shareButton = findViewById(R.id.share_button);

        Intent intent = getIntent();
        imagePath = intent.getStringExtra("image_path");

        // Without a path the view stays empty, and a share tap only logs an error.
        if (imagePath != null) {
            imageView.setImageURI(Uri.parse(imagePath));
        }

        shareButton.setOnClickListener(v -> shareImage());
    }

    private void shareImage() {
        if (imagePath == null) {
            Log.e(TAG, "shareImage: path is null");
            return;
        }

        try {
            File file = new File(imagePath);
            // The authority must match the provider declared for this package. A file outside the
            // provider's configured paths throws here, and the catch below logs it.
            Uri fileUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".fileprovider",
                    file
            );

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            // Lets the receiving app read the content URI without any storage permission of its
            // own.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "Share barcode using"));

        } catch (Exception e) {
            Log.e(TAG, "shareImage failed", e);
        }
    }
}
