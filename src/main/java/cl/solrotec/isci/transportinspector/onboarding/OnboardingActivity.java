/*
 * Runs a three-page onboarding pager: each page is a fragment built from its position, a circle
 * indicator follows the pager, and the Next, Skip and Finish buttons drive it. currentPage is the
 * shared state, set by page-change callbacks and advanced by Next, and selecting the last page
 * swaps Next for Finish. Skip and Finish each log their own analytics event and then close the
 * activity.
 */
package cl.solrotec.isci.transportinspector.onboarding;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.TranSappApplication;
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents;

import com.viewpagerindicator.CirclePageIndicator;

public class OnboardingActivity extends FragmentActivity {

    /**
     * Index of the page on screen, from 0 to 2; onPageSelected keeps it in step with swipes, so
     * Next continues from wherever the user is.
     */
    private int currentPage = 0;
    Button skipButton;
    Button finishButton;
    ImageButton nextButton;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onboarding);

        TranSappApplication.logDebug(new AnalyticsEvents().onboardingShown());

        skipButton = findViewById(R.id.intro_btn_skip);
        finishButton = findViewById(R.id.intro_btn_finish);
        nextButton = findViewById(R.id.intro_btn_next);

        pager = findViewById(R.id.pager);
        OnboardingPagerAdapter pagerAdapter = new OnboardingPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        CirclePageIndicator indicator = findViewById(R.id.indicator);

        indicator.setViewPager(pager);
        // Registered on the indicator that is bound to the pager just above; page selections,
        // whether by swipe or by setCurrentItem, update currentPage here.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                // Position 2 is the last page, matching getCount; changing the page count means
                // changing this index too.
                nextButton.setVisibility(position == 2 ? View.GONE : View.VISIBLE);
                finishButton.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once page 2 is selected Next is gone, so it cannot push currentPage past 2.
                currentPage += 1;
                pager.setCurrentItem(currentPage, true);
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TranSappApplication.logDebug(new AnalyticsEvents().onboardingSkipped());
                finishOnboarding();
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TranSappApplication.logDebug(new AnalyticsEvents().onboardingFinished());
                finishOnboarding();
            }
        });
    }

    /**
     * Only closes the activity; both Skip and Finish route here after logging.
     */
    private void finishOnboarding() {
        this.finish();
    }

    private class OnboardingPagerAdapter extends FragmentPagerAdapter {

        OnboardingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter keeps the fragments it creates in the fragment manager and
            // calls getItem only for a position that has none yet.
            return OnboardingPageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
