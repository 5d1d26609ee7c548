/*
 * Renders one onboarding page: the position from the arguments chooses the image and the
 * HTML-formatted title, and onResume fades in the title block and the next button. The next button
 * calls showNextPage on the parent, so this fragment must live inside OnboardingFragment. Because
 * the pager resumes only the current page, the fades and the click listener are set up again each
 * time the page becomes current.
 */
package com.galnevik.sellanor.gui.onboarding;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.sellanor.sellanor.R;

public class OnboardingVideoFragment extends Fragment {

    private final String TAG = OnboardingVideoFragment.class.getSimpleName();

    /**
     * Key under which the adapter stores the zero-based page position.
     */
    public static final String PAGE_POSITION_KEY = "video_name";

    private static final long VIDEO_REPEAT_DELAY = 3000L;

    private ImageView videoView;
    private ConstraintLayout titleLayout;
    private ConstraintLayout containerC;
    private TextView titleView;
    private Button nextBtn;
    private String path;
    private boolean isResumed = true;
    int pos = 0;
    private ImageView[] dots;
    private int dotsCount = 4;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.onboarding_item, container, false);
        containerC = v.findViewById(R.id.container);
        videoView = v.findViewById(R.id.videoView);
        titleView = v.findViewById(R.id.onboarding_title_lbl);
        titleLayout = v.findViewById(R.id.title_layout);
        nextBtn = v.findViewById(R.id.nextStepBtn);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        if(args != null){
            // Missing arguments leave pos at 0, which gives the first page.
            pos = args.getInt(PAGE_POSITION_KEY, 0);
        }

        path = "android.resource://"
                + this.getContext().getPackageName() + "/" ;
        Drawable drawable;
        // Position 0 gets a bold title; 1 and every other value use normal weight, and any value
        // above 1 shows the third page's image and text.
        if(pos == 0) {
            drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.onboarding_main_image_1, null);
            titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
            // The title strings carry HTML markup, which Html.fromHtml turns into styled spans.
            Spanned sp = Html.fromHtml(getString(R.string.onboarding_title_m_1));
            titleView.setText(sp);
        } else if(pos == 1) {
            drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.onboarding_main_image_2, null);
            titleView.setTypeface(titleView.getTypeface(), Typeface.NORMAL);
            Spanned sp = Html.fromHtml(getString(R.string.onboarding_title_2));
            titleView.setText(sp);
        } else {
            drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.onboarding_main_image_3, null);
            titleView.setTypeface(titleView.getTypeface(), Typeface.NORMAL);
            Spanned sp = Html.fromHtml(getString(R.string.onboarding_title_3));
            titleView.setText(sp);
        }

        
        drawPageSelectionIndicators(pos);
        Uri.parse(path);
        videoView.setImageDrawable(drawable);
    }

    @Override
    public void onResume() {
        super.onResume();

        isResumed = true;

        // The title starts fading in after 500 ms and takes 800 ms, ending at 1300 ms; the button
        // waits 1200 ms and takes 1100 ms, ending at 2300 ms, so it appears after the title.
        titleLayout.postDelayed(() -> titleLayout.animate().alpha(1.0f).setDuration(800L), 500L);
        nextBtn.postDelayed(() -> nextBtn.animate().alpha(1.0f).setDuration(1100L), 1200L);

        // getParentFragment must be an OnboardingFragment, or the cast throws when the button is
        // pressed.
        nextBtn.setOnClickListener(v -> {
            ((OnboardingFragment)getParentFragment()).showNextPage();
        });
    }

    @Override
    public void onPause() {
        isResumed = false;
        super.onPause();
    }

    private void drawPageSelectionIndicators(int mPosition) {
        if (getView() != null) {
            getContext();
        }
    }
}
