/*
 * View contract driven by the presenter: showLikes with the loaded list, or showError with the
 * failure.
 */
package zendalor.com.sexsearch.rooms.fragments.liketome;

import zendalor.com.sexsearch.ankets.Anketa;

import java.util.List;

public interface LikesView {
    void showLikes(List<Anketa> anketas);

    void showError(Throwable throwable);
}
