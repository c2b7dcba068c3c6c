/*
 * Page showing one profile: its photo, name, and online or last-seen status, read from the Bundle
 * arguments that newInstance fills. Each view creation builds an AnketaPresenterImpl for that
 * profile and the current user. Tapping the report icon plays a click sound and opens a yes/no
 * dialog. Answering yes sends the report through the presenter. Errors are passed to Utils to
 * handle, and success needs no work here because the presenter posts the ban event that removes
 * the profile from the list.
 */
package zendalor.com.sexsearch.ankets.fragment_anket;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;

import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.ankets.Anketa;
import zendalor.com.sexsearch.eventbus.BusProvider;
import zendalor.com.sexsearch.eventbus.EventForService;
import zendalor.com.sexsearch.network.Config;
import zendalor.com.sexsearch.network.Utils;

public class AnketaParallaxFragment extends Fragment implements
        AnketaView,
        View.OnClickListener {

    private ImageView imgViewOffOnline;
    private ImageView imgReportUser;
    private TextView txtOnline;
    private TextView txtUserAnketName;
    private AnketaParallaxAdapter photoAdapter;

    private AnketaPresenter anketaPresenter;

    private Anketa anketa;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires arguments set by newInstance, since both the profile and the user are read from
        // them.
        anketa = (Anketa) getArguments().getSerializable("anketa");

        View v = inflater.inflate(R.layout.fragment_parallax_anket, container, false);
        imgViewOffOnline = (ImageView) v.findViewById(R.id.off_or_online);
        imgReportUser = (ImageView) v.findViewById(R.id.report_user);

        txtOnline = (TextView) v.findViewById(R.id.text_online);
        txtUserAnketName = (TextView) v.findViewById(R.id.user_anket_name_txt);
        ImageView image = (ImageView) v.findViewById(R.id.image_anket);

        // The photo URL is the server base plus "/avatars/" plus the profile's photo file name.
        Picasso.with(getContext())
                .load(Config.BASE_URL + "/avatars/" + anketa.getAnketPhoto())
                .into(image);


        if (anketa.isOnline()) {
            txtOnline.setText("Online");
            imgViewOffOnline.setImageResource(R.drawable.img_online);

        } else {
            // An offline label carries a relative time built by Utils from the last-online value.
            txtOnline.setText("Offline " + Utils.timeAgoString(anketa.getAnketLastTimeOnline(), getActivity()));
            imgViewOffOnline.setImageResource(R.drawable.img_offline);
        }

        txtUserAnketName.setText(anketa.getUserName());

        // The presenter receives the same deserialized profile that the view is drawn from.
        anketaPresenter = new AnketaPresenterImpl(anketa, (User)getArguments().getSerializable("user"), this);

        imgReportUser.setOnClickListener(this);

        return v;
    }

    public void setAdapter(AnketaParallaxAdapter anketAdapter) {
        this.photoAdapter = anketAdapter;
    }


    /**
     * Both objects are stored with putSerializable, so the fragment can rebuild its page from the
     * arguments alone.
     */
    public static AnketaParallaxFragment newInstance(Anketa anketa, User user) {

        Bundle args = new Bundle();
        args.putSerializable("anketa", anketa);
        args.putSerializable("user", user);

        AnketaParallaxFragment fragment = new AnketaParallaxFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void succesSendReport() {

    }

    @Override
    public void errorSendReport(Throwable throwable) {
        Utils.chekIntetnerExeption(throwable, getContext());
    }

    @Override
    public void onClick(View v) {
        // The click sound event is posted for every click, before the switch on the view id.
        BusProvider.getInstance().post(new EventForService("playClick"));
        switch (v.getId()) {
            case R.id.report_user:
                new MaterialDialog.Builder(getContext())
                        .content(getString(R.string.text_report))
                        .positiveText(getString(R.string.yes))
                        .negativeText(getString(R.string.no))
                        .positiveColor(getResources().getColor(R.color.colorBackground))
                        .negativeColor(getResources().getColor(R.color.colorBackground))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Ids come from the presenter: the shown profile is the reported
                                // one, and the current user is the reporter.
                                anketaPresenter.sendReport(
                                        anketaPresenter.getAnketa().getUserId(),
                                        anketaPresenter.getUser().getUserId()
                                );
                            }
                        }).show();
                break;
        }
    }
}
