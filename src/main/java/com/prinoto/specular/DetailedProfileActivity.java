/*
 * Shows and edits the logged-in user's profile: picture, name, activity counters, bio, primary
 * language, a completeness bar and an optional business card. onCreate binds the views and
 * listeners, renders the cached mPrinoTo.auth.loggedUser at once through loadUserDetails, then
 * asks the server for a fresh copy and renders again when it arrives; pull-to-refresh repeats that
 * round trip. Edits go out through loggedUser methods (updateDetails, uploadProfilePicture,
 * deleteProfilePicture), and their callbacks post view changes through mHandler before toasting
 * the outcome. The bio EditText switches between read-only and edit modes in onEditBio, and
 * leaving edit mode is what triggers saveBio. updateProfileCompleteness is rerun after bio typing,
 * picture changes and each render.
 */
package com.prinoto.specular;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.prinoto.api.Lang;
import com.prinoto.api.User;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DetailedProfileActivity extends PrinoToActivity {
    private static final String TAG = "BS_DetailedProfile";

    /**
     * True while the bio is in edit mode; onEditBio compares it with the requested mode so that
     * only a switch from editing to read-only saves the bio.
     */
    private boolean isEditingBio = false;

    // views
    private ScrollView mProfileScrollView;
    private CircleImageView mProfileImageView;
    private ImageButton mEditProfileImageButton;
    private ProgressBar mProfileImageProgressBar;
    private TextView mProfileImageCantLoadTextView;
    private TextView mProfileNameTextView;
    private LinearLayout mProfileCounter;
    private LinearLayout mNumberOfRequestsLayout;
    private LinearLayout mNumberOfPointsLayout;    // hide for Visually Impaired user
    private TextView mNumberOfRequestsTextView;
    private TextView mCounterLabelTextView;  // Either "Requests" or "Replies" depending on user type
    private TextView mNumberOfPointsTextView;
    private EditText mBioEditText;
    private ImageButton mBioEditButton;
    private TextView mPrimaryLanguageTextView;
    private ImageButton mPrimaryLanguageEditButton;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressBar mCompletenessProgressBar;
    private TextView mCompletenessLabel;
    private LinearLayout mBusinessContainer;
    private LinearLayout mBusinessLogoBackground;
    private ImageView mBusinessLogo;
    private TextView mBusinessDescription;

    // delete profile picture progress dialog (and flag)
    private ProgressDialog profilePictureDeleteProgressDialog;
    /**
     * Set right after the delete dialog is shown; the delete callbacks dismiss the dialog only
     * when it is set, so a callback dismisses only a dialog this activity has shown.
     */
    private boolean isProfilePictureDeleteProgressDialogVisible;
    // upload profile picture progress dialog (and flag)
    private ProgressDialog profilePictureUploadProgressDialog;
    /**
     * Same guard for the upload dialog, checked by the upload callbacks and by the catch block in
     * onActivityResult.
     */
    private boolean isProfilePictureUploadProgressDialogVisible;

    // last requested profile picture URL, used to retry loading
    private String profilePictureURL;

    // for keeping the list of all languages supported by the platform, and a pickable Spinner widget
    private HashMap<String, String> mPlatformLanguages; // maps local language names to language codes
    /**
     * Stays null until Lang.getPlatformLanguages succeeds; the language dialog's Spinner is given
     * whatever this holds at the moment the dialog opens.
     */
    private ArrayAdapter<String> mPlatformLanguagesAdapter; // adapter used to create the platform languages spinner (loaded asynch)

    // originalEditTextBackgroundDrawable used to restore background color that may be programmatically disabled, to highlight the non-editable state.
    private static Drawable originalEditTextBackgroundDrawable = null;

    /**
     * Request code sent with the gallery chooser; onActivityResult acts only on results that carry
     * it.
     */
    private static final int PICK_IMAGE_REQUEST = 1;


    // ----------------------------------------------------------------
    // Android Activity Methods
    // ----------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detailed_profile);

        // Every view reference is looked up once here, before any listener is attached, because
        // the handlers below read these fields directly.
        mProfileScrollView = (ScrollView) findViewById(R.id.user_profile_scroll_view);
        mProfileImageView = (CircleImageView) findViewById(R.id.user_profile_image);
        mEditProfileImageButton = (ImageButton) findViewById(R.id.user_profile_image_edit_button);
        mProfileImageProgressBar = (ProgressBar) findViewById(R.id.user_profile_image_progress);
        mProfileImageCantLoadTextView = (TextView) findViewById(R.id.user_profile_image_cannot_load_text);
        mProfileNameTextView = (TextView) findViewById(R.id.user_profile_name);
        mProfileCounter = (LinearLayout) findViewById(R.id.user_profile_counter);
        mNumberOfRequestsLayout = (LinearLayout) findViewById(R.id.user_profile_number_of_requests);
        mNumberOfPointsLayout = (LinearLayout) findViewById(R.id.user_profile_number_of_points);
        mNumberOfRequestsTextView = (TextView) findViewById(R.id.user_profile_number_of_requests_counter);
        mCounterLabelTextView = (TextView) findViewById(R.id.user_profile_number_of_requests_label);
        mNumberOfPointsTextView = (TextView) findViewById(R.id.user_profile_number_of_points_counter);
        mBioEditText = (EditText) findViewById(R.id.user_profile_biography);
        mBioEditButton = (ImageButton) findViewById(R.id.user_profile_biography_edit_button);
        mPrimaryLanguageTextView = (TextView) findViewById(R.id.user_profile_primary_language);
        mPrimaryLanguageEditButton = (ImageButton) findViewById(R.id.user_profile_primary_language_edit_button);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.user_profile_swipe_refresh);
        mCompletenessProgressBar = (ProgressBar) findViewById(R.id.user_profile_completeness_progress_bar);
        mCompletenessLabel = (TextView) findViewById(R.id.user_profile_completeness_label);
        mBusinessContainer = (LinearLayout) findViewById(R.id.user_profile_bsb);
        mBusinessLogoBackground = (LinearLayout) findViewById(R.id.user_profile_bsb_logo_container);
        mBusinessLogo = (ImageView) findViewById(R.id.user_profile_bsb_logo);
        mBusinessDescription = (TextView) findViewById(R.id.user_profile_bsb_desc);


        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Keeps the spinner showing while the refresh is in flight; onCompletion below is
                // the only place that turns it off.
                mSwipeRefreshLayout.setRefreshing(true);

                mPrinoTo.auth.refreshLoggedUser(new com.prinoto.api.Callback() {
                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Posted through mHandler, as this class does for view changes
                                // from com.prinoto.api callbacks, and reads loggedUser again when
                                // it runs so the refreshed data is what gets shown.
                                loadUserDetails(mPrinoTo.auth.loggedUser);
                            }
                        });
                    }

                    @Override
                    public void onCompletion() {
                        super.onCompletion();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    }
                });
            }
        });
        // Tints the refresh spinner; the offset set next is 24dp in pixels, e.g. 72px at density
        // 3.0, which is where the spinner rests after a pull.
        mSwipeRefreshLayout.setColorSchemeResources(R.color.PrinoToColor);
        // get 24*density for getting the offset computed
        int swipePadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                24, getResources().getDisplayMetrics());
        // set the Swipe
        mSwipeRefreshLayout.setProgressViewOffset(false, 0, swipePadding);

        mEditProfileImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditProfilePicture();
            }
        });

        // Tapping the "cannot load" text retries with the URL stored by the last
        // loadProfilePicture(String) call.
        mProfileImageCantLoadTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadProfilePicture();
            }
        });

        // A tap only enters edit mode; while already editing, taps just place the cursor.
        mBioEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isEditingBio) {
                    onEditBio(true);
                }
            }
        });

        // Losing focus ends edit mode, which saves the bio if it was being edited and saves
        // nothing otherwise.
        mBioEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    onEditBio(false);
                }
            }
        });

        // Recomputes completeness on every change to the text, so the bar follows the bio before
        // it is saved, including when loadUserDetails sets the text.
        mBioEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateProfileCompleteness();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The button toggles: in edit mode it shows a check icon and saves on tap, otherwise it
        // starts editing.
        mBioEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEditingBio) {
                    onEditBio(false);
                } else {
                    onEditBio(true);
                }
            }
        });

        // The language label and its edit button open the same dialog.
        mPrimaryLanguageTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditPrimaryLanguage();
            }
        });

        mPrimaryLanguageEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditPrimaryLanguage();
            }
        });


        // Starts in read-only mode; with isEditingBio still false this saves nothing, but it
        // captures the EditText's original background and then makes it transparent.
        onEditBio(false);

        // Renders the cached user immediately so the screen is filled before the network refresh
        // below returns.
        loadUserDetails(mPrinoTo.auth.loggedUser);


        // Loads the platform languages on each creation; until this succeeds, mPlatformLanguages
        // and the spinner adapter stay null.
        Lang.getPlatformLanguages(new Lang.GetPlatformLanguagesCallback() {
            @Override
            public void onSuccess(HashMap<String, String> languages) {
                super.onSuccess(languages);
                mPlatformLanguages = languages;

                // below adds all of the supported languages to languagesList, so that the currently selected language
                // is listed first, if in supported languages.
                List<String> languagesList = new ArrayList<String>();
                // Puts the current language first so a new Spinner, which selects position 0,
                // starts on it; e.g. keys {English, Français} with current Français give
                // [Français, English]. The rest follow HashMap order, which is unspecified.
                if (languages.containsKey(mPrinoTo.auth.loggedUser.lang.nameLocal)) {
                    languagesList.add(mPrinoTo.auth.loggedUser.lang.nameLocal);
                }
                for (Map.Entry<String, String> entry : languages.entrySet()) {
                    if (!entry.getKey().equals(mPrinoTo.auth.loggedUser.lang.nameLocal)) {
                        languagesList.add(entry.getKey());
                    }
                }

                mPlatformLanguagesAdapter = new ArrayAdapter<String>(DetailedProfileActivity.this,
                        android.R.layout.simple_spinner_dropdown_item,
                        languagesList);

            }
        });

        // Refreshes the user from the server on every creation and re-renders on success; nothing
        // here handles failure, so the cached details stay on screen.
        mPrinoTo.auth.refreshLoggedUser(new com.prinoto.api.Callback() {
            @Override
            public void onSuccess() {
                super.onSuccess();

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadUserDetails(mPrinoTo.auth.loggedUser);
                    }
                });

            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    // ----------------------------------------------------------------
    // Profile Picture Handling
    // ----------------------------------------------------------------
    private void onEditProfilePicture() {
        // Row model for the picture dialog: ArrayAdapter shows the text through toString, and
        // getView draws the icon resource to its left.
        final class Item {
            public final String text;
            public final int icon;

            public Item(String text, Integer icon) {
                this.text = text;
                this.icon = icon;
            }

            @Override
            public String toString() {
                return text;
            }
        }

        // Row order matters: the click handler maps position 0 to the gallery and 1 to delete, and
        // the delete row exists only when the user has a profile picture URL.
        List<Item> items = new ArrayList<Item>();
        // first add 'choose from gallery'
        items.add(new Item(getString(R.string.detailed_profile_pick_profile_picture_from_gallery),
                R.mipmap.upload ));
        // if the user already has a profile picture set then add a delete option.
        if (mPrinoTo.auth.loggedUser.profilePictureURL != null) {
            items.add(new Item(getString(R.string.detailed_profile_remove_profile_picture),
                    R.mipmap.delete));
        }

        ListAdapter adapter = new ArrayAdapter<Item>(
                this,
                android.R.layout.select_dialog_item,
                android.R.id.text1,
                items){
            public View getView(int position, View convertView, ViewGroup parent) {
                //Use super class to create the View
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView)v.findViewById(android.R.id.text1);

                // Put the image on the TextView
                int iconSizeDp = 30;
                // Converts 30dp to pixels, rounding to nearest: at density 1.5, 30*1.5+0.5 = 45.5,
                // truncated to 45px.
                int iconSizePx = (int) (iconSizeDp * getResources().getDisplayMetrics().density + 0.5f);

                Drawable scaledDrawable = ContextCompat.getDrawable(DetailedProfileActivity.this, items.get(position).icon);
                // The cast requires the icon resource to decode to a BitmapDrawable; rescaling
                // makes both icons the same size whatever their source size.
                Bitmap bitmap = ((BitmapDrawable) scaledDrawable).getBitmap();
                Drawable d = new BitmapDrawable(DetailedProfileActivity.this.getResources(),
                        Bitmap.createScaledBitmap(bitmap, iconSizePx, iconSizePx, true));

                tv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);

                // Add margin between image and text (support various screen densities)
                int dp15 = 15;
                // Same rounding as above: 15dp at density 2.0 gives 30.5, truncated to 30px of
                // space between icon and text.
                int padding15px = (int) (dp15 * getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(padding15px);

                return v;
            }
        };


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.detailed_profile_edit_profile_picture_alert_title);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            // case according to the position in the array, ordered as they appear in the list.
            public void onClick(DialogInterface dialog, int which) {
                // Position 1 can only be clicked when the delete row was added.
                switch(which) {
                    case 0:
                        pickProfilePictureFromGallery();
                        break;
                    case 1:
                        onDeleteProfilePicture();
                        break;
                    default:
                        break;
                }
            }

        });
        // A null listener makes Cancel simply close the dialog.
        builder.setNegativeButton(R.string.detailed_profile_edit_profile_picture_alert_cancel, null);
        builder.show();
    }

    /**
     * Switches the bio between read-only and edit mode and keeps the button icon, its
     * accessibility description and the soft keyboard in step; only a switch from editing to
     * read-only saves.
     */
    private void onEditBio(boolean editing) {

        // leaving edit mode saves the bio
        if (isEditingBio && !editing) {
            saveBio();
        }

        isEditingBio = editing;

        // The static field keeps the first background captured by any instance, so it can be
        // restored later after the view was made transparent.
        if (originalEditTextBackgroundDrawable == null) {
            originalEditTextBackgroundDrawable = mBioEditText.getBackground();
        }

        // Stays clickable, so a tap on the read-only bio enters edit mode.
        mBioEditText.setClickable(true);
        // Focus, not clickability, gates typing: without focus the view still receives the click
        // that calls onEditBio(true).
        mBioEditText.setFocusableInTouchMode(editing);
        mBioEditText.setFocusable(editing);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (editing) {
            mBioEditText.setBackground(originalEditTextBackgroundDrawable);
            mBioEditButton.setImageResource(R.mipmap.check);
            mBioEditButton.setContentDescription(getString(R.string.detailed_profile_save_bio_desc));
            // Opens the keyboard for the bio as edit mode begins.
            imm.showSoftInput(mBioEditText, 0);
        } else {
            mBioEditText.setBackgroundResource(android.R.color.transparent);
            mBioEditButton.setImageResource(R.mipmap.edit);
            mBioEditButton.setContentDescription(getString(R.string.detailed_profile_edit_bio_desc));

            // Hides the keyboard only when the input method reports it is accepting text.
            if (imm.isAcceptingText()) {
                imm.hideSoftInputFromWindow(mBioEditText.getWindowToken(), 0);
            }
        }
    }

    /**
     * Builds a dialog around a Spinner of platform languages and saves the chosen one on confirm;
     * any pending bio edit is saved first by the onEditBio(false) call.
     */
    private void onEditPrimaryLanguage() {
        // make sure bio is saved before editing to another language
        onEditBio(false);
        //selector for choosing a language.
        final Spinner sp = new Spinner(DetailedProfileActivity.this);

        // populate the selector.
        sp.setAdapter(mPlatformLanguagesAdapter);

        FrameLayout container = new FrameLayout(DetailedProfileActivity.this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT
        );

        // Margins of 15dp horizontally and 25dp vertically in pixels, e.g. 23px and 38px at
        // density 1.5 (22.5+0.5 and 37.5+0.5, truncated).
        int dp15 = 15;
        int padding15px = (int) (dp15 * getResources().getDisplayMetrics().density + 0.5f);
        params.leftMargin = padding15px;
        params.rightMargin = padding15px;
        int dp25 = 25;
        int padding25px = (int) (dp25 * getResources().getDisplayMetrics().density + 0.5f);
        params.topMargin = padding25px;
        params.bottomMargin = padding25px;

        // assigning params for margin that are in px
        sp.setLayoutParams(params);

        container.addView(sp);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DetailedProfileActivity.this);
        alertDialogBuilder.setView(container);

        alertDialogBuilder.setTitle(R.string.detailed_profile_edit_primary_language_alert_title);
        // The explanatory message differs for sighted and visually impaired users.
        if (mPrinoTo.auth.loggedUser.isTypeSighted()) { // sighted user
            alertDialogBuilder.setMessage(R.string.detailed_profile_edit_primary_language_sighted_alert_body);
        } else { // Visually Impaired User
            alertDialogBuilder.setMessage(R.string.detailed_profile_edit_primary_language_vip_alert_body);
        }
        alertDialogBuilder.setPositiveButton(R.string.detailed_profile_edit_primary_language_alert_save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Nothing is selected until the platform languages have arrived.
                        if (sp.getSelectedItem() != null) {
                            // The spinner holds local language names; saveNewLanguage maps the
                            // chosen one to its code.
                            saveNewLanguage((String)sp.getSelectedItem());
                        }
                    }
                });
        alertDialogBuilder.setNegativeButton(R.string.detailed_profile_edit_primary_language_alert_cancel, null);

        AlertDialog dialog = alertDialogBuilder.create();

        dialog.show();
    }

    // We assume that the modified bio has been already captured in the EditText object
    private void saveBio() {
        // Sends only the bio, as the third argument with the first two null; the outcome is
        // reported by a toast, and the EditText keeps the typed text either way.
        Log.i(TAG, "Saving user bio");

        mPrinoTo.auth.loggedUser.updateDetails(null, null, mBioEditText.getText().toString(), new com.prinoto.api.Callback() {
            @Override
            public void onSuccess() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DetailedProfileActivity.this.getBaseContext(),
                                getString(R.string.detailed_profile_edit_bio_success_toast),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onFailure(Exception exception) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DetailedProfileActivity.this.getBaseContext(),
                                getString(R.string.detailed_profile_edit_bio_failure_toast),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }


    private void saveNewLanguage(String lang) {
        // Looks the code up by local name in the same map that filled the spinner.
        String langCode = mPlatformLanguages.get(lang);
        Log.i(TAG, "saving new user language: '" + langCode + "'");

        mPrinoTo.auth.loggedUser.updateDetails(null, langCode, null, new com.prinoto.api.Callback() {
            @Override
            public void onSuccess() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The label changes only on success, so a failed save leaves the previous
                        // language showing.
                        mPrimaryLanguageTextView.setText(lang);
                        Toast.makeText(DetailedProfileActivity.this.getBaseContext(),
                                getString(R.string.detailed_profile_edit_primary_language_success_toast),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onFailure(Exception exception) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DetailedProfileActivity.this.getBaseContext(),
                                getString(R.string.detailed_profile_edit_primary_language_failure_toast),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    private void onDeleteProfilePicture() {
        // Shows an indeterminate dialog while the server deletes the picture.
        profilePictureDeleteProgressDialog = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);
        profilePictureDeleteProgressDialog.setIndeterminate(true);
        profilePictureDeleteProgressDialog.setMessage(getString(R.string.detailed_profile_deleting_profile_picture));
        profilePictureDeleteProgressDialog.show();

        isProfilePictureDeleteProgressDialogVisible = true;

        mPrinoTo.auth.loggedUser.deleteProfilePicture(new com.prinoto.api.Callback() {
            @Override
            public void onSuccess() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isProfilePictureDeleteProgressDialogVisible) {
                            profilePictureDeleteProgressDialog.dismiss();
                        }

                        // Shows the default image locally instead of reloading the user.
                        mProfileImageView.setImageResource(R.drawable.default_profile);
                        Toast.makeText(DetailedProfileActivity.this.getBaseContext(),
                                getString(R.string.detailed_profile_profile_picture_deleted_toast),
                                Toast.LENGTH_LONG).show();
                        // Recomputed on both outcomes; the result depends on
                        // loggedUser.profilePictureMediaID, not on the image on screen.
                        updateProfileCompleteness();
                    }
                });
            }

            @Override
            public void onFailure(Exception exception) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isProfilePictureDeleteProgressDialogVisible) {
                            profilePictureDeleteProgressDialog.dismiss();
                        }

                        Toast.makeText(DetailedProfileActivity.this.getBaseContext(),
                                getString(R.string.detailed_profile_profile_picture_delete_failed_toast),
                                Toast.LENGTH_LONG).show();
                        updateProfileCompleteness();
                    }
                });
            }
        });
    }

    private void pickProfilePictureFromGallery() {
        // Lets any app that can return an image content URI answer through a chooser; the result
        // comes back in onActivityResult under PICK_IMAGE_REQUEST.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent,
                getString(R.string.detailed_profile_choose_profile_picture)),
                PICK_IMAGE_REQUEST);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Ignores other request codes, cancelled picks and results with no URI.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            // show spinner
            profilePictureUploadProgressDialog = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);
            profilePictureUploadProgressDialog.setIndeterminate(true);
            profilePictureUploadProgressDialog.setMessage(getString(R.string.detailed_profile_uploading_profile_picture));
            profilePictureUploadProgressDialog.show();

            isProfilePictureUploadProgressDialogVisible = true;

            try {
                Uri uri = data.getData();
                // Decodes the whole image into memory before re-encoding; any exception here or
                // while starting the upload falls to the catch below.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);

                // upload image
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Re-encodes as JPEG at quality 75 so the bytes match the "image/jpeg" type sent
                // with them, whatever the source format.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);

                byte[] picture = bos.toByteArray();

                // Captured before the upload so the old URL can still be evicted from Picasso's
                // cache once the new picture is stored.
                final String previousProfilePictureURL = mPrinoTo.auth.loggedUser.profilePictureURL;

                mPrinoTo.auth.loggedUser.uploadProfilePicture(picture, "image/jpeg", (new com.prinoto.api.Callback() {
                    @Override
                    public void onSuccess() {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isProfilePictureUploadProgressDialogVisible) {
                                    profilePictureUploadProgressDialog.dismiss();
                                }

                                // purge Picasso cache of old profile image
                                if (previousProfilePictureURL != null) {
                                    // Evicting the old URL makes a later load of that URL fetch
                                    // fresh data instead of the cached old image.
                                    Picasso.with(DetailedProfileActivity.this).invalidate(previousProfilePictureURL);
                                }

                                Toast.makeText(DetailedProfileActivity.this.getBaseContext(),
                                        getString(R.string.detailed_profile_profile_picture_uploaded_toast),
                                        Toast.LENGTH_LONG).show();

                                // Shows the locally decoded bitmap at once rather than waiting for
                                // a reload from the server.
                                mProfileImageView.setImageBitmap(bitmap);
                                updateProfileCompleteness();
                            }
                        });
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isProfilePictureUploadProgressDialogVisible) {
                                    profilePictureUploadProgressDialog.dismiss();
                                }

                                Toast.makeText(DetailedProfileActivity.this.getBaseContext(),
                                        getString(R.string.detailed_profile_profile_picture_upload_failed_toast),
                                        Toast.LENGTH_LONG).show();
                                updateProfileCompleteness();
                            }
                        });
                    }
                }));
            } catch (Exception e) {
                // Reached when decoding, compressing or starting the upload throws; the dialog is
                // closed and the failure toast shown, but completeness is not recomputed on this
                // path.
                if (isProfilePictureUploadProgressDialogVisible) {
                    profilePictureUploadProgressDialog.dismiss();
                }
                Toast.makeText(getBaseContext(),
                        getString(R.string.detailed_profile_profile_picture_upload_failed_toast),
                        Toast.LENGTH_LONG).show();

                e.printStackTrace();
            }
        }
    }


    // ----------------------------------------------------------------
    // User Details Screen Functionality for Downloading and Displaying Logged User Details
    // ----------------------------------------------------------------

    private void loadProfilePicture(String url) {
        // Stores the URL first so the retry tap can reload it; a null URL means no picture and
        // shows the default image.
        profilePictureURL = url;

        if (profilePictureURL == null) { // default image case
            mProfileImageProgressBar.setVisibility(View.GONE);
            mProfileImageCantLoadTextView.setVisibility(View.GONE);
            mEditProfileImageButton.setVisibility(View.VISIBLE);

            mProfileImageView.setImageResource(R.drawable.default_profile);
        } else {
            mProfileImageProgressBar.setVisibility(View.VISIBLE);
            mProfileImageCantLoadTextView.setVisibility(View.GONE);
            // The edit button is hidden while loading and comes back only on success; on error the
            // "cannot load" text is shown instead.
            mEditProfileImageButton.setVisibility(View.GONE);

            Picasso.with(this)
                    .load(profilePictureURL)
                    .into(mProfileImageView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            mProfileImageProgressBar.setVisibility(View.GONE);
                            mProfileImageCantLoadTextView.setVisibility(View.GONE);
                            mEditProfileImageButton.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {
                            // The error path is posted to mHandler before changing views, unlike
                            // the success path above.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onFailedToLoadProfilePicture();
                                }
                            });
                        }
                    });
            mProfileImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Retry entry point for the "cannot load" text, reusing the stored URL.
     */
    private void loadProfilePicture() {
        loadProfilePicture(profilePictureURL);
    }

    private void onFailedToLoadProfilePicture() {
        mProfileImageProgressBar.setVisibility(View.GONE);
        mProfileImageCantLoadTextView.setVisibility(View.VISIBLE);

        // Leaves a plain white image behind the "cannot load" text.
        mProfileImageView.setImageResource(android.R.color.white);
    }

    /**
     * Fills the profile views from user; called on creation, after each successful refresh and
     * from pull-to-refresh.
     */
    private void loadUserDetails(User user) {
        loadProfilePicture(user.profilePictureURL);

        mProfileNameTextView.setText(getString(R.string.detailed_profile_user_name, user.firstName, user.lastName));

        if (user.isTypeVisuallyImpaired()) {
            // For visually impaired users the counter shows requests, gets a spoken description,
            // and the points block is hidden.
            mProfileCounter.setContentDescription(getString(R.string.detailed_profile_counter_description, user.requestsCount));
            mCounterLabelTextView.setText(R.string.detailed_profile_counter_requests);
            // Formats with the default locale so digits follow the device's number formatting.
            mNumberOfRequestsTextView.setText(String.format(Locale.getDefault(), "%d", user.requestsCount));

            mNumberOfPointsLayout.setVisibility(View.GONE);
        } else { // Specular User
            mCounterLabelTextView.setText(R.string.detailed_profile_counter_replies);
            mNumberOfRequestsTextView.setText(String.format(Locale.getDefault(), "%d", user.repliesCount));
            mNumberOfPointsTextView.setText(String.format(Locale.getDefault(), "%d", user.points));
        }

        // Setting the text fires the TextWatcher, so completeness is already recomputed here as
        // well as by the explicit call below.
        mBioEditText.setText(user.bio);

        mPrimaryLanguageTextView.setText(user.lang.nameLocal);

        updateProfileCompleteness();

        // if the user is associated with a PrinoTo Business Account, show it
        if (user.BSBCompany != null) {
            mBusinessContainer.setVisibility(View.VISIBLE);

            // Color.parseColor throws IllegalArgumentException if primaryColor is not a color
            // string it recognizes.
            mBusinessLogoBackground.setBackgroundColor(Color.parseColor(user.BSBCompany.primaryColor));

            // The inverted logo is drawn over the company's primary color set just above.
            Picasso.with(this).load(user.BSBCompany.invertedLogoURL).into(mBusinessLogo);

            if (user.isTypeSighted()) {
                mBusinessDescription.setText(getString(R.string.detailed_profile_business_desc_sighted, user.BSBCompany.name));
            } else {
                mBusinessDescription.setText(getString(R.string.detailed_profile_business_desc_vip, user.BSBCompany.name));
            }
        }
    }

    private void updateProfileCompleteness() {
        // Starts at 10 for having a profile; a picture adds 50 and the bio up to 40, so the
        // maximum is 100.
        int profileCompleteness = 10; // 10% in Profile -- rest can only be increased by adding Profile photo and Bio

        // a profile picture adds 50%
        if (mPrinoTo.auth.loggedUser.profilePictureMediaID != null) {
            // Keyed on profilePictureMediaID, not on profilePictureURL.
            profileCompleteness += 50;
        }

        if (mBioEditText.getText().toString().length() > 0) {
            // the bio adds up to 40%, growing with its length
            double bioIncrease = 50.0 * (1.0 - Math.exp(-(float) mBioEditText.getText().toString().length() / 50.0f));

            // The bio share is 50*(1-e^(-len/50)): a 50-character bio gives about 31.6, and the
            // cap of 40 takes over from 81 characters (e^(-81/50) is about 0.198). The compound +=
            // narrows the double to int by truncation, so 10 + 31.6 becomes 41.
            profileCompleteness += Math.min(40.0, bioIncrease);
        }

        Log.d(TAG, "New profile completeness has been computed: " + profileCompleteness);

        // The same integer feeds the bar and the formatted label, so both always show the same
        // value.
        mCompletenessProgressBar.setProgress(profileCompleteness);
        mCompletenessLabel.setText(getString(R.string.detailed_profile_completeness_percentage, profileCompleteness));
    }

}
