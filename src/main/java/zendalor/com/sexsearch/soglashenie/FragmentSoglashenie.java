/*
 * Shows the same server text as a gate before registration, with accept and cancel buttons. The
 * User arrives through the arguments built by newInstance and is shared with a
 * SoglasheniePresenterImpl. Accept asks the presenter to resolve the user id, then replaces
 * super_container with RegisterFragment. Cancel goes back to FragmentStart. The text download is
 * tied to the view's lifetime through soglashenieSubscription.
 */
package zendalor.com.sexsearch.soglashenie;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.network.LoadAndWriteFIle;
import zendalor.com.sexsearch.network.Utils;
import zendalor.com.sexsearch.register.RegisterFragment;
import zendalor.com.sexsearch.start.BaseStartFragment;
import zendalor.com.sexsearch.start.FragmentStart;

import okhttp3.ResponseBody;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FragmentSoglashenie extends BaseStartFragment implements View.OnClickListener, SoglashenieView {
	private Button btnAcceptSogl, btnCancelSogl;
	private TextView txtSoglashenie;
	private ProgressBar prgsLoadSoglashenie;
	private SoglasheniePresenter soglasheniePresenter;
	private User user;
	private Subscription soglashenieSubscription;

	/**
	 * The user is stored as a Serializable under "user" and read back in onCreateView. Creating
	 * the fragment any other way leaves getArguments() null and the read there throws.
	 */
	public static FragmentSoglashenie newInstance(User user){
		Bundle args = new Bundle();
		args.putSerializable("user", user);
		FragmentSoglashenie fragmentSoglashenie = new FragmentSoglashenie();
		fragmentSoglashenie.setArguments(args);
		return fragmentSoglashenie;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_soglashenie, container, false);
		btnAcceptSogl = (Button)view.findViewById(R.id.accept_sogl);
		btnCancelSogl = (Button) view.findViewById(R.id.cancel_sogl);
		txtSoglashenie = (TextView)view.findViewById(R.id.soglashenie_text);
        prgsLoadSoglashenie = (ProgressBar)view.findViewById(R.id.progress_load_soglashenie);
        btnAcceptSogl.setOnClickListener(this);
		btnCancelSogl.setOnClickListener(this);

		user = (User)getArguments().getSerializable("user");
		// The presenter gets this same User instance, so the user id it sets is the one
		// RegisterFragment later receives.
		soglasheniePresenter = new SoglasheniePresenterImpl(this, user);

		String countryCode = getContext().getResources().getConfiguration().locale.getCountry().toLowerCase();
		prgsLoadSoglashenie.setVisibility(View.VISIBLE);
		// The lowercased country decides the stream: "ru" gets the Russian one, anything else the
		// English one.
		if(countryCode.equals("ru")){
			soglashenieSubscription = LoadAndWriteFIle.api.soglashenieStreamRu()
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
							txtSoglashenie.setText(s.replace("\r", "\n"));
							prgsLoadSoglashenie.setVisibility(View.INVISIBLE);
						}
					}, new Action1<Throwable>() {
						@Override
						public void call(Throwable throwable) {
							// The spinner is hidden before the error is handed to Utils, so it
							// clears even if that reporting throws.
							prgsLoadSoglashenie.setVisibility(View.INVISIBLE);
							Utils.chekIntetnerExeption(throwable, getContext());
						}
					});
		}else{
			soglashenieSubscription = LoadAndWriteFIle.api.soglashenieStreamEN()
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
							txtSoglashenie.setText(s.replace("\r", "\n"));
							prgsLoadSoglashenie.setVisibility(View.INVISIBLE);
						}
					}, new Action1<Throwable>() {
						@Override
						public void call(Throwable throwable) {
							prgsLoadSoglashenie.setVisibility(View.INVISIBLE);
							Utils.chekIntetnerExeption(throwable, getContext());
						}
					});
		}
		return view;
	}

	/**
	 * A text still loading is dropped with the view, so its callbacks never reach a dead screen.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		soglashenieSubscription.unsubscribe();
	}

	@Override
	public void onClick(View v) {
		// A sound plays for either button, according to the user's own setting, before the choice
		// is handled.
		playSound(user.isPlaySound());
		switch (v.getId()){
			case R.id.accept_sogl:
                // On the first-run path the presenter calls back from its background thread after
                // the id is generated. When the id is read from the file, the call back happens at
                // once on the click's thread.
                soglasheniePresenter.writeUserInfo(new SoglasheniePresenter.OnWriteUserInfo() {
                    @Override
                    public void onSuccessWriteUserInfo() {
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.super_container, RegisterFragment.newInstance(user))
                                .commit();
                    }

                    @Override
                    public void onErrorWriteUserInfo(String exception) {

                    }
                });
				break;
			case R.id.cancel_sogl:
				// Cancel rebuilds the start screen from the user's push token and VIP flag,
				// dropping this screen from super_container.
				getFragmentManager().beginTransaction()
						.replace(R.id.super_container, FragmentStart.newInstance(user.getPushToken(), user.isVip()))
						.commit();
				break;
		}
	}

	@Override
	public void showSuccesLoadSoglashenie(String sogl) {
	}
}
