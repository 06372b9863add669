/*
 * Binds a list of ScannedBarcode records to barcode_item rows in a RecyclerView and wires each
 * row's taps. onCreateViewHolder inflates a row, whose ViewHolder caches the child views, and
 * onBindViewHolder fills them from the record at that position. Tapping the value copies it and
 * opens it when it is an http(s) link, and tapping either location field opens a map query.
 * Tapping elsewhere opens BarcodeActivity with the record's id.
 */
package com.quadatix.scanner.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quadatix.scanner.R;
import com.quadatix.scanner.db.ScannedBarcode;
import com.quadatix.scanner.utils.IntentUtils;

import java.util.ArrayList;

public class BarcodeAdapter extends RecyclerView.Adapter<BarcodeAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, so getItemCount and binding read the list's current contents.
     */
    private ArrayList<ScannedBarcode> barcodeList;
    /**
     * Used only to launch BarcodeActivity from row taps; the other actions use the row view's own
     * context.
     */
    private Context context;

    public BarcodeAdapter(ArrayList<ScannedBarcode> barcodeList, Context context) {
        this.barcodeList = barcodeList;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.barcode_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ScannedBarcode barcode = barcodeList.get(position);
        holder.valueTextView.setText(barcode.getValue());
        Linkify.addLinks(holder.valueTextView, Linkify.WEB_URLS);
        holder.valueTextView.setLinkTextColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.holo_blue_light));
        holder.timestampTextView.setText(barcode.getTimestamp());
        holder.locationTextView.setText(barcode.getLocation());
        holder.barcodeFormat.setText(barcode.getBarcodeFormat().replace("_", " "));
        holder.plainLocation.setText(barcode.getPlainLocation());

        // Visibility is set on every path because holders are recycled; a reused row that showed
        // an image would otherwise keep it. A null path, or a file BitmapFactory cannot decode,
        // hides the image. Decoding runs synchronously on each bind.
        if (barcode.getImagePath() != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(barcode.getImagePath());
            if (bitmap != null) {
                holder.barcodeImageView.setImageBitmap(bitmap);
                holder.barcodeImageView.setVisibility(View.VISIBLE);
            } else {
                holder.barcodeImageView.setVisibility(View.GONE);
            }
        } else {
            holder.barcodeImageView.setVisibility(View.GONE);
        }

        // Reads the value back from the view, copies it first, and then opens it only if it is an
        // http(s) URL.
        holder.valueTextView.setOnClickListener(v -> {
            String value = holder.valueTextView.getText().toString();
            copyToClipboard(holder.itemView.getContext(), value);
            openLinkIfURL(holder.itemView.getContext(), value);
        });

        holder.locationTextView.setOnClickListener(v -> goOpenMaps(barcode, holder));
        holder.plainLocation.setOnClickListener(v -> goOpenMaps(barcode, holder));

        holder.itemView.setOnClickListener(v -> {
            // Open BarcodeActivity to show detailed info
            Intent intent = new Intent(context, BarcodeActivity.class);
            intent.putExtra("id", barcode.getId());
            context.startActivity(intent);
        });
    }

    /**
     * Wraps the stored location as an encoded geo search query, e.g. "48.85,2.35" becomes
     * "geo:0,0?q=48.85%2C2.35", and targets Google Maps first. A null or empty location does
     * nothing.
     */
    private void goOpenMaps(ScannedBarcode scannedBarcode, ViewHolder holder) {
        String locationUrl = scannedBarcode.getLocation();
        if (locationUrl == null || locationUrl.isEmpty()) return;

        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(locationUrl));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");

        if (mapIntent.resolveActivity(holder.itemView.getContext().getPackageManager()) == null) {
            // fall back to any app that handles the geo URI
            mapIntent.setPackage(null);
        }

        IntentUtils.startExternal(holder.itemView.getContext(), mapIntent);
    }

    private void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Barcode", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, "Code copied to clipboard", Toast.LENGTH_SHORT).show();
    }

    private void openLinkIfURL(Context context, String text) {
        if (text.startsWith("http://") || text.startsWith("https://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
            IntentUtils.startExternal(context, intent);
        }
    }

    @Override
    public int getItemCount() {
        return barcodeList.size();
    }

    /**
     * Looks up its child views once per inflated row, so each later bind reuses them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView barcodeImageView;
        public TextView valueTextView, timestampTextView, locationTextView, barcodeFormat, plainLocation;

        public ViewHolder(View itemView) {
            super(itemView);
            barcodeImageView = itemView.findViewById(R.id.barcode_image);
            valueTextView = itemView.findViewById(R.id.barcode_value);
            timestampTextView = itemView.findViewById(R.id.barcode_timestamp);
            locationTextView = itemView.findViewById(R.id.barcode_location);
            barcodeFormat = itemView.findViewById(R.id.barcode_format);
            plainLocation = itemView.findViewById(R.id.plain_location);
        }
    }
}
