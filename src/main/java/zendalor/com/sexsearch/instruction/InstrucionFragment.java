/*
 * Shows an instruction screen whose picture and caption depend on the user passed in its
 * arguments, then passes that same user on to the location screen. The user has to be stored under
 * the "user" key, as newInstance does. onCreateView reads the user back and picks the picture and
 * text by sex. The button click plays a sound and replaces the super_container contents with
 * LocationFragment.
 */
package zendalor.com.sexsearch.instruction;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import zendalor.com.sexsearch.R;
import zendalor.com.sexsearch.User;
import zendalor.com.sexsearch.location.LocationFragment;
import zendalor.com.sexsearch.start.BaseStartFragment;

public class InstrucionFragment extends BaseStartFragment {
    private Button nextInstruction;
    private User user;
    private CircularTextView txtCircle;
    private ImageView imgSex;
    private TextView txtSex;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_instruction, container, false);
        nextInstruction = (Button) v.findViewById(R.id.nextInstruction);
        imgSex = (ImageView) v.findViewById(R.id.img_for_sex);
        txtSex = (TextView) v.findViewById(R.id.text_for_sex);
        // This needs the arguments set by newInstance; without them getArguments() returns null
        // and this line throws.
        user = (User) getArguments().getSerializable("user");
        // A sex of "1" shows the male map with the female caption; any other value, including "0",
        // takes the else branch.
        if(user.getSex().equals("1")){
            imgSex.setBackgroundResource(R.drawable.map_for_male);
            txtSex.setText(getString(R.string.show_system) + " " + getString(R.string.female) + getString(R.string.meeting));
        }else {
            imgSex.setBackgroundResource(R.drawable.map_for_female);
            txtSex.setText(getString(R.string.show_system) + " " + getString(R.string.male) + getString(R.string.meeting));
        }

        nextInstruction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(user.isPlaySound());
                // This is a replace with no addToBackStack, so Back does not return to this screen
                // from the location step.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.super_container, LocationFragment.newInstance(user)).commit();
            }
        });
        return v;
    }

    public static InstrucionFragment newInstance(User user) {
        Bundle args = new Bundle();
        args.putSerializable("user", user);
        InstrucionFragment fragment = new InstrucionFragment();
        fragment.setArguments(args);
        return fragment;
    }


}
