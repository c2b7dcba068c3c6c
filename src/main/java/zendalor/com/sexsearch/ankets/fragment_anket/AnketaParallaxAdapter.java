/*
 * Holds the profile pages as fragments in a list, with a parallel list of item ids. add and remove
 * change both lists at the same index and then call notifyDataSetChanged. The pager then asks
 * getItemPosition whether each live fragment is still present, and uses getItemId to find a page's
 * fragment. setPager is optional, and only remove uses the pager.
 */
package zendalor.com.sexsearch.ankets.fragment_anket;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of profiles. Each page keeps its own item id, so removing one shifts the later pages
 * without mixing them up.
 */
public class AnketaParallaxAdapter extends FragmentPagerAdapter {
    /**
     * Index i of this list and index i of ids describe the same page, so both lists must always
     * change together.
     */
    private final List<AnketaParallaxFragment> fragments = new ArrayList<>();
    private final List<Long> ids = new ArrayList<>();
    /**
     * Only ever incremented, so no two pages added to one adapter share an id. After pages 0, 1
     * and 2, the next page gets id 3 even if page 1 was removed.
     */
    private long nextId;
    private ViewPager pager;

    public AnketaParallaxAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void setPager(ViewPager pager) {
        this.pager = pager;
    }

    public void add(AnketaParallaxFragment fragment) {
        // Gives the fragment a reference back to this adapter before the fragment is listed.
        fragment.setAdapter(this);
        fragments.add(fragment);
        ids.add(nextId++);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        fragments.remove(position);
        ids.remove(position);
        notifyDataSetChanged();
        if (pager != null && !fragments.isEmpty()) {
            // The pager keeps the same index, clamped to the new last page. With three pages,
            // removing index 2 leaves two pages and selects index 1. Nothing is selected once the
            // list is empty.
            pager.setCurrentItem(Math.min(position, fragments.size() - 1), false);
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ids.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        int position = fragments.indexOf(object);
        // A fragment that is no longer listed reports POSITION_NONE, so the pager drops its page
        // instead of keeping it at its old index.
        return position >= 0 ? position : PagerAdapter.POSITION_NONE;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
