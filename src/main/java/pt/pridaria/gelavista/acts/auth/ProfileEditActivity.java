/*
 * Lets the signed-in user edit their profile: loaddata fills the name, email and avatar from the
 * server, and Save posts the name split into first and last parts, plus an optional new avatar
 * bitmap. A new avatar comes from the gallery or the camera, both reached through a panel that
 * slides in and out. The panel's visibility is the state its click and touch handlers test. The
 * field _newPhoto is written by either result callback and read by Save. The field tempPhotoPath
 * is set by takephoto, kept across recreation, and read by the camera callback. All result
 * launchers are registered in onCreate, before anything can launch them.
 */
package pt.pridaria.gelavista.acts.auth;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.pridaria.gelavista.R;
import pt.pridaria.gelavista.server.GelAvistaAPI;
import pt.pridaria.gelavista.utils.GAAppUtils;
import pt.pridaria.gelavista.utils.GASession;
import pt.pridaria.gelavista.utils.UIUtils;

public class ProfileEditActivity extends AppCompatActivity {

    /**
     * Stays null until a picture is chosen. Save uploads it only when non-null, and each later
     * pick replaces it.
     */
    private Bitmap _newPhoto;
    /**
     * Target file for the camera's full-size JPEG. It is saved in onSaveInstanceState because this
     * activity can be recreated while the camera app is in front.
     */
    private File tempPhotoPath;
    private EditText et_name,et_email;
    private ImageView iv_avatar;
    private LinearLayout ll_loading,ll_attachcontainer;
    /**
     * _bottomSwipe shows the attach panel and _topSwipe hides it. Each sets the final visibility
     * at animation start, so a second tap during the animation already sees the new state and does
     * not restart it.
     */
    private Animation _bottomSwipe,_topSwipe;
    private ActivityResultLauncher<Intent> selctpicfromgal,selctpicfromcam;
    private ActivityResultLauncher<String[]> requestCamPerm,requestReadExtPerm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_profileedit);
        if (savedInstanceState != null)
            tempPhotoPath = (File) savedInstanceState.getSerializable("tempPhotoPath");
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        _bottomSwipe = AnimationUtils.loadAnimation(this,R.anim.bottom_swipe_bootom2top);
        _topSwipe = AnimationUtils.loadAnimation(this,R.anim.bootom_swipe_top2bottom);
        // Because the panel turns VISIBLE at the start of the animation, the INVISIBLE check on
        // bt_editpic fails at once and blocks repeated opens.
        _bottomSwipe.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ll_attachcontainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ll_attachcontainer.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        _topSwipe.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
               // The bt_editpic opener checks for exactly INVISIBLE, so hiding the panel with GONE
               // would stop it from ever reopening.
               ll_attachcontainer.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
              ll_attachcontainer.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        et_name = findViewById(R.id.et_uname);
        et_email = findViewById(R.id.et_email);
        iv_avatar = findViewById(R.id.iv_pic);
        ll_loading = findViewById(R.id.ll_loading);
        ll_attachcontainer = findViewById(R.id.ll_attachcontainer);

        // A returned URI is decoded through GAAppUtils. Otherwise the callback falls back to the
        // small bitmap in the "data" extra, which try_selectpicture asks for with return-data. If
        // the intent is null, the current photo and avatar are left unchanged.
        selctpicfromgal = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    Intent data = result.getData();
                    if (data != null) {
                        Uri pUri = data.getData();
                        if (pUri != null) {
                            _newPhoto = GAAppUtils.getBitmapFromURI(getApplicationContext(), pUri);
                            iv_avatar.setImageBitmap(_newPhoto);
                        } else {
                            Bundle extras = data.getExtras();
                            if (extras != null) {
                                _newPhoto = extras.getParcelable("data");
                                iv_avatar.setImageBitmap(_newPhoto);
                            }
                        }
                    }
                }
        );

        selctpicfromcam = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancelled capture leaves _newPhoto and the shown avatar as they were.
                if (result.getResultCode() == RESULT_OK) {
                    try {
                        // tempPhotoPath was set in takephoto() before the camera was launched (and
                        // kept if the screen was recreated meanwhile), and the camera writes its
                        // full-size JPEG there. It is decoded at 1/8 of each side, as the report's
                        // camera photos are. If the file cannot be decoded, bitmap is null and
                        // createBitmap below throws. That is not an IOException, so the catch does
                        // not cover it.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 8;
                        Bitmap bitmap = BitmapFactory.decodeFile(tempPhotoPath.getPath(), options);
                        ExifInterface ei = new ExifInterface(tempPhotoPath.getAbsolutePath());
                        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                        // Any orientation other than the three rotations, including normal and the
                        // mirrored values, leaves rot at 0. Example: a 3200x2400 capture is
                        // decoded to 400x300; with ROTATE_90 the matrix turns it into a 300x400
                        // portrait bitmap.
                        int rot = 0;
                        switch(orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                rot = 90;
                                break;

                            case ExifInterface.ORIENTATION_ROTATE_180:
                                rot = 180;
                                break;

                            case ExifInterface.ORIENTATION_ROTATE_270:
                                rot = 270;
                                break;
                        }

                        Matrix matrix = new Matrix();
                        matrix.postRotate(rot);
                        // The last argument, filter true, smooths the rotated pixels. When rot is
                        // 0 the result has the same content as the decoded bitmap.
                        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                        _newPhoto = rotatedBitmap;
                        iv_avatar.setImageBitmap(rotatedBitmap);
                    } catch (IOException e) {
                        GGLogger.log_exception(getClass(), e);
                    }
                }
            }
        );

        // Only CAMERA is requested, so the map has one entry. A grant starts the capture, and a
        // denial does nothing.
        requestCamPerm = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                isGranted -> {
                    for(Map.Entry<String,Boolean> k_p : isGranted.entrySet()){
                        if(k_p.getValue()){
                            takephoto();
                            break;
                        }
                    }
                }
        );

        // Same pattern as the camera request: if READ_EXTERNAL_STORAGE is granted the picker
        // opens, otherwise nothing happens.
        requestReadExtPerm = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                isGranted -> {
                    for(Map.Entry<String,Boolean> k_p : isGranted.entrySet()){
                        if(k_p.getValue()){
                            try_selectpicture();
                            break;
                        }
                    }
                }
        );

        findViewById(R.id.bt_editpwd).setOnClickListener(v -> startActivity(new Intent(getApplicationContext(),PasswdEditActivity.class)));

        findViewById(R.id.bt_editpic).setOnClickListener(v -> {
            if(ll_attachcontainer.getVisibility()==View.INVISIBLE){
                ll_attachcontainer.startAnimation(_bottomSwipe);
            }
        });

        // Screen-wide raw touch coordinates are compared with the panel's global rectangle, since
        // both are in screen space. A touch outside the visible panel hides it. Returning false
        // lets the scroll view still handle the touch.
        findViewById(R.id.sv_cont).setOnTouchListener((view, motionEvent) -> {
            if(ll_attachcontainer.getVisibility()==View.VISIBLE){
                Rect outRect = new Rect();
                ll_attachcontainer.getGlobalVisibleRect( outRect);
                if(!outRect.contains((int)motionEvent.getRawX(), (int)motionEvent.getRawY())) {
                    ll_attachcontainer.startAnimation(_topSwipe);
                }
            }
            view.performClick();
            return false;
        });

        // The gallery is offered only while the panel is showing.
        findViewById(R.id.ib_attach_from_gallery).setOnClickListener(v -> {
            if(ll_attachcontainer.getVisibility()==View.VISIBLE){
                ll_attachcontainer.startAnimation(_topSwipe);
                check_readext_permissions();
            }
        });

        findViewById(R.id.ib_take_photo).setOnClickListener(v -> {
            if(ll_attachcontainer.getVisibility()==View.VISIBLE){
                ll_attachcontainer.startAnimation(_topSwipe);
            }
            // Unlike the gallery button, this runs even when the panel is already hidden.
            check_camara_permissions();
        });

        findViewById(R.id.bt_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    JSONObject jo = new JSONObject();
                    final String fullname = et_name.getText().toString().trim();
                    // An empty or all-space name marks the field with the error background and
                    // sends nothing.
                    if(fullname.equals("")) {et_name.setBackgroundResource( R.drawable.shape_inputmain_back_error );return;}
                    // Splits at the first space only. "Ana Maria Silva" gives fn "Ana" and ln
                    // "Maria Silva". "Ana" gives ln "". For "Ana  Silva" the second part is "
                    // Silva", which the trim reduces to "Silva".
                    String[] fnln = fullname.split(" ",2);
                    jo.put("fn",fnln[0].trim());
                    jo.put("ln",(fnln.length>1) ? fnln[1].trim() : "");
                    // The list stays empty when no new photo was chosen, so only the names are
                    // posted.
                    ArrayList<Bitmap> lpb = new ArrayList<>();
                    if(_newPhoto!=null) lpb.add(_newPhoto);
                    // The loading overlay stays up until onFinishedTask hides it, whatever the
                    // outcome.
                    ll_loading.setVisibility(View.VISIBLE);
                    GelAvistaAPI _api = new GelAvistaAPI(new GGAsyncTaskListener_v2() {
                        @Override
                        public void updateMessage(String msg) { }
                        @Override
                        public void onFinishedTask(GGAsyncTaskResult result) {
                            ll_loading.setVisibility(View.GONE);
                            // Only no-connection and generic error are treated as failures; any
                            // other status counts as success.
                            if(result.getStatus().equals(GGAsyncTaskResult.RESPONSE_STATUS.ERROR_NO_CONECTION)){
                                UIUtils.showError(getApplicationContext(),et_email, R.string.generic_network_error);
                            }else if(result.getStatus().equals(GGAsyncTaskResult.RESPONSE_STATUS.ERROR)){
                                UIUtils.showError(getApplicationContext(), et_email, R.string.account_save_error);
                            }else{
                                GASession gs = GASession.getSession(getApplicationContext());
                                // The session keeps its stored token and email and takes the new
                                // full name. The email field's text is never sent.
                                GASession.setSession(getApplicationContext(), gs.getToken(), fullname, gs.getUemail());
                                Snackbar snackbar = Snackbar.make(et_email,R.string.account_save_success, Snackbar.LENGTH_SHORT);
                                snackbar.getView().setBackgroundColor(ContextCompat.getColor(ProfileEditActivity.this.getApplicationContext(),R.color.snackbar_color_green));
                                // The screen closes only after the snackbar is dismissed, so the
                                // confirmation is seen first.
                                snackbar.addCallback(new Snackbar.Callback() {
                                    @Override
                                    public void onDismissed(Snackbar snackbar, int event) {
                                        super.onDismissed(snackbar, event);
                                        ProfileEditActivity.this.finish();
                                    }
                                });
                                snackbar.show();
                            }
                        }
                    }, getApplicationContext());
                    _api.setFiles2Upload(lpb);
                    // Same action and path style as loaddata. Here the request body is the fn/ln
                    // JSON.
                    _api.executeAsync(GelAvistaAPI.ACTION_POSTJSON,"/apiv2/ausr/editprofile/",jo.toString());
                } catch (JSONException e) {
                    GGLogger.log_exception(getClass(),e);
                }

            }
        });

        // Runs last, after every view field it writes to has been bound.
        loaddata();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("tempPhotoPath", tempPhotoPath);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts an empty body and expects a JSONObject with fn, ln, e and a nullable a. Any status
     * other than SUCCESS shows the network error and leaves the fields empty.
     */
    private void loaddata(){
        ll_loading.setVisibility(View.VISIBLE);
        new GelAvistaAPI(new GGAsyncTaskListener_v2() {
            @Override
            public void updateMessage(String msg) {
            }

            @Override
            public void onFinishedTask(GGAsyncTaskResult result) {
                ll_loading.setVisibility(View.GONE);
                if (!result.getStatus().equals(GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS)) {
                    UIUtils.showError(getApplicationContext(),et_name, R.string.generic_network_error);
                } else {
                    final JSONObject jo = (JSONObject) result.getData();
                    try {
                        // Shown as "fn ln", which Save splits again at the first space. With an
                        // empty ln, the trailing space is removed by Save's trim. If a key is
                        // missing, the JSONException skips the remaining fields.
                        et_name.setText( jo.getString("fn") + " " +jo.getString("ln") );
                        et_email.setText( jo.getString("e") );
                        if(!jo.isNull("a")) {
                            // Picasso's memory cache is neither read nor written here, so a new
                            // avatar stored under the same URL is not hidden by a stale cached
                            // image.
                            Picasso.get().load(GelAvistaAPI.getPicURL(jo.getString("a")))
                                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                    .into(iv_avatar);
                        }
                    } catch (JSONException e) {
                        GGLogger.log_exception(getClass(),e);
                    }
                }
            }
        },this).executeAsync(GelAvistaAPI.ACTION_POSTJSON,"/apiv2/ausr/profile/","",GelAvistaAPI.RETURN_JSONOBJECT);
    }

    private void check_readext_permissions(){
        // Below API 23, permissions are granted at install time, so the picker opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            GGLogger.log_i(this.getClass().getName(), "Request user permisson for READ_EXTERNAL_STORAGE");
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestReadExtPerm.launch(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
            } else {
                GGLogger.log_i(this.getClass().getName(), "Permission for READ_EXTERNAL_STORAGE granted");
                try_selectpicture();
            }
        }else {
            try_selectpicture();
        }
    }

    /**
     * The crop extras ask for a 200x200 square returned inline. Whether a picker honours them
     * depends on the picker app, which is why the callback accepts either a URI or the inline
     * bitmap.
     */
    private void try_selectpicture(){
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*")
                .putExtra("crop", "true")
                .putExtra("outputX", 200)
                .putExtra("outputY", 200)
                .putExtra("aspectX", 1)
                .putExtra("aspectY", 1)
                .putExtra("scale", true)
                .putExtra("return-data", true)
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/jpeg", "image/png" });
        selctpicfromgal.launch(photoPickerIntent);
    }

    private void check_camara_permissions(){
        // Below API 23 the camera is launched directly; otherwise a missing grant goes through
        // requestCamPerm, whose callback calls takephoto.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            GGLogger.log_i(this.getClass().getName(), "Request user permisson for CAMERA");
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED){
                requestCamPerm.launch(new String[]{Manifest.permission.CAMERA});
            }else{
                GGLogger.log_i(this.getClass().getName(), "Permission for CAMERA granted");
                takephoto();
            }
        }else{
            takephoto();
        }
    }

    private void takephoto(){
        // The millisecond timestamp prefix, plus the digits createTempFile adds, gives each
        // capture its own file in the app's external Pictures directory.
        final String imageFileName = "gaavatar_" + Calendar.getInstance().getTimeInMillis();
        final File storageDir = this.getExternalFilesDir("Pictures");
        try {
            tempPhotoPath = File.createTempFile( imageFileName, ".jpg", storageDir );
            // getUriForFile throws IllegalArgumentException, which this catch does not handle,
            // when the authority or directory is not covered by the app's FileProvider
            // configuration. The camera writes to the content URI, not the raw file path.
            selctpicfromcam.launch(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(this,"pt.pridaria.gelavista.fileprovider", tempPhotoPath)
                )
            );
        } catch (IOException e) {
            GGLogger.log_exception(getClass(),e);
        }
    }

}
