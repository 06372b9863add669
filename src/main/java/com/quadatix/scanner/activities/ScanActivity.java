/*
 * Runs a back-camera preview whose frames go through an ML Kit barcode scanner; the first barcode
 * decoded is stored in the database, and the app then opens BarcodeActivity. Options come from the
 * "ScannerPrefs" SharedPreferences in both onCreate and onResume. onResume rebuilds the scanner
 * when the format mask changes and rebinds the camera so new resolution settings apply.
 * getLastLocation fills two location strings that are read later, when a barcode is saved, and
 * geocoding runs on its own executor. The isProcessing flag lets only one frame at a time wait for
 * or undergo scanning; every other frame is closed at once.
 */
package com.quadatix.scanner.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Image;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.TorchState;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quadatix.scanner.R;
import com.quadatix.scanner.db.DatabaseHelper;
import com.quadatix.scanner.db.ScannedBarcode;
import com.quadatix.scanner.utils.BarcodeUtils;
import com.quadatix.scanner.utils.EdgeToEdgeHelper;
import com.quadatix.scanner.utils.Geocoding;
import com.quadatix.scanner.utils.YuvToRgbConverter;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.button.MaterialButton;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScanActivity extends AppCompatActivity {

    /**
     * Matched against requestCode in onRequestPermissionsResult to recognise the reply to
     * requestPermissions.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 101;

    private PreviewView previewView;
    private ExecutorService cameraExecutor;
    private BarcodeScanner barcodeScanner;
    private FusedLocationProviderClient fusedLocationClient;
    private DatabaseHelper databaseHelper;
    private ProcessCameraProvider cameraProvider;
    private Camera camera;

    /**
     * These three flags come from preferences and default to true. They decide whether a saved
     * barcode gets a timestamp, a JPEG file and a resolved location.
     */
    private boolean saveTime;
    private boolean savePicture;
    private boolean saveLocation;

    /**
     * Delay in milliseconds between accepting a frame and running the scanner on it. It is passed
     * straight to Handler.postDelayed.
     */
    private int antiBlurBuffer;
    /**
     * Index into resolutionSizes, read from the "resolution_index" preference.
     */
    private int selectedResolutionIndex;

    /**
     * Single thread, so geocoding lookups run one after another. onDestroy stops it with
     * shutdownNow.
     */
    private final ExecutorService geocodingExecutor = Executors.newSingleThreadExecutor();

    /**
     * These strings are written on the main thread and copied into each ScannedBarcode. When
     * location saving is off they hold "0, 0" and "----".
     */
    private String locationCoordinates = "";
    private String plainLocation = "";

    /**
     * Starts at -1 to mean no scanner has been built yet. The barcodeScanner null check in
     * updateBarcodeScanner forces the first build anyway.
     */
    private int scannerFormats = -1;

    private boolean isFlashOn = false;

    /**
     * ML Kit barcode format mask produced by BarcodeUtils.getIntCheckedBarCodeFormat from the
     * user's choices.
     */
    private int intCheckedBarCodeFormat = 0;

    /**
     * Six 16:9 target sizes for the analysis stream. The chosen one is only a request:
     * ResolutionStrategy picks the closest size the camera supports.
     */
    private Size[] resolutionSizes = {new Size(480, 270),new Size(640, 360),new Size(960, 540), new Size(1280, 720), new Size(1920, 1080),new Size(2560, 1440)};

    /**
     * Volatile because the analyzer thread reads and sets it while the scanner's complete listener
     * clears it on the main thread.
     */
    private volatile boolean isProcessing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        EdgeToEdgeHelper.enableForView(this, findViewById(R.id.button_container), false, true);

        // Must run before any camera binding, because bindPreview reads selectedResolutionIndex
        // and the scan path reads the save flags.
        getOptions();

        previewView = findViewById(R.id.previewView);
        cameraExecutor = Executors.newSingleThreadExecutor();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        databaseHelper = DatabaseHelper.getInstance(this);

        // Without both permissions the system dialog is shown. Location is fetched only once the
        // grant arrives, in onRequestPermissionsResult or on a later onResume.
        if (!hasPermissions()) {
            requestPermissions();
        } else {
            initializeCamera();
            getLastLocation();
        }

        MaterialButton flashButton = findViewById(R.id.flash_button);
        flashButton.setOnClickListener(v -> toggleFlashlight());

        Button menuButton = findViewById(R.id.menu_button);
        menuButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, MenuActivity.class);
            startActivity(intent);
        });

        Button optionsButton = findViewById(R.id.options_button);
        optionsButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        });

    }

    /**
     * Registers an observer tied to this activity's lifecycle. The flash icon and isFlashOn then
     * follow the camera's real torch state, not the button presses.
     */
    private void observeFlashState() {
        if (camera != null) {
            // Observe the torch state to update the flash button icon
            camera.getCameraInfo().getTorchState().observe(this, state -> {
                // toggleFlashlight reads this value, so a press always flips whatever state the
                // camera last reported.
                isFlashOn = (state == TorchState.ON);
                MaterialButton flashButton = findViewById(R.id.flash_button);
                if (isFlashOn) {
                    flashButton.setIconResource(R.drawable.ic_flash_on);
                    Log.i("ScanActivity","FLASH ON");
                } else {
                    flashButton.setIconResource(R.drawable.ic_flash_off);
                    Log.i("ScanActivity","FLASH OFF");
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Apply updated settings
        getOptions(); // Reload options from SharedPreferences
        // Location saving may have been switched in the settings, so the stored place follows it.
        if (hasPermissions()) {
            getLastLocation();
        }

        // Check if format changed and recreate barcode scanner
        updateBarcodeScanner();

        // Re-bind preview and update flash state if necessary
        if (cameraProvider != null) {
            startCamera();  // Ensure camera is running with new settings
        } else {
            initializeCamera();
        }
    }

    private void initializeCamera() {
        // Only a warning is shown; camera initialisation still goes ahead.
        if (!hasPermission_Camera()) {
            Toast.makeText(this, "missing camera permission", Toast.LENGTH_SHORT).show();
        }
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        // The listener runs on the main executor, so cameraProvider is assigned and binding
        // happens on the UI thread. onCreate and onResume can both reach this before the provider
        // is set; bindPreview's unbindAll makes the repeated bind harmless.
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();
                startCamera();
            } catch (ExecutionException | InterruptedException e) {
                Log.e("ScanActivity", "Error initializing camera", e);
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void startCamera() {
        if (cameraProvider != null) {
            bindPreview(cameraProvider);  // Rebind preview with current options
        }
    }

    private void updateBarcodeScanner() {
        // Only recreate the barcode scanner if the format has changed
        if (barcodeScanner == null || scannerFormats != intCheckedBarCodeFormat) {
            if (barcodeScanner != null) {
                barcodeScanner.close();  // Close the old scanner
            }
            // Records the mask the live scanner was built with, for the next comparison.
            scannerFormats = intCheckedBarCodeFormat;
            BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(intCheckedBarCodeFormat)
                    .build();
            barcodeScanner = BarcodeScanning.getClient(options);
        }
    }

    private void getLastLocation() {
        if (saveLocation) {
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, location -> {
                        if (location != null) {
                            final double latitude = location.getLatitude();
                            final double longitude = location.getLongitude();
                            // Built with Java's default double-to-string conversion: latitude
                            // 52.37 and longitude 4.89 give "52.37, 4.89".
                            locationCoordinates = latitude + ", " + longitude;
                            // Placeholder shown until geocoding answers. It stays if Geocoding
                            // returns null.
                            plainLocation = "Unknown Location";

                            geocodingExecutor.execute(() -> {
                                String addressLine = Geocoding.getAddressLine(ScanActivity.this, latitude, longitude);
                                if (addressLine != null) {
                                    // Posts back to the main thread so plainLocation is written on
                                    // the same thread that writes it in getLastLocation.
                                    runOnUiThread(() -> plainLocation = addressLine);
                                }
                            });
                        }
                    });
        } else {
            locationCoordinates = "0, 0";
            plainLocation = "----";
        }
    }

    private void bindPreview(@NonNull ProcessCameraProvider cameraProvider) {
        Preview preview = new Preview.Builder().build();
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();

        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        Size selectedSize = resolutionSizes[selectedResolutionIndex];

        // FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER prefers the nearest larger supported size, then
        // the nearest smaller. KEEP_ONLY_LATEST drops frames that arrive while the analyzer still
        // holds one.
        ImageAnalysis imageAnalysis =
                new ImageAnalysis.Builder()
                        .setResolutionSelector(new ResolutionSelector.Builder().setResolutionStrategy(new ResolutionStrategy(selectedSize,ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER)).build())
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();
        // Analysis runs on the single cameraExecutor thread, so the isProcessing check and set in
        // processImageProxy never race each other.
        imageAnalysis.setAnalyzer(cameraExecutor, this::processImageProxy);

        // Unbind use cases before rebinding
        cameraProvider.unbindAll();

        // Bind use cases to camera
        camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis);

        //Observe the flash torch state
        observeFlashState();
    }

    /**
     * An accepted frame stays open through the antiBlurBuffer delay and the ML Kit call. Keeping
     * it open leaves mediaImage valid for saveImage, and the frame is closed only in the success
     * or failure listener. Frames that come in meanwhile are closed at once, because CameraX
     * delivers no new frame until the current one is closed.
     */
    private void processImageProxy(@NonNull ImageProxy imageProxy) {
        if (isProcessing) {
            imageProxy.close();
            return;
        }
        isProcessing = true;

        @SuppressLint("UnsafeOptInUsageError")
        Image mediaImage = imageProxy.getImage();
        if (mediaImage == null || barcodeScanner == null) {
            imageProxy.close();
            isProcessing = false;
            return;
        }

        InputImage image = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());
        // Captures the scanner current at this frame, because onResume may replace the
        // barcodeScanner field during the delay.
        BarcodeScanner scanner = barcodeScanner;

        // Use a Handler to introduce a delay before scanning the barcode
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            scanner.process(image)
                    .addOnSuccessListener(barcodes -> {
                        for (com.google.mlkit.vision.barcode.common.Barcode barcode : barcodes) {
                            String value = barcode.getRawValue();
                            String typeString = BarcodeUtils.getBarcodeFormatString(barcode.getFormat());
                            // Local time as year-month-day followed by 24-hour
                            // hours:minutes:seconds. The field is an empty string when time saving
                            // is off.
                            String date = saveTime ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()) : "";

                            // Save the barcode image if required
                            String imagePath = savePicture ? saveImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees(), barcode.getBoundingBox()) : "";

                            // Store the barcode in the database
                            ScannedBarcode scannedBarcode = new ScannedBarcode(-99, value, date, locationCoordinates, imagePath, plainLocation, typeString);
                            databaseHelper.insertScannedBarcode(scannedBarcode);

                            // Stop the camera and switch to the result activity
                            stopCameraAndShowResult();
                            // Only the first barcode in a frame is stored; any others detected in
                            // the same frame are ignored.
                            break; // Exit loop after processing the first barcode
                        }
                        // Closed after the loop so the frame stays valid while saveImage reads it.
                        imageProxy.close();
                    })
                    .addOnFailureListener(e -> {
                        Log.e("ScanActivity", "Barcode scan failed", e);
                        imageProxy.close();
                    })
                    .addOnCompleteListener(task -> isProcessing = false);
        }, antiBlurBuffer); // Delay in milliseconds
    }

    /**
     * Converts the YUV frame to a Bitmap, rotates it by the frame's rotation, and writes it as a
     * JPEG into the app's external files directory. Returns the absolute path, or null if
     * conversion, compression or writing fails.
     */
    private String saveImage(Image mediaImage, int rotationDegrees, Rect boundingBox) {
        Bitmap bitmap = YuvToRgbConverter.yuvToRgb(mediaImage);
        if (bitmap == null) {
            Log.e("ScanActivity", "Failed to convert Image to Bitmap");
            return null;
        }

        Bitmap rotatedBitmap = YuvToRgbConverter.rotateBitmap(bitmap, rotationDegrees);

        // Save the image to the app-specific external storage
        File file = new File(getExternalFilesDir(null), "barcode_" + System.currentTimeMillis() + ".jpg");

        SharedPreferences sharedPreferences = getSharedPreferences("ScannerPrefs", MODE_PRIVATE);
        // Read on every save, so a quality change in settings applies to the next picture without
        // restarting.
        int jpegQuality = sharedPreferences.getInt("jpeg_quality", SettingsActivity.DEFAULT_JPEG_SAVE_QUALITY);

        // try-with-resources closes the stream on every path, including the early null return
        // after a failed compress.
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out)) {
                Log.e("ScanActivity", "Failed to compress bitmap");
                return null;
            }
        } catch (IOException e) {
            Log.e("ScanActivity", "Error saving image", e);
            return null;
        }

        return file.getAbsolutePath();
    }

    /**
     * unbindAll stops both preview and analysis, so no further frames reach processImageProxy
     * before the result screen opens.
     */
    private void stopCameraAndShowResult() {
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }

        runOnUiThread(() -> {
            // Launch BarcodeActivity
            Intent intent = new Intent(ScanActivity.this, BarcodeActivity.class);
            // Tells BarcodeActivity that it was opened straight from a scan.
            intent.putExtra("from_scan_activity", true);
            startActivity(intent);
        });
    }

    private void toggleFlashlight() {
        if (camera != null) {
            // Toggle flash
            camera.getCameraControl().enableTorch(!isFlashOn);
        } else {
            Log.e("ScanActivity", "camera == null.");
        }
    }

    private void getOptions(){
        SharedPreferences sharedPref = getSharedPreferences("ScannerPrefs",MODE_PRIVATE);
        // Like the other preferences read here, this is reloaded on every onResume, so changes
        // made in SettingsActivity apply on return.
        antiBlurBuffer = sharedPref.getInt("anti_blur_buffer", SettingsActivity.DEFAULT_TIME_BUFFER);

        intCheckedBarCodeFormat = BarcodeUtils.getIntCheckedBarCodeFormat(this);

        selectedResolutionIndex = sharedPref.getInt("resolution_index", SettingsActivity.DEFAULT_SCREEN_RESOLUTION);

        savePicture = sharedPref.getBoolean("save_picture",true);
        saveLocation = sharedPref.getBoolean("save_location",true);
        saveTime = sharedPref.getBoolean("save_time",true);

    }

    /**
     * Both permissions are required; having camera access alone returns false.
     */
    private boolean hasPermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasPermission_Camera() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION
        }, PERMISSIONS_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, camera, is checked. Location access is then assumed when
        // getLastLocation runs.
        if (requestCode == PERMISSIONS_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
            getLastLocation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraExecutor != null) {
            cameraExecutor.shutdown();
        }
        // shutdownNow also interrupts a geocoding lookup in progress, so it cannot post back to a
        // destroyed activity.
        geocodingExecutor.shutdownNow();
        // Releases the ML Kit client built in updateBarcodeScanner.
        if (barcodeScanner != null) {
            barcodeScanner.close();
        }
    }
}
