package zendalor.com.sexsearch.ankets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import zendalor.com.sexsearch.Phone;
import zendalor.com.sexsearch.R;

/**
 * The profiles pager of the phone's AnketsActivity, read and flipped as a user sees and swipes it.
 */
class Pages {
    static ViewPager pager(Phone phone) {
        return phone.top(AnketsActivity.class).findViewById(R.id.pager);
    }

    static int count(Phone phone) {
        return pager(phone).getAdapter().getCount();
    }

    /**
     * The page at that index (it must be one the pager keeps: the shown one or a neighbour).
     */
    static View page(Phone phone, int index) {
        return ((FragmentPagerAdapter) pager(phone).getAdapter()).getItem(index).getView();
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Flips to that page as a swipe does: the pager scrolls there over the frames the screen
     * draws, and comes to rest.
     */
    static void flipTo(Phone phone, int index) {
        ViewPager pager = pager(phone);
        int[] state = {-1};
        ViewPager.OnPageChangeListener rest = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int newState) {
                state[0] = newState;
            }
        };
        pager.addOnPageChangeListener(rest);
        pager.setCurrentItem(index, true);
        Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        phone.waitFor("the pager to rest", () -> {
            phone.top().getWindow().getDecorView().draw(new Canvas(frame));
            return state[0] == ViewPager.SCROLL_STATE_IDLE;
        });
        pager.removeOnPageChangeListener(rest);
    }
}
