/*
 * Photo step of the add-sighting form. It collects bitmaps from the system photo picker (up to
 * five per pick) or from the camera, shows each as a removable thumbnail, and hands the list back
 * through getFragBitmaps; it contributes no JSON fields. init must run before createView, since
 * createView rebuilds thumbnails from files2attach. Removing a photo hides its thumbnail and sets
 * its list slot to null instead of deleting it. This keeps list index and thumbnail child index
 * equal, so the returned list can contain nulls.
 */
package pt.pridaria.gelavista.frags.addavist;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONObject;

import pt.cytafen.core.ggutils.GGLogger;
import pt.pridaria.gelavista.R;

public class AddAvistF1PhotosFragment extends GenericAddAvistFragment {
    /**
     * Slot i corresponds to child i of ll_attachs; null marks a photo the user removed.
     */
    private ArrayList<Bitmap> files2attach;
    private LinearLayout ll_attachs;
    private Context ctx;
    /**
     * File the camera app was told to write into. It is set in launch_camara and read when the
     * capture result arrives.
     */
    private String tempPhotoPath;
    private ActivityResultLauncher<Intent> selctpicfromcam;
    private ActivityResultLauncher<PickVisualMediaRequest> pickMultipleMedia;
    private ActivityResultLauncher<String[]> requestCamPerm;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_addavist_form1_photos, container, false);
        // Cached because the result callbacks below open streams and files through it.
        ctx = getActivity(); //force get ctx
        /*---PREP PERMISSIONS AND CAMERA CALL---*/
        requestCamPerm = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    //Check if any was granted
                    for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                        // Only CAMERA is ever requested, so this opens the camera if it was
                        // granted. A denial does nothing.
                        if (entry.getValue()) {
                            //user granted permisson
                            launch_camara();
                            break;
                        }
                    }
                });
        // The limit of 5 applies to each launch; closing the picker delivers an empty list, which
        // is ignored.
        pickMultipleMedia = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(5), uris -> {
            // Callback is invoked after the user selects media items or closes the
            // photo picker.
            if (!uris.isEmpty()) {
                Bitmap bitmap;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 8;
                for (Uri uri : uris) {
                    try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                        // Each image is decoded at 1/8 of each side, as camera photos are; a
                        // failed URI is logged and the remaining ones are still added.
                        bitmap = BitmapFactory.decodeStream(in, null, options);
                        // decodeStream returns null for data it cannot decode, and
                        // add_photo_attach logs and drops that.
                        add_photo_attach(bitmap);
                    } catch (IOException e) {
                        GGLogger.log_exception(getClass(), e);
                    }
                }
            }
        });
        selctpicfromcam = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // There are no request codes
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The camera file is decoded at 1/8 per side; for example, a 4000x3000
                        // photo becomes 500x375, about 1/64 of the pixels.
                        options.inSampleSize = 8;
                        Bitmap bitmap = BitmapFactory.decodeFile(tempPhotoPath, options);
                        add_photo_attach(bitmap);
                    }
                });

        /*---Load view components---*/
        ll_attachs = rootView.findViewById(R.id.ll_attachs_thundnails);

        /*---Settle triggers---*/
        //Add attachs from user gallery
        rootView.findViewById(R.id.ib_attach_from_gallery).setOnClickListener(view -> try_selectpicture());
        //Add attach from camara
        rootView.findViewById(R.id.ib_take_photo).setOnClickListener(view -> check_camara_permissions());


        /*---atach existing---*/
        // Removed entries get a hidden thumbnail so child indexes keep matching the list
        for (Bitmap b : files2attach) {
            // Null slots produce hidden placeholders, so restored thumbnails keep the same child
            // indexes as the list.
            createThumbnail(b);
        }
        return rootView;
    }

    @Override
    public String getFragID() {
        return FRAG_TYPE_PHOTOS;
    }

    @Override
    public void init(JSONObject initData, ArrayList<Bitmap> oldfiles2attach) {
        // A non-null old list is reused by reference, so photos added or removed here change the
        // caller's list directly.
        if (oldfiles2attach == null) {
            files2attach = new ArrayList<>();
        } else {
            files2attach = oldfiles2attach;
        }
    }

    @Override
    public JSONObject getFragData(boolean validatedata) {
        // Returns an empty object whatever validatedata is, since this step stores only bitmaps.
        return new JSONObject();
    }

    @Override
    public ArrayList<Bitmap> getFragBitmaps() {
        return files2attach;
    }

    /*---CUSTOM METHODS---*/
    private void try_selectpicture() {
        pickMultipleMedia.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    private void check_camara_permissions() {
        // Marshmallow+
        if (android.os.Build.VERSION.SDK_INT
                >= android.os.Build.VERSION_CODES.M) {
            GGLogger.log_i(getClass().getName(), "Request user permisson for CAMERA");
            if (ContextCompat.checkSelfPermission(requireContext(),
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestCamPerm.launch(new String[]{Manifest.permission.CAMERA});
            } else {
                GGLogger.log_i(getClass().getName(), "Permission for CAMERA granted");
                launch_camara();
            }
        } else {
            launch_camara();
        }
    }

    private void launch_camara() {
        // Create an image file name
        File storageDir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            // createTempFile puts random characters between the timestamped prefix and ".jpg",
            // which keeps names unique.
            File image = File.createTempFile(
                    "gaavist_" + Calendar.getInstance().getTimeInMillis(),  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
            // The content URI lets the camera app write into this app's directory. The authority
            // string has to match the app's FileProvider declaration.
            Uri photoURI = FileProvider.getUriForFile(ctx, "pt.pridaria.gelavista.fileprovider", image);
            // Stored only after the URI is built, so a failure here leaves the previous path
            // untouched.
            tempPhotoPath = image.getAbsolutePath();
            selctpicfromcam.launch(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, photoURI));
        } catch (IOException e) {
            GGLogger.log_exception(getClass(), e);
        }
    }

    private void add_photo_attach(Bitmap photo) {
        if (photo == null) {
            GGLogger.log_e(getClass().getName(), "photo is null");
            return;
        }
        // The thumbnail is created before the list grows, so the child count read for its tag
        // equals the index the bitmap is about to get.
        createThumbnail(photo);
        files2attach.add(photo);
    }

    private void createThumbnail(Bitmap bitmap) {
        View attach_thumbnail = getLayoutInflater().inflate(R.layout.inflate_attach_item,
                ll_attachs, false);
        // Null bitmaps come only from restored removed slots and stay as invisible placeholders.
        if (bitmap == null) {
            attach_thumbnail.setVisibility(View.GONE);
        } else {
            ((ImageView) attach_thumbnail.findViewById(R.id.iv_pic))
                    .setImageBitmap(bitmap);
            //Handle delete attach
            ImageButton ib_delete = attach_thumbnail.findViewById(R.id.ib_delete);
            // With two children already present, the tag is 2 and the new bitmap goes to list
            // index 2.
            ib_delete.setTag(ll_attachs.getChildCount());
            ib_delete.setOnClickListener(v -> {
                int ctn_id = (int) v.getTag();
                // The view is hidden rather than removed, so the tags of later thumbnails still
                // point at the right children and slots.
                ll_attachs.getChildAt(ctn_id).setVisibility(View.GONE);
                //NULL ref for tracking purposes
                files2attach.set(ctn_id, null);
            });
        }
        ll_attachs.addView(attach_thumbnail);
    }
}
