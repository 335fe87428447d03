/*
 * Shows one onboarding page: newInstance stores the page index in the fragment arguments, and
 * onCreateView reads it back to pick a title, a subtitle and a looping raw video from three
 * parallel lists indexed the same way.
 */
package cl.solrotec.isci.transportinspector.onboarding;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import cl.solrotec.isci.transportinspector.R;

public class OnboardingPageFragment extends Fragment {

    Integer[] titleIds = new Integer[] {
            R.string.onboarding_title_1,
            R.string.onboarding_title_2,
            R.string.onboarding_title_3
    };

    Integer[] subtitleIds = new Integer[] {
            R.string.onboarding_subtitle_1,
            R.string.onboarding_subtitle_2,
            R.string.onboarding_subtitle_3
    };

    public static OnboardingPageFragment newInstance(int sectionNumber) {
        OnboardingPageFragment fragment = new OnboardingPageFragment();
        Bundle args = new Bundle();
        // Kept in the arguments Bundle, so the index survives the system recreating the fragment;
        // the key must match the one read in onCreateView.
        args.putInt("Section number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs an attached activity for the package name, which holds when it is called from
     * onCreateView.
     */
    private String[] getVideoUris() {
        return new String[] {
                "android.resource://" + getActivity().getPackageName() + "/" + R.raw.onboarding_1,
                "android.resource://" + getActivity().getPackageName() + "/" + R.raw.onboarding_2,
                "android.resource://" + getActivity().getPackageName() + "/" + R.raw.onboarding_3
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.activity_onboarding_fragment, container, false);
        Bundle args = getArguments();

        // Must be 0 to 2; any other value indexes past the three-element arrays and throws.
        int index = args.getInt("Section number");

        TextView title = root.findViewById(R.id.onboarding_page_title);
        TextView subtitle = root.findViewById(R.id.onboarding_page_subtitle);

        title.setText(getText(titleIds[index]));
        subtitle.setText(getText(subtitleIds[index]));

        VideoView videoView = root.findViewById(R.id.onboarding_gif_view);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Looping is set once the player is prepared and playback starts right away, so
                // the clip repeats without any controls.
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        });

        videoView.setVideoURI(Uri.parse(getVideoUris()[index]));

        return root;
    }
}
