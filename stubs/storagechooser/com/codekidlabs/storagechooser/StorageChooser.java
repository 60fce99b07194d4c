// Stand-in for storage-chooser 2.0.4 com.codekidlabs.storagechooser.StorageChooser (JitPack only, not served
// by Maven Central). show() opens a plain AlertDialog listing the folders of the device storage (the external
// storage root, or the app's external files folder when that root can't be listed); tapping a folder enters
// it, ".." goes back up, the select button hands the shown folder's path to the OnSelectListener and the
// create button (allowAddFolder) makes a sub-folder. It only chooses folders.
package com.codekidlabs.storagechooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StorageChooser {

    public interface OnSelectListener {
        void onSelect(String path);
    }

    /** The dialog's colours: entry 0 the header, 5 the select label, 6 the cancel label, 12 the create label. */
    public static class Theme {

        private int[] scheme = new int[16];

        public Theme(Context context) {
            TypedValue accent = new TypedValue();
            boolean resolved = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                    && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT && accent.type <= TypedValue.TYPE_LAST_COLOR_INT;
            Arrays.fill(scheme, resolved ? accent.data : Color.DKGRAY);
        }

        public int[] getDefaultScheme() {
            return scheme.clone();
        }

        public void setScheme(int[] scheme) {
            this.scheme = scheme;
        }
    }

    public static class Builder {

        private final StorageChooser chooser = new StorageChooser();

        public Builder withActivity(Activity activity) {
            chooser.activity = activity;
            return this;
        }

        /** The stand-in shows a plain AlertDialog, so it needs no fragment manager. */
        public Builder withFragmentManager(FragmentManager fragmentManager) {
            return this;
        }

        public Builder withMemoryBar(boolean memoryBar) {
            chooser.memoryBar = memoryBar;
            return this;
        }

        public Builder withContent(Content content) {
            chooser.content = content;
            return this;
        }

        /** Without a custom path only the storage root itself can be selected. */
        public Builder allowCustomPath(boolean allowCustomPath) {
            chooser.allowCustomPath = allowCustomPath;
            return this;
        }

        public Builder allowAddFolder(boolean allowAddFolder) {
            chooser.allowAddFolder = allowAddFolder;
            return this;
        }

        /** The stand-in only chooses folders ("dir"), whatever the type. */
        public Builder setType(String type) {
            return this;
        }

        public Builder setTheme(Theme theme) {
            chooser.theme = theme;
            return this;
        }

        public StorageChooser build() {
            return chooser;
        }
    }

    private Activity activity;
    private boolean memoryBar;
    private Content content;
    private boolean allowCustomPath;
    private boolean allowAddFolder;
    private Theme theme;
    private OnSelectListener listener;

    private File root;
    private File current;
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView header;

    private StorageChooser() {
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public void show() {
        // Only one storage root is offered, where the library's overview lists each mounted
        // volume, SD cards included.
        root = Environment.getExternalStorageDirectory();
        if (root.listFiles() == null)
            root = activity.getExternalFilesDir(null);

        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        header = new TextView(activity);
        header.setBackgroundColor(theme.scheme[0]);
        header.setTextColor(Color.WHITE);
        header.setPadding(padding, padding, padding, padding);

        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> open(entries.get(position)));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setCustomTitle(header)
                .setView(list)
                .setPositiveButton(content.selectLabel, (dialog, which) -> listener.onSelect(current.getAbsolutePath()))
                .setNegativeButton(content.cancelLabel, null);
        if (allowAddFolder)
            builder.setNeutralButton(content.createLabel, null);
        AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(theme.scheme[5]);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(theme.scheme[6]);
        if (allowAddFolder) {
            Button create = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            create.setTextColor(theme.scheme[12]);
            // Set after show() so that the tap does not close the chooser.
            create.setOnClickListener(v -> askFolderName());
        }
        open(root);
    }

    private void open(File folder) {
        current = folder;
        entries.clear();
        adapter.clear();
        if (!folder.equals(root)) {
            entries.add(folder.getParentFile());
            adapter.add("..");
        }
        File[] children = allowCustomPath ? folder.listFiles(File::isDirectory) : null;
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                entries.add(child);
                adapter.add(child.getName());
            }
        }

        String text = content.overviewHeading + "\n" + content.internalStorageText
                + folder.getAbsolutePath().substring(root.getAbsolutePath().length());
        // Free and total space are shown as text, where the library draws a memory bar.
        if (memoryBar)
            text += "\n" + Formatter.formatShortFileSize(activity, folder.getFreeSpace())
                    + " / " + Formatter.formatShortFileSize(activity, folder.getTotalSpace());
        header.setText(text);
    }

    private void askFolderName() {
        EditText name = new EditText(activity);
        name.setHint(content.textfieldHintText);
        new AlertDialog.Builder(activity)
                .setTitle(content.createLabel)
                .setView(name)
                .setPositiveButton(content.createLabel, (dialog, which) -> {
                    boolean created = new File(current, name.getText().toString().trim()).mkdir();
                    Toast.makeText(activity, created ? content.folderCreatedToastText : content.folderErrorToastText, Toast.LENGTH_SHORT).show();
                    open(current);
                })
                .setNegativeButton(content.cancelLabel, null)
                .show();
    }
}
