package com.prinoto.specular;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinoto.api.APIError;
import com.prinoto.api.APIErrorID;
import com.prinoto.api.PrinoTo;
import com.prinoto.api.Callback;
import com.prinoto.api.MediaUpload;
import com.prinoto.api.Request;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class VipMainActivity extends PrinoToActivity {
    private static final String TAG = "BS_VipMainActivity";

    private static final int PERMISSION_CAMERA = 1;
    private static final int PICK_IMAGE_REQUEST = 1;
    private static final int MAX_NO_FOCUS_RETRY_ATTEMPTS = 5;

    // Currently displayed view
    private enum availableViews {
        NoView,
        SelectMediaView,
        RequestCreationView,
        RecordingView,
        WaitingForRepliesView
    }
    private availableViews mCurrentView;

    // Views
    private View mSelectMediaView;
    private View mRequestCreationView;
    private View mWaitingForRepliesView;

    // Select media view
    private FrameLayout mVideoPreviewFrame;
    private TextView mTakePictureButton;
    private TextView mUploadPictureButton;
    private TextView mTipsAndTricksButton;

    // Request creation view
    private TextView mAdditionalPictureButton;
    private TextView mRecordRequestButton;
    private TextView mTypeRequestButton;
    private TextView mCancelRequestButton;

    // Waiting for response view
    private TextView mNewRequestButton;
    private TextView mShowRepliesButton;
    private TextView mRepliesStatusTextView;

    // Camera
    private Camera mCamera;
    private CameraPreviewSurfaceView mCameraPreviewSurfaceView;

    // Time keeper
    private long mStartTime;

    // Hand Record button management
    private boolean mIsRecordingButtonDown;

    // Audio recording
    private AudioRecorder mAudioRecorder;
    private boolean mIsRecording;

    // Cancelling request progress dialog
    private ProgressDialog mCancellingRequestProgressDialog;

    // Broadcasted intent
    private BroadcastReceiver mMessageReceiver;

    // To know if the activity is visible to the user or not
    private boolean mIsVisible;

    // PrinoTo
    private PrinoTo mPrinoTo = PrinoTo.getInstance();

    // Uploading callback for pictures
    private MediaUpload.MediaUploadCallback mPictureUploadCallback;

    // Uploading callback for audio
    private MediaUpload.MediaUploadCallback mAudioUploadCallback;

    // Progress ticking sound played when uploading media or sending a request
    private ProgressTickingSound mProgressTickingSound;

    // Main thread handler
    private Handler mHandler = new Handler(Looper.getMainLooper());

    // To know if picture has been uploaded from gallery or shot in-app
    private boolean mIsUploadedFromGallery;

    // Number of auto-focus attempts, up to MAX_NO_FOCUS_RETRY_ATTEMPTS
    private int mNoFocusRetryAttemptsCount = 0;

    // Media objects related to the request
    private List<Integer> mRequestImagesList = null;
    private Integer mRequestAudioID = null;
    private File mAudioRecordingFile;
    private String mRequestText;
    private Request mRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_main);

        this.disableBackButton = true;

        // Views
        mSelectMediaView = findViewById(R.id.vip_main_select_media_view);
        mRequestCreationView = findViewById(R.id.vip_main_request_creation_view);
        mWaitingForRepliesView = findViewById(R.id.vip_main_waiting_for_replies_view);

        // Select media view
        mVideoPreviewFrame = (FrameLayout) findViewById(R.id.vip_main_video_preview);
        mTakePictureButton = (TextView) findViewById(R.id.vip_main_take_picture_button);
        mUploadPictureButton = (TextView) findViewById(R.id.vip_main_upload_from_gallery_button);
        mTipsAndTricksButton = (TextView) findViewById(R.id.vip_main_tips_and_tricks_button);

        // Request creation view
        mAdditionalPictureButton = (TextView)findViewById(R.id.vip_main_additional_picture_button);
        mRecordRequestButton = (TextView)findViewById(R.id.vip_main_record_request_button);
        mTypeRequestButton = (TextView)findViewById(R.id.vip_main_type_request_button);
        mCancelRequestButton = (TextView)findViewById(R.id.vip_main_cancel_request_button);

        // Waiting for response view
        mNewRequestButton = (TextView)findViewById(R.id.vip_main_new_request_button);
        mShowRepliesButton = (TextView)findViewById(R.id.vip_main_waiting_for_replies_show_replies);
        mRepliesStatusTextView = (TextView)findViewById(R.id.vip_main_waiting_for_replies_label);

        // Progress ticking sound
        mProgressTickingSound = new ProgressTickingSound(this);

        // Audio recorder
        mAudioRecorder = new AudioRecorder(this, this);

        // Setup views
        resetToInitialView();

        // Setup UI callbacks
        setupEventHandlers();

        // Setup callbacks of the API
        setupCallbacks();

        // Start camera for video preview
        startCamera();

        // Setup notification broadcast receiver
        setupBroadcastReceiver();
    }

    @Override
    public void onBackPressed() {
        this.moveTaskToBack(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mIsVisible = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        mIsVisible = false;

        if (mAudioRecorder.isRecording()) {
            mAudioRecorder.stopRecording();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Registered in onCreate
        getApplicationContext().unregisterReceiver(mMessageReceiver);

        // Free the camera for other apps and the next instance of this screen
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // We are receiving the uploaded picture
        if(requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData () !=null) {
            Toast.makeText(this, getString(R.string.vip_main_picture_upload_in_progress_toast), Toast.LENGTH_LONG).show();

            try {
                // Get the image to upload
                Uri imageUri = data.getData();
                Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),imageUri);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
                byte[] picture = bos.toByteArray();

                switchView(availableViews.NoView);

                mIsUploadedFromGallery = true;

                // Upload the picture
                MediaUpload.uploadImage(picture, "image/jpeg", mPictureUploadCallback);

                // Start the sound signaling the progress
                mProgressTickingSound.start();

            } catch (Exception e) {
                Log.e(TAG, "Error while getting/uploading gallery image: " + e.getMessage());
                e.printStackTrace();

                // Show error message
                showUploadingPictureErrorAlert();
            }
        }
    }

    // Reset to the initial view
    private void resetToInitialView() {

        // Reset the request media objects
        if (mRequestImagesList == null) {
            mRequestImagesList = new ArrayList<>();
        }
        else {
            mRequestImagesList.clear();
        }

        mRequestAudioID = null;
        if (mAudioRecordingFile != null) {
            if (mAudioRecordingFile.exists()) {
                mAudioRecordingFile.delete();
            }
        }
        mAudioRecordingFile = null;

        // Switch to the Select Media view
        switchView(availableViews.SelectMediaView);
    }

    private void switchView(availableViews view) {
        Log.d(TAG, "Showing " + view);
        mCurrentView = view;
        switch (view) {
            case NoView:
                mSelectMediaView.setVisibility(View.GONE);
                mRequestCreationView.setVisibility(View.GONE);
                mWaitingForRepliesView.setVisibility(View.GONE);
                break;

            case SelectMediaView:
                mSelectMediaView.setVisibility(View.VISIBLE);
                mRequestCreationView.setVisibility(View.GONE);
                mWaitingForRepliesView.setVisibility(View.GONE);

                mTakePictureButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                break;

            case RequestCreationView:
                mSelectMediaView.setVisibility(View.GONE);
                mRequestCreationView.setVisibility(View.VISIBLE);
                mWaitingForRepliesView.setVisibility(View.GONE);

                if (mIsUploadedFromGallery) {
                    mAdditionalPictureButton.setText(R.string.vip_main_upload_additional_picture_button);
                }
                else {
                    mAdditionalPictureButton.setText(R.string.vip_main_take_additional_picture_button);
                }

                mAdditionalPictureButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                mAdditionalPictureButton.setVisibility(View.VISIBLE);

                mTypeRequestButton.setVisibility(View.VISIBLE);
                mCancelRequestButton.setVisibility(View.VISIBLE);
                mRecordRequestButton.setText(R.string.vip_main_tap_and_hold_button);
                break;

            case RecordingView:
                mSelectMediaView.setVisibility(View.GONE);
                mRequestCreationView.setVisibility(View.VISIBLE);
                mWaitingForRepliesView.setVisibility(View.GONE);

                mAdditionalPictureButton.setVisibility(View.INVISIBLE);
                mTypeRequestButton.setVisibility(View.INVISIBLE);
                mCancelRequestButton.setVisibility(View.INVISIBLE);
                mRecordRequestButton.setText(R.string.vip_main_recording_in_progress);
                break;

            case WaitingForRepliesView:
                mSelectMediaView.setVisibility(View.GONE);
                mRequestCreationView.setVisibility(View.GONE);
                mWaitingForRepliesView.setVisibility(View.VISIBLE);

                mWaitingForRepliesView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                break;
        }
    }

    // UI callbacks for user interaction
    private void setupEventHandlers() {
        // Click on "Take picture"
        mTakePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTakePictureButton();
            }
        });

        // Click on "Upload from gallery"
        mUploadPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPickPictureFromGallery();
            }
        });

        // Click on "Tips and tricks"
        mTipsAndTricksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VipMainActivity.this, TipsAndTricksActivity.class);
                startActivity(intent);
            }
        });

        // Click on "Take/upload additional picture"
        mAdditionalPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsUploadedFromGallery) {
                    onPickPictureFromGallery();
                }
                else {
                    onTakePictureButton();
                }
            }
        });

        // Touch on "Record request"
        mRecordRequestButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // User is putting his finger down
                        // Look after 200 ms if still pressing
                        mIsRecordingButtonDown = true;
                        mIsRecording = false;

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // If user kept the button pressed for at least 200 ms
                                // then display the recording UI and start recording
                                if (mIsRecordingButtonDown) {
                                    // Vibrate
                                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                    if (v != null) {
                                        if(v.hasVibrator()) {
                                            v.vibrate(50);
                                        }
                                    }

                                    // Start recording
                                    beginRecording();
                                    mIsRecording = true;
                                }
                                else {
                                    // Show alert
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VipMainActivity.this);
                                    alertDialogBuilder.setTitle(R.string.vip_main_keep_pressed_alert_title);
                                    alertDialogBuilder.setMessage(R.string.vip_main_keep_pressed_alert_body);
                                    alertDialogBuilder.setPositiveButton(R.string.vip_main_keep_pressed_alert_ok, null);
                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                    alertDialog.show();
                                }
                            }
                        }, 200);
                        break;

                    case MotionEvent.ACTION_UP:
                        // User is putting his finger up

                        mIsRecordingButtonDown = false;
                        if (mIsRecording) {
                            endRecording();
                        }
                        else {
                            cancelRecording();
                        }
                        break;
                }

                // Return true to tell the system no extra event handling is needed,
                // so the event is not propagated to other event handlers.
                return true;
            }
        });

        // Click on "Type request"
        mTypeRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTypeRequest(null);
            }
        });

        // Click on "Cancel request"
        mCancelRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelRequest();
            }
        });

        // Click on "New request"
        mNewRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetToInitialView();
            }
        });

        // Click on "See replies"
        mShowRepliesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bundle the current request so the VIPRequestDetailActivity can use it
                Bundle b = new Bundle();
                b.putParcelable("request", mRequest);

                // Start VIPRequestDetailActivity with this request
                Intent intent = new Intent(VipMainActivity.this, VIPRequestDetailActivity.class);
                intent.putExtras(b);
                startActivity(intent);
            }
        });
    }

    // Setup callbacks to handle the responses of the API
    void setupCallbacks() {
        // Image uploading callback
        mPictureUploadCallback = new MediaUpload.MediaUploadCallback() {
            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Bring back the view hidden while uploading
                        if (mRequestImagesList.size() != 0) {
                            switchView(availableViews.RequestCreationView);
                        }
                        else {
                            switchView(availableViews.SelectMediaView);
                        }
                        showUploadingPictureErrorAlert();
                    }
                });
            }
            @Override
            public void onSuccess(Integer serverId) {
                super.onSuccess(serverId);
                Log.i(TAG, "Image successfully uploaded with ID: " + serverId);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Tell the user clearly that the image uploading is finished
                        Toast.makeText(
                                VipMainActivity.this,
                                getString(R.string.vip_main_picture_uploaded_toast),
                                Toast.LENGTH_LONG).show();

                        // Display the request creation view
                        switchView(availableViews.RequestCreationView);
                    }
                });

                // Append the uploaded image ID into the request image ID array
                mRequestImagesList.add(serverId);
            }
            @Override
            public void onCompletion() {
                super.onCompletion();

                // Stop the progress ticking sound
                mProgressTickingSound.stop();
            }
        };

        // Audio uploading callback
        mAudioUploadCallback = new MediaUpload.MediaUploadCallback() {
            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);
                Log.e(TAG, "Error while uploading the audio recording: " + exception.getMessage());
                exception.printStackTrace();

                // Stop the progress ticking sound started by sendRequest
                mProgressTickingSound.stop();

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Bring back the view hidden by sendRequest
                        switchView(availableViews.RequestCreationView);
                        showUploadingAudioErrorAlert();
                    }
                });
            }
            @Override
            public void onSuccess(Integer serverId) {
                super.onSuccess(serverId);
                Log.i(TAG, "Audio successfully uploaded with ID: " + serverId);

                // Delete the local audio recording since now we have an ID of the remote object
                if (mAudioRecordingFile != null) {
                    if (mAudioRecordingFile.exists()) {
                        mAudioRecordingFile.delete();
                    }
                }
                mAudioRecordingFile = null;

                // Save the audio ID
                mRequestAudioID = serverId;

                // Send the request
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendRequest();
                    }
                });
            }
        };
    }

    // Start the camera in an AsyncTask
    void startCamera() {
        mCamera = null;

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // No device with Camera hardware, show an error and the user will not be able to use the app
            showStartingCameraErrorAlert();

        } else {
            // Ask for the camera permission if not granted yet, otherwise start the camera
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, PERMISSION_CAMERA);

            } else {
                StartCameraAsyncTask task = new StartCameraAsyncTask(this) {
                    @Override
                    protected void onCancelled() {
                        super.onCancelled();
                        showStartingCameraErrorAlert();
                    }
                    @Override
                    protected void onPostExecute(Camera camera) {
                        super.onPostExecute(camera);
                        mCamera = camera;

                        // Add the camera preview SurfaceView to the frame view
                        mCameraPreviewSurfaceView = new CameraPreviewSurfaceView(VipMainActivity.this, camera) {
                            @Override
                            public void surfaceCreated(SurfaceHolder holder) {
                                try {
                                    super.surfaceCreated(holder);
                                } catch (Exception exception) {
                                    showStartingCameraErrorAlert();
                                }
                            }
                            @Override
                            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                                try {
                                    super.surfaceChanged(holder, format, width, height);
                                } catch (Exception exception) {
                                    showStartingCameraErrorAlert();
                                }
                            }
                        };
                        mVideoPreviewFrame.addView(mCameraPreviewSurfaceView);
                    }
                };
                // Execute the AsyncTask to start the camera
                task.execute();
            }
        }
    }

    private void showStartingCameraErrorAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.vip_main_camera_error_alert_title);
        alertDialogBuilder.setMessage(R.string.vip_main_camera_error_alert_body);
        alertDialogBuilder.setPositiveButton(R.string.vip_main_camera_error_alert_ok, null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCamera();
                }
                break;
            }
        }
    }

    // Pick a picture from the gallery
    private void onPickPictureFromGallery() {
        Log.i(TAG, "Uploading picture from gallery");

        // Update current timer
        mStartTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent,getString(R.string.vip_main_choose_picture_to_upload)), PICK_IMAGE_REQUEST);
    }

    // Take a picture from the camera
    private void onTakePictureButton() {
        Log.i(TAG, "Taking picture with camera");

        if (mCamera == null) {
            // Camera is not ready
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // First ask the permission to be able to use the camera
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, PERMISSION_CAMERA);
            }

            // Notify user that the camera is not ready
            Toast.makeText(this, getString(R.string.vip_main_camera_not_ready_toast), Toast.LENGTH_LONG).show();
            Log.i(TAG, "Cannot take a picture because the camera is not ready");

        } else {
            // Camera is ready, so take a picture
            mIsUploadedFromGallery = false;

            // Reset the number of attempts for auto-focusing
            mNoFocusRetryAttemptsCount = 0;

            // Update current timer
            mStartTime = System.currentTimeMillis();

            // Hide every view for a clean UI
            switchView(availableViews.NoView);

            // Take a picture
            takePicture();
        }
    }

    // Actual picture taking method
    private void takePicture() {
        // Sounds played on auto-focus success and on shutter
        final MediaActionSound sound = new MediaActionSound();

        // Increase the number of attempts
        mNoFocusRetryAttemptsCount++;

        // Starting picture taking
        if (mNoFocusRetryAttemptsCount == 2) { // 2 is because the picture taking is tried twice before showing the message
            // Notify user that auto-focus is not working
            Toast.makeText(VipMainActivity.this, getString(R.string.vip_main_focusing_toast), Toast.LENGTH_LONG).show();
        }

        // Take picture callback
        final Camera.PictureCallback pctCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // Simulate shutter sound
                sound.play(MediaActionSound.SHUTTER_CLICK);

                // Restart preview
                camera.startPreview();

                // Tell the user clearly that the image is now being uploaded
                Toast.makeText(
                        VipMainActivity.this,
                        getString(R.string.vip_main_picture_upload_in_progress_toast),
                        Toast.LENGTH_LONG).show();

                // Upload the picture to PrinoTo server
                MediaUpload.uploadImage(
                        data,
                        "image/jpeg",
                        mPictureUploadCallback);

                // Start the sound signaling the progress
                mProgressTickingSound.start();
            }
        };

        // Auto-focus callback
        Camera.AutoFocusCallback afCallback = new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                if (!success) {
                    // Auto-focus not successful
                    Log.i(TAG, String.format("Impossible to auto focus at attempt %d/%d", mNoFocusRetryAttemptsCount, MAX_NO_FOCUS_RETRY_ATTEMPTS));

                    if (mNoFocusRetryAttemptsCount >= MAX_NO_FOCUS_RETRY_ATTEMPTS) {

                        // If auto-focus failed too many times, give up
                        Toast.makeText(VipMainActivity.this, getString(R.string.vip_main_autofocus_unsuccessful_toast), Toast.LENGTH_LONG).show();

                        // Bring back to the appropriate view
                        if (mRequestImagesList != null && mRequestImagesList.size() != 0) {
                            switchView(availableViews.RequestCreationView);
                        }
                        else {
                            switchView(availableViews.SelectMediaView);
                        }

                    } else {
                        Log.i(TAG, "Trying again to take the picture");
                        takePicture();  // Retry taking picture
                    }

                } else {
                    // Auto-focus successful
                    // Play the appropriate sound
                    sound.play(MediaActionSound.FOCUS_COMPLETE);

                    Camera.Parameters cameraParameters = camera.getParameters();
                    float minFocusDistance = 0.0f;
                    float maxFocusDistance = 0.0f;
                    float currentFocusDistance = 0.0f;

                    float[] focusResults = new float[3];
                    cameraParameters.getFocusDistances(focusResults);
                    minFocusDistance = focusResults[0];
                    currentFocusDistance = focusResults[1];
                    maxFocusDistance = focusResults[2];
                    Log.d(TAG, String.format("Focus distances: Far: %f, Optimal: %f, Near: %f", maxFocusDistance, currentFocusDistance, minFocusDistance));

                    // Actual picture taking
                    camera.takePicture(null, null, null, pctCallback);
                }
            }
        };

        // Start auto-focus and wait for the callback to actually take a picture
        mCamera.autoFocus(afCallback);
    }

    // Error management when the picture could not be uploaded
    void showUploadingPictureErrorAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.vip_main_uploading_picture_error_alert_title);
        alertDialogBuilder.setMessage(R.string.vip_main_uploading_picture_error_alert_body);
        alertDialogBuilder.setPositiveButton(R.string.vip_main_uploading_picture_error_alert_ok, null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    void showUploadingAudioErrorAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.vip_main_uploading_audio_error_alert_title);
        alertDialogBuilder.setMessage(R.string.vip_main_uploading_audio_error_alert_body);
        alertDialogBuilder.setPositiveButton(R.string.vip_main_uploading_audio_error_alert_cancel, null);
        alertDialogBuilder.setNegativeButton(R.string.vip_main_uploading_audio_error_alert_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry sending the request
                sendRequest();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /*
     * Methods to manage the recording UI state changes
     */
    void beginRecording() {
        mAudioRecorder.startRecording(new Callback(){
            @Override
            public void onSuccess() {
                super.onSuccess();
                switchView(availableViews.RecordingView);
            }
            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                showAudioRecordingErrorAlert();
            }
        }, true);
    }

    void endRecording() {
        mAudioRecorder.stopRecording(new AudioRecorder.StopRecordingCallback() {
            @Override
            public void onSuccess(File file) {
                super.onSuccess(file);

                // Check the audio recording is long enough
                if (mAudioRecorder.getRecordingDurationMillis() >= 2500.0f) {
                    mAudioRecordingFile = file;
                    showSendRequestConfirmationAlert();
                }
                else {
                    showAudioRecordingTooShortAlert();
                    if (file != null) {
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    mAudioRecordingFile = null;
                }

                // Switch to the request creation view
                switchView(availableViews.RequestCreationView);
            }
            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);

                // Switch to the request creation view
                switchView(availableViews.RequestCreationView);

                // Alert the user the recording wasn't possible
                showAudioRecordingErrorAlert();
            }
        });
    }

    void cancelRecording() {
        mAudioRecorder.cancelRecording();
        switchView(availableViews.RequestCreationView);
    }

    // Error management when audio recording was not possible
    void showAudioRecordingErrorAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.vip_main_audio_recording_error_alert_title);
        alertDialogBuilder.setMessage(R.string.vip_main_audio_recording_error_alert_body);
        alertDialogBuilder.setPositiveButton(R.string.vip_main_audio_recording_error_alert_ok, null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    // Error management when the audio recording is not long enough
    void showAudioRecordingTooShortAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.vip_main_request_audio_too_short_alert_title);
        alertDialogBuilder.setMessage(R.string.vip_main_request_audio_too_short_alert_body);
        alertDialogBuilder.setPositiveButton(R.string.vip_main_request_audio_too_short_alert_ok, null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    // Cancel the whole request
    void onCancelRequest() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.vip_main_cancel_request_confirmation_alert_title);
        alertDialogBuilder.setNegativeButton(R.string.vip_main_cancel_request_confirmation_alert_no, null);
        alertDialogBuilder.setPositiveButton(R.string.vip_main_cancel_request_confirmation_alert_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                cancelRequest();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    void cancelRequest() {
        // Stack of upload IDs to delete that will be popped as the delete callback is called
        final Stack<Integer> pendingDeletes = new Stack<>();

        // Show a progress dialog
        showDeletingRequestProgressDialog();

        // Delete callback called when the service has completed the call, success or failure
        Callback cancelCallback = new Callback() {
            @Override
            public void onCompletion() {
                super.onCompletion();

                // Remove the ID of upload being deleted from the stack
                pendingDeletes.pop();

                // If no more pending deletion, dismiss the progress dialog and show
                // some feedback to the user
                if (pendingDeletes.isEmpty()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissDeletingRequestProgressDialog();
                        }
                    });
                }
                else {
                    Log.d(TAG, pendingDeletes.size()+"more deletes to do");
                }
            }
        };

        // Try to delete all the uploaded media
        if (mRequestImagesList != null && !mRequestImagesList.isEmpty()) {

            for (Integer imageID : mRequestImagesList) {
                // Add the upload ID to the stack
                pendingDeletes.push(imageID);

                // Delete the upload
                MediaUpload.deleteUpload(imageID, cancelCallback);
            }
        }
        if (mRequestAudioID != null) {
            // Add the upload ID to the stack
            pendingDeletes.push(mRequestAudioID);

            // Delete the upload
            MediaUpload.deleteUpload(mRequestAudioID, cancelCallback);
        }

        // If nothing was being deleted, stop the progress dialog
        if (pendingDeletes.isEmpty()) {
            dismissDeletingRequestProgressDialog();
        }

        // Reset the UI
        resetToInitialView();
    }

    void showDeletingRequestProgressDialog() {
        mCancellingRequestProgressDialog  = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);
        mCancellingRequestProgressDialog.setIndeterminate(true);
        mCancellingRequestProgressDialog.setMessage(getString(R.string.vip_main_cancel_request_progress_dialog));
        mCancellingRequestProgressDialog.show();
    }

    void dismissDeletingRequestProgressDialog() {
        if (mCancellingRequestProgressDialog.isShowing()) {
            mCancellingRequestProgressDialog.dismiss();
        }
        Toast.makeText(this, getString(R.string.vip_main_cancel_request_canceled), Toast.LENGTH_LONG).show();
    }

    // Typing the request
    void onTypeRequest(String startingText) {
        // Prepare the editText for user input
        final EditText editText = new EditText(this);
        if (startingText != null) {
            if (startingText.length() > 0) {
                editText.setText(startingText);
            }
        }

        // Contain the EditText in a padded FrameLayout
        final FrameLayout container = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int) (15 * getResources().getDisplayMetrics().density + 0.5f);
        params.rightMargin = params.leftMargin;
        params.topMargin = (int) (25 * getResources().getDisplayMetrics().density + 0.5f);
        params.bottomMargin = params.topMargin;
        editText.setLayoutParams(params);
        container.addView(editText);

        // Display an alert with the EditText in a padded FrameLayout
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(container);
        alertDialogBuilder.setTitle(R.string.vip_main_type_request_alert_title);
        alertDialogBuilder.setPositiveButton(R.string.vip_main_type_request_alert_done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String requestText = editText.getText().toString().trim();

                // Check if the text has at least 4 words, else prompt the user with an explanation
                if (requestText.split("\\s+").length < 4) {

                    showRequestTextTooShort(requestText);

                } else {
                    // Request has been successfully written

                    mRequestText = requestText;

                    // Show next confirmation alert
                    showSendRequestConfirmationAlert();
                }
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.vip_main_type_request_alert_cancel, null);
        alertDialogBuilder.create().show();
    }

    // Display an error when the request text is not long enough
    void showRequestTextTooShort(final String startingText) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.vip_main_short_textual_request_error_alert_title);
        alertDialogBuilder.setMessage(R.string.vip_main_short_textual_request_error_alert_body);
        alertDialogBuilder.setPositiveButton(R.string.vip_main_short_textual_request_error_alert_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                onTypeRequest(startingText);
            }
        });
        alertDialogBuilder.create().show();
    }

    void showSendRequestConfirmationAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.vip_main_send_request_confirmation_alert_title);
        alertDialogBuilder.setNegativeButton(R.string.vip_main_send_request_confirmation_alert_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                cancelRequest();
            }
        });
        alertDialogBuilder.setPositiveButton(R.string.vip_main_send_request_confirmation_alert_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                sendRequest();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    // Send the request
    void sendRequest() {
        // Inform the user he has to wait for the request sending/uploading to be finished
        switchView(availableViews.NoView);
        mProgressTickingSound.start();

        // Check if we need to upload the audio recording. If not the case,
        // directly send the request to the PrinoTo backend
        if (mAudioRecordingFile != null) {
            Toast.makeText(VipMainActivity.this, getString(R.string.vip_main_uploading_audio_toast), Toast.LENGTH_LONG).show();
            MediaUpload.uploadAudio(mAudioRecordingFile, "audio/mp4", mAudioUploadCallback);
        } else {
            Toast.makeText(this, getString(R.string.vip_main_sending_request_toast), Toast.LENGTH_LONG).show();
            Integer timeSpentMillis = (int)(System.currentTimeMillis() - mStartTime);
            Request.create(
                    mRequestImagesList,
                    mRequestAudioID,
                    mRequestText,
                    timeSpentMillis,
                    null,
                    new Request.CreateCallback() {
                        @Override
                        public void onSuccess(Request request) {
                            super.onSuccess(request);

                            // Store current request for future updates
                            mRequest = request;

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Tell user the request has been sent
                                    Toast.makeText(VipMainActivity.this, getString(R.string.vip_main_request_sent_toast), Toast.LENGTH_LONG).show();
                                    // The new request has no replies yet
                                    mRepliesStatusTextView.setText(R.string.vip_main_request_status_waiting_for_replies);
                                    mShowRepliesButton.setVisibility(View.GONE);
                                    switchView(availableViews.WaitingForRepliesView);
                                }
                            });
                        }
                        @Override
                        public void onFailure(final APIError error) {
                            super.onFailure(error);

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Check if the error is because of request limit exceeded
                                    // (error is null when the server gave no answer)
                                    if (error != null && error.id == APIErrorID.APIErrorExceededRequestsLimit) {
                                        resetToInitialView();
                                        showExceededRequestLimitAlert();
                                    }
                                    else {
                                        // The pictures and audio stay for "try again" and "discard"
                                        showRequestSendingErrorAlert();
                                    }
                                }
                            });
                        }
                        @Override
                        public void onFailure(Exception exception) {
                            super.onFailure(exception);

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showRequestSendingErrorAlert();
                                }
                            });
                        }
                        @Override
                        public void onCompletion() {
                            super.onCompletion();

                            // Stop the progress ticking sound
                            mProgressTickingSound.stop();
                        }
                    }
            );
        }
    }

    void showRequestSendingErrorAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.vip_main_send_request_error_alert_title);
        alertDialogBuilder.setMessage(R.string.vip_main_send_request_error_alert_body);
        alertDialogBuilder.setNegativeButton(R.string.vip_main_send_request_error_alert_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                cancelRequest();
            }
        });
        alertDialogBuilder.setPositiveButton(R.string.vip_main_send_request_error_alert_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                sendRequest();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    void showExceededRequestLimitAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.vip_main_sending_request_limit_exceeded_error_alert_title);
        alertDialogBuilder.setMessage(R.string.vip_main_sending_request_limit_exceeded_error_alert_body);
        alertDialogBuilder.setPositiveButton(R.string.vip_main_sending_request_limit_exceeded_error_alert_ok, null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    // Setup the notification broadcast receiver
    void setupBroadcastReceiver() {
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                RemoteNotification notification = intent.getParcelableExtra("remoteNotification");
                Log.d(TAG, "VIP main received a broadcast notification");

                // If we are currently displaying the WaitingForRepliesView and we receive a request update
                // then update UI accordingly
                if (mCurrentView == availableViews.WaitingForRepliesView && notification.type == RemoteNotificationType.REQUEST_UPDATED) {
                    String repliesStatus = null;
                    String replyingStatus = null;
                    String repliedStatus = null;

                    // Determine the status label
                    if (notification.request.replyingCount == 0 && notification.request.repliesCount == 0) {
                        // Nobody is replying to the request
                        repliesStatus = getString(R.string.vip_main_request_status_waiting_for_replies);
                    } else {
                        // Someone is replying or has replied to the request

                        // Compute new status
                        if (notification.request.replyingCount > 0) {
                            if (notification.request.replyingCount == 1) {
                                replyingStatus = getString(R.string.vip_main_request_status_one_replying);
                            }
                            else {
                                replyingStatus = getString(R.string.vip_main_request_status_N_replying, notification.request.replyingCount);
                            }
                            repliesStatus = replyingStatus;
                        }
                        if (notification.request.repliesCount > 0) {
                            // Show the "See replies" button
                            mShowRepliesButton.setVisibility(View.VISIBLE);

                            mShowRepliesButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

                            // Compute the new status
                            if (notification.request.repliesCount == 1) {
                                mShowRepliesButton.setText(getString(R.string.vip_main_request_status_view_reply));
                                repliedStatus = getString(R.string.vip_main_request_status_one_replied);
                            }
                            else {
                                mShowRepliesButton.setText(getString(R.string.vip_main_request_status_view_replies));
                                repliedStatus = getString(R.string.vip_main_request_status_N_replied, notification.request.repliesCount);
                            }
                            repliesStatus = repliedStatus;
                        }
                        else {
                            // Hide button
                            mShowRepliesButton.setVisibility(View.GONE);
                        }

                        // Regroup the replying and replied status
                        if (repliedStatus != null && replyingStatus != null) {
                            repliesStatus = replyingStatus + " " + repliedStatus;
                        }
                    }

                    // Update the status label
                    mRepliesStatusTextView.setText(repliesStatus);

                    // Prompt user to inform about replies update
                    if (mIsVisible) {
                        Toast.makeText(VipMainActivity.this, repliesStatus, Toast.LENGTH_SHORT).show();
                        abortBroadcast();
                    }
                }
                else if (notification.type == RemoteNotificationType.NEW_REPLY) {
                    // Received a new reply for selected request

                    if (mIsVisible) {
                        playNewReplySound();
                        abortBroadcast();
                    }

                    Log.i(TAG, "New number of replies: " + notification.request.replies.size());
                    if (mRequest != null && mRequest.replies != null) {
                        Log.i(TAG, "Previous number of replies: " + mRequest.replies.size());
                    }
                    mRequest = notification.request;
                }
            }
        };

        IntentFilter filter = new IntentFilter("com.prinoto.onremotenotification");

        // Set a high priority so this broadcast receiver is called first and can abort the broadcast
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

        // Register this broadcast receiver, not exported: only this app's own notifications reach it
        RemoteNotification.registerReceiver(this, mMessageReceiver, filter);
    }

    // Play the new reply sound
    private void playNewReplySound() {
        MediaPlayer mp = new MediaPlayer();

        AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.new_reply);

        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Release the player once the sound has been played
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });

        try {
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
            mp.release();
        } finally {
            try {
                afd.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
