package ch.penta.securebox.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ch.penta.securebox.AppState;
import ch.penta.securebox.R;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

/**
 * Picks images (SELECT_MODE 1) or videos (SELECT_MODE 2) from the device's media store, newest
 * first. The absolute paths of the picked files go to AppState.selectedFiles, or, with
 * IS_STARTED_FOR_RESULT, back to the caller as the RESULT_DATA string list.
 */
public class CustomGalleryActivity extends AppCompatActivity {

    private final ArrayList<String> mediaPaths = new ArrayList<>();
    /** Picked paths in the order they were tapped */
    private final ArrayList<String> selectedPaths = new ArrayList<>();
    private boolean startedForResult;

    private void loadMedia(Uri uri) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = getContentResolver().query(uri, projection, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                mediaPaths.add(cursor.getString(0));
            }
        }
    }

    private void onDoneClicked(View view) {
        if (startedForResult) {
            Intent data = new Intent();
            data.putStringArrayListExtra("RESULT_DATA", new ArrayList<>(selectedPaths));
            setResult(RESULT_OK, data);
        } else {
            AppState.getInstance().selectedFiles = new ArrayList<>(selectedPaths);
        }
        finish();
    }

    private void onCloseClicked(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_gallery);
        boolean videos = getIntent().getIntExtra("SELECT_MODE", 1) == 2;
        startedForResult = getIntent().getBooleanExtra("IS_STARTED_FOR_RESULT", false);

        TextView title = findViewById(R.id.custom_gallery_title);
        title.setText(videos ? R.string.custom_gallery_videos : R.string.custom_gallery_images);
        findViewById(R.id.custom_gallery_close).setOnClickListener(this::onCloseClicked);
        findViewById(R.id.custom_gallery_done).setOnClickListener(this::onDoneClicked);

        loadMedia(videos ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        RecyclerView grid = findViewById(R.id.custom_gallery_grid);
        grid.setLayoutManager(new GridLayoutManager(this, 3));
        grid.setAdapter(new GalleryAdapter());
    }

    /**
     * One cell a file: its thumbnail and a check box that a tap on the cell toggles.
     */
    private class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.CellHolder> {

        class CellHolder extends RecyclerView.ViewHolder {
            final ImageView image;
            final CheckBox check;

            CellHolder(View view) {
                super(view);
                image = view.findViewById(R.id.custom_gallery_item_image);
                check = view.findViewById(R.id.custom_gallery_item_check);
            }
        }

        @NonNull
        @Override
        public CellHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_gallery_item, parent, false);
            return new CellHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CellHolder holder, int position) {
            String path = mediaPaths.get(position);
            Glide.with(CustomGalleryActivity.this).load(new File(path)).centerCrop().into(holder.image);
            holder.check.setChecked(selectedPaths.contains(path));
            holder.itemView.setOnClickListener(v -> {
                if (selectedPaths.contains(path)) {
                    selectedPaths.remove(path);
                } else {
                    selectedPaths.add(path);
                }
                holder.check.setChecked(selectedPaths.contains(path));
            });
        }

        @Override
        public int getItemCount() {
            return mediaPaths.size();
        }
    }
}
