/*
 * Shows the About screen. onCreate inflates the activity layout and builds a page with the logo, a
 * description, a fixed version line and a group of contact links. It then adds that page to the
 * layout's container frame. Because it extends PrinoToActivity, that class's toolbar, drawer and
 * login check run here too.
 */
package com.prinoto.specular;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import mehdi.sakout.aboutpage.AboutPage;
import mehdi.sakout.aboutpage.Element;

public class AboutActivity extends PrinoToActivity {

    private FrameLayout mLayoutContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // The container is looked up only after setContentView, because before that the view tree
        // does not exist.
        mLayoutContainer = (FrameLayout) findViewById(R.id.about_container);

        View aboutPage = new AboutPage(this)
                .isRTL(false)
                .setImage(R.drawable.logo_prinoto_no_tagline)
                .setDescription(getString(R.string.about_description))
                    .addItem(new Element().setTitle("Version 1.2 (36)"))
                .addGroup(getString(R.string.about_connect_section))
                    .addEmail("contact@company.example")
                    .addWebsite("https://company.example")
                    .addFacebook("examplecompany")
                    .addTwitter("examplecompany")
                .create();

        mLayoutContainer.addView(aboutPage);
    }

}
