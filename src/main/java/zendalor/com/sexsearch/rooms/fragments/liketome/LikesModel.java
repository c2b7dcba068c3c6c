/*
 * Contract for fetching the profiles that liked a user while excluding banned ids, with the result
 * or the error delivered to an OnLoadAnketSucces callback.
 */
package zendalor.com.sexsearch.rooms.fragments.liketome;

import zendalor.com.sexsearch.ankets.Anketa;

import java.util.List;

public interface LikesModel {
    void loadAnket(String userId, List<String> usersBan, OnLoadAnketSucces onLoadAnketSucces);

    interface OnLoadAnketSucces {
        void onLoadAnketSucces(List<Anketa> anketas);

        void onLoadAnketError(Throwable throwable);
    }

}
