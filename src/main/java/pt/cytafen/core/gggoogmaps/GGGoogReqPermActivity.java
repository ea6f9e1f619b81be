/*
 * Abstract base activity that asks for the fine location permission while it is being created,
 * then calls onFinishRequPermissions. The hook runs right away when permission is already held or
 * the API is below 23. Otherwise it runs once the user answers, whether or not the permission was
 * granted.
 */
package pt.cytafen.core.gggoogmaps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import pt.cytafen.core.ggutils.GGLogger;

public abstract class GGGoogReqPermActivity extends AppCompatActivity{

    /**
     * Links the permission result back to this request; results with other codes go to the
     * superclass.
     */
    final private int REQUEST_CODE_ASK_FOR_PERMISSIONS = 6546;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // The hook may run here, before super.onCreate. A subclass therefore must not rely on
        // anything its own onCreate sets up after calling super.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            GGLogger.log_i(getClass().getName(),"Request user permissons");
            int finePerm = ContextCompat.checkSelfPermission(this
                    , Manifest.permission.ACCESS_FINE_LOCATION);
             if (finePerm != PackageManager.PERMISSION_GRANTED) {
                 requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}
                        , REQUEST_CODE_ASK_FOR_PERMISSIONS);
            }
            else {
                GGLogger.log_i(getClass().getName(),"All permissions granted");
                onFinishRequPermissions();
            }
        } else {
            GGLogger.log_i(getClass().getName(),"Not necessary requet user permissions");
            onFinishRequPermissions();
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs whether or not the permission was granted, so implementations must check the permission
     * themselves.
     */
    protected abstract void onFinishRequPermissions();


    @Override
    public void onRequestPermissionsResult(int requestCode,  String[] permissions,  int[] grantResults) {
        switch (requestCode){
            case REQUEST_CODE_ASK_FOR_PERMISSIONS:
                // an interrupted request delivers empty results
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    GGLogger.log_i(getClass().getName(),"Permission granted");
                } else {
                    GGLogger.log_i(getClass().getName(),"No permisson granted");
                }
                // Reached on grant, denial and an interrupted request alike.
                onFinishRequPermissions();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
