package zennoren.cursorr.fragments;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import zennoren.cursorr.R;

/*
*	    ViewPager (sliding) implementation for the single slides (on the help screen).
*	    Loads the titles, text and media from the res directory.
*/

public class SliderItemFragment extends Fragment
{
    // Global Attributes
    private static final String ARG_POSITION = "slider-position";
    private int position;

    // DataSet
    private static final int[] PAGE_TITLES =
    {
            R.string.welcome_1_title,
            R.string.welcome_2_title,
            R.string.welcome_3_title,
            R.string.welcome_4_title
    };

    private static final int[] PAGE_TEXT =
    {
            R.string.welcome_1_summary,
            R.string.welcome_2_summary,
            R.string.welcome_3_summary,
            R.string.welcome_4_summary
    };

    private static final int[] PAGE_IMAGE =
    {
            R.drawable.logo_256px,
            R.drawable.ic_slide_2,
            R.drawable.ic_slide_3,
            R.drawable.ic_slide_4
    };

    private static final int[] BG_IMAGE =
    {
            R.drawable.help_background_1,
            R.drawable.help_background_2,
            R.drawable.help_background_3,
            R.drawable.help_background_4
    };

    /*
        Returns new instance of Slider Fragment.
    */
    public static SliderItemFragment newInstance(int position)
    {
        // Create new instance of slider fragment.
        SliderItemFragment fragment = new SliderItemFragment();

        // Add arguments to bundle.
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);

        // Return instance.
        return fragment;
    }

    /*
        Reads the slide position from the fragment arguments.
    */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            position = getArguments().getInt(ARG_POSITION);
        }
    }

    /*
        Inflate (populate) the view object from the XML file and returns view object.
    */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome, container, false);
    }

    /*
        Initializes the fragments with the stored data.
    */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Load fragment data.
        super.onViewCreated(view, savedInstanceState);

        // Set background-Image
        view.setBackground(requireActivity().getDrawable(BG_IMAGE[position]));

        final TextView title = view.findViewById(R.id.textView);
        final TextView summary = view.findViewById(R.id.textView2);
        final ImageView image = view.findViewById(R.id.imageView);
        RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams)image.getLayoutParams();

        if(position == 0)
        {
            logoParams.width = dpToPx(250);
        }
        else
        {
            logoParams.width = dpToPx(350);
        }
        image.setLayoutParams(logoParams);
        summary.setMovementMethod(LinkMovementMethod.getInstance());

        // Setup References.
        title.setText(PAGE_TITLES[position]);
        summary.setText(PAGE_TEXT[position]);
        image.setImageResource(PAGE_IMAGE[position]);
    }

    /*
        Returns the dp value in px.
    */
    public int dpToPx(int dp)
    {
        return Math.round(dp * getActivity().getResources().getDisplayMetrics().density);
    }
}
