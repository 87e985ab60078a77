/*
 * Shows the help slides in a swipeable pager with a close button. Where closing leads depends on
 * an intent extra: the screen that opened these slides, or the main screen.
 */
package zennoren.cursorr.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import zennoren.cursorr.R;
import zennoren.cursorr.activities.base.BaseAppActivity;
import zennoren.cursorr.fragments.SliderItemFragment;

/**
 * The help slides. Opened by the user, closing returns where they were; otherwise the app goes on
 * to the connection screen.
 */
public class WelcomeActivity extends BaseAppActivity {
    private static final int PAGE_COUNT = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        ViewPager pager = findViewById(R.id.pager);
        // Only the visible slide is resumed; the others stay started. Each position from 0 to
        // PAGE_COUNT - 1 gets a new SliderItemFragment.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return SliderItemFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                return PAGE_COUNT;
            }
        });

        findViewById(R.id.button_close).setOnClickListener(v -> {
            // A missing startedByUser extra counts as false, so a launch without it goes on to
            // MainActivity; when it is true, finishing alone returns to the screen beneath.
            if (!getIntent().getBooleanExtra("startedByUser", false)) {
                startActivity(new Intent(this, MainActivity.class));
            }
            finish();
        });
    }
}
