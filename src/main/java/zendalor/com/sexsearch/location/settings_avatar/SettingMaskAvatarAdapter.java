/*
 * Shows a list of bitmaps in a RecyclerView with single selection. Each bitmap has a Model at the
 * same index that holds a selected flag. Tapping a row emits its bitmap through a subject and
 * marks only that row as selected, and binding draws a highlight background on the selected row.
 * Callers subscribe through getPositionClicks and can swap the images with setBitmaps.
 */
package zendalor.com.sexsearch.location.settings_avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import zendalor.com.sexsearch.R;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;

public class SettingMaskAvatarAdapter extends RecyclerView.Adapter<SettingMaskAvatarAdapter.ViewHolder> {

    private List<Bitmap> bitmapList;
    /**
     * Kept index-aligned with bitmapList, so the selection flag for position i is
     * modelList.get(i). It must be at least as long as bitmapList, or binding that position
     * throws.
     */
    private List<Model> modelList;
    /**
     * A PublishSubject only delivers a tap to observers that are subscribed when it happens;
     * earlier taps are not replayed.
     */
    private PublishSubject<Bitmap> onClickMask = PublishSubject.create();

    private Context mContext;
    public SettingMaskAvatarAdapter(List<Bitmap> bitmapList, Context context) {
        this.bitmapList = bitmapList;
        mContext = context;

        modelList = new ArrayList<>();

        for (Bitmap bitmap:bitmapList) {
            // Adds one unselected Model per bitmap, so both lists start at the same size.
            modelList.add(new Model());

        }
    }

    public void setBitmaps(List<Bitmap> bitmaps) {
        this.bitmapList = bitmaps;
        // Only grows modelList and never trims it, so existing flags keep their indexes. For
        // example, 3 models and 5 new bitmaps means 2 models are appended, while 5 models and 3
        // bitmaps leaves all 5.
        while (modelList.size() < bitmaps.size()) {
            modelList.add(new Model());
        }
        notifyDataSetChanged();
    }

    public class Model {

        private boolean isSelected = false;

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Пробуем надуть разметку item-а
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_mask_avatar, null);
        //создаем ViewHolder
        ViewHolder viewHolder = new ViewHolder(itemLayoutView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The click listener below captures this bind's model and bitmap, so a tap reports the
        // item shown at bind time.
        final Model model = modelList.get(position);
        final Bitmap bitmap = bitmapList.get(position);


        holder.maskImageView.setImageBitmap(bitmap);

        holder.maskImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bitmap is emitted before the selection flags change.
                onClickMask.onNext(bitmap);

                // Clears every flag and then sets the tapped one, so at most one row is selected.
                // notifyDataSetChanged then rebinds the visible rows so their backgrounds are
                // redrawn.
                for (Model item: modelList) {
                    item.setSelected(false);
                }

                model.setSelected(true);

                notifyDataSetChanged();
            }
        });

        // Both branches are needed because holders are recycled; without the null branch a reused
        // view would keep an earlier highlight.
        if (model.isSelected) holder.backFrameLayout.setBackground(mContext.getResources().getDrawable(R.drawable.select_mask_corner));

        else {
            holder.backFrameLayout.setBackground(null);
        }

    }


    @Override
    public int getItemCount() {
        // The count comes from bitmapList, because modelList can be longer after setBitmaps.
        return bitmapList.size();
    }



    public class ViewHolder extends RecyclerView.ViewHolder {



        ImageView maskImageView;
        FrameLayout backFrameLayout;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            maskImageView = (ImageView) itemLayoutView.findViewById(R.id.mask_image);
            backFrameLayout = (FrameLayout) itemLayoutView.findViewById(R.id.back_frame);
        }

    }


    /**
     * Exposes the subject as a plain Observable, so subscribers cannot push values into it.
     */
    public Observable<Bitmap> getPositionClicks() {
        return onClickMask.asObservable();
    }


}
