package com.teltevia.android.researchdroid.Consent;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltevia.android.researchdroid.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the consent slide screens. It holds the slides in a pager with one dot per slide and a
 * bottom bar: Cancel, Next on every slide but the last, Disagree and Agree on the last. Subclasses
 * add their slides in init and decide what the buttons do.
 */
public abstract class ResearchKitBrain extends FragmentActivity {

    private final List<Fragment> slides = new ArrayList<>();
    private ViewPager pager;
    private FragmentPagerAdapter adapter;
    private LinearLayout dots;
    private View nextButton;
    private View agreeButton;
    private View disagreeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rd_consent_activity);
        pager = (ViewPager) findViewById(R.id.consent_pager);
        dots = (LinearLayout) findViewById(R.id.consent_dots);
        nextButton = findViewById(R.id.consent_next_slide);
        agreeButton = findViewById(R.id.consent_agree);
        disagreeButton = findViewById(R.id.consent_disagree);

        adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        };
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onDotSelected(position);
            }
        });

        findViewById(R.id.consent_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelPressed();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAgreePressed();
            }
        });
        disagreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDisagreePressed();
            }
        });

        init(savedInstanceState);
        onDotSelected(pager.getCurrentItem());
    }

    /**
     * Called from onCreate once the pager is ready; adds the slides.
     */
    public abstract void init(Bundle savedInstance);

    /**
     * Adds a consent slide built from the JSON text of the title and description properties.
     */
    public void addSlide(int layoutResId, String titleProperties, String shortDescProperties,
                         String longDescProperties, String screenType) {
        addSlidefragment(ConsentLayoutFragmentDynamic.newInstance(layoutResId, titleProperties,
                shortDescProperties, longDescProperties, screenType, slides.size()));
    }

    /**
     * Adds a slide and its dot after the existing ones.
     */
    public void addSlidefragment(Fragment fragment) {
        final int index = slides.size();
        slides.add(fragment);
        adapter.notifyDataSetChanged();

        TextView dot = new TextView(this);
        dot.setText("\u25CF");
        dot.setTextSize(18);
        dot.setPadding(6, 0, 6, 0);
        dot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(index);
            }
        });
        dots.addView(dot);
    }

    /**
     * Marks the dot of the shown slide.
     */
    public void onDotSelected(int index) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            ((TextView) dots.getChildAt(i)).setTextColor(i == index
                    ? getResources().getColor(R.color.colorAccent) : Color.LTGRAY);
        }
        boolean last = index == slides.size() - 1;
        nextButton.setVisibility(last ? View.GONE : View.VISIBLE);
        agreeButton.setVisibility(last ? View.VISIBLE : View.GONE);
        disagreeButton.setVisibility(last ? View.VISIBLE : View.GONE);
    }

    public abstract void onAgreePressed();

    public abstract void onDisagreePressed();

    protected abstract void onCancelPressed();
}
