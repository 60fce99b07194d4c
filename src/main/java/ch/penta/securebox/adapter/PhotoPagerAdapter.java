/*
 * Builds one slide fragment per image in AppState.viewerImages, each created from that map's
 * "path" value.
 */
package ch.penta.securebox.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import ch.penta.securebox.AppState;
import ch.penta.securebox.fragment.PhotoViewerSlideFragment;

public class PhotoPagerAdapter extends FragmentStatePagerAdapter {

    private int selectedIndex;
    /**
     * Bytes handed unchanged to every slide. Only the slide at selectedIndex is flagged as
     * selected, e.g. with selectedIndex 2 only page 2 gets true.
     */
    private byte[] imageData;

    public PhotoPagerAdapter(FragmentManager manager, int selectedIndex, byte[] imageData) {

        super(manager);

        this.selectedIndex = selectedIndex;
        this.imageData = imageData;
    }

    @Override
    public int getCount() {

        return AppState.getInstance().viewerImages.size();
    }

    @Override
    public Fragment getItem(int position) {

        return PhotoViewerSlideFragment.newInstance(AppState.getInstance().viewerImages.get(position).get("path"), position == selectedIndex, imageData);
    }

}
