/*
 * Shows a text streamed from the server with a loading spinner and a back button. The device's
 * locale country picks soglashenieStreamRu or soglashenieStreamEN. The response body is turned
 * into strings by LoadAndWriteFIle.events and written into the TextView. The one Subscription
 * opened in onCreateView is the one released in onDestroyView, so each view creation starts its
 * own download.
 */
package zendalor.com.sexsearch.settings.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.eventbus.BusProvider;
import zendalor.com.sexsearch.network.LoadAndWriteFIle;
import zendalor.com.sexsearch.network.Utils;

import okhttp3.ResponseBody;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class UsloviaIspolzovaniaFragment extends Fragment{
	private TextView txtSogl;
	private ProgressBar progressLoadSoglashenie;
    private ImageView imgBack;
    /**
     * Assigned in both locale branches of onCreateView, so it is set by the time onDestroyView
     * unsubscribes it.
     */
    private Subscription subscription;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_uslovia_soglashenia, container, false);
		txtSogl = (TextView) view.findViewById(R.id.settings_soglashenie_text);
        imgBack = (ImageView)view.findViewById(R.id.img_back);
        progressLoadSoglashenie = (ProgressBar)view.findViewById(R.id.progress_load_soglashenie);
        // The spinner stays visible until the text arrives or the download fails.
        progressLoadSoglashenie.setVisibility(View.VISIBLE);

        // Only the country is checked, not the language: a country "RU" lowercases to "ru" and
        // picks the Russian stream, while any other country, empty included, falls to the English
        // one.
        if(getContext().getResources().getConfiguration().locale.getCountry().toLowerCase().equals("ru")){
            // subscribeOn(io) runs the request and stream reading off the main thread;
            // observeOn(mainThread) brings each result back so the views can be touched.
            subscription = LoadAndWriteFIle.api.soglashenieStreamRu()
                    .flatMap(new Func1<ResponseBody, Observable<String>>() {
                        @Override
                        public Observable<String> call(ResponseBody responseBody) {
                            // The body's source is handed to LoadAndWriteFIle.events, and the
                            // chain continues with whatever strings it emits.
                            return LoadAndWriteFIle.events(responseBody.source());
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String s) {
                            // Each emitted string replaces the whole text, so the last emission is
                            // what stays shown; "a\r\nb" becomes "a\n\nb" because every carriage
                            // return turns into a newline.
                            txtSogl.setText(s.replace("\r", "\n"));
                            progressLoadSoglashenie.setVisibility(View.INVISIBLE);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // Network failures are reported through Utils with the current
                            // context, then the spinner is hidden so it does not spin forever.
                            Utils.chekIntetnerExeption(throwable, getContext());
                            progressLoadSoglashenie.setVisibility(View.INVISIBLE);
                        }
                    });
        }else{
            subscription = LoadAndWriteFIle.api.soglashenieStreamEN()
                    .flatMap(new Func1<ResponseBody, Observable<String>>() {
                        @Override
                        public Observable<String> call(ResponseBody responseBody) {
                            return LoadAndWriteFIle.events(responseBody.source());
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String s) {
                            txtSogl.setText(s.replace("\r", "\n"));
                            progressLoadSoglashenie.setVisibility(View.INVISIBLE);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Utils.chekIntetnerExeption(throwable, getContext());
                            progressLoadSoglashenie.setVisibility(View.INVISIBLE);
                        }
                    });
        }
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "playClick" event is posted on the bus before leaving, so its subscribers
                // hear it while this screen is still attached.
                BusProvider.getInstance().post("playClick");
                getActivity().onBackPressed();
            }
        });
		return view;
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // the text is fetched again when the view is created again
        subscription.unsubscribe();
    }
}
