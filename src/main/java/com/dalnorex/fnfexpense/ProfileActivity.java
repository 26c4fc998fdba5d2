/*
 * Shows the signed-in user's name, division and grade from Globals and loads the profile picture
 * with Glide. One click handler serves four actions: back, new photo, password change and logout.
 * A photo comes from the camera, which writes into a file this activity creates and remembers in
 * mPhotoFile, or from the gallery. onActivityResult then scales and rotates it, saves it as a new
 * JPEG and uploads it as multipart. Each of the three server requests opens the spinner first and
 * closes it in its callback; it reads the reply through toJson and acts only when res_cd is
 * "0000", otherwise it shows res_msg.
 */
package com.dalnorex.fnfexpense;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dalnorex.fnfexpense.property.Const;
import com.dalnorex.fnfexpense.property.Globals;
import com.dalnorex.fnfexpense.util.PasswordModifyDialog;
import com.dalnorex.fnfexpense.util.PhotoUtil;
import com.dalnorex.fnfexpense.util.PreferenceUtil;
import com.dalnorex.fnfexpense.util.RetrofitSingleton;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 프로필 화면
 * 사용자 정보 표시, 사진 변경, 비밀번호 변경, 로그아웃
 */
public class ProfileActivity extends Activity implements View.OnClickListener {

    private final String TAG = "ProfileActivity";

    /**
     * Kept as the activity itself so the anonymous callbacks can build dialogs and toasts with it.
     */
    private Context context;
    private PreferenceUtil pu;
    /**
     * Process-wide user state; FILE_URL is both read to show the picture and rewritten after a
     * successful upload.
     */
    private Globals g;
    private ImageView profileImg;
    /**
     * Chooser labels; in the item dialog index 0 leads to takePicture and index 1 to takeGallery.
     */
    private String[] pictureItem;
    /**
     * Spinner of the latest request; each request replaces it, and its callback or
     * onRequestFailure dismisses it.
     */
    private ProgressDialog mProgress;
    // 카메라가 사진을 저장할 Uri
    private Uri mProfilePhotoUri;
    /**
     * Set by takePicture and read back in onActivityResult for the camera result; the camera fills
     * it through mProfilePhotoUri.
     */
    private File mPhotoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        context = this;
        g = Globals.getInstance();
        pu = PreferenceUtil.getInstance(context);
        pictureItem = new String[] {getResources().getString(R.string.picture_item_1), getResources().getString(R.string.picture_item_2)};

        ((TextView) findViewById(R.id.userNmTxt)).setText(g.USER_NM);
        ((TextView) findViewById(R.id.divisionNmTxt)).setText(g.DIVISION_NM);
        ((TextView) findViewById(R.id.jobGradeTxt)).setText(g.JOB_GRADE_NM);
        profileImg = (ImageView) findViewById(R.id.profileImg);
        // Needs profileImg assigned on the line above, since loadPhoto draws into it.
        loadPhoto();

        findViewById(R.id.backLl).setOnClickListener(this);
        findViewById(R.id.btn_photo).setOnClickListener(this);
        findViewById(R.id.btn_password).setOnClickListener(this);
        findViewById(R.id.btn_logout).setOnClickListener(this);
    }

    /**
     * Requests the picture at the fixed host plus g.FILE_URL; called again after an upload changes
     * FILE_URL so the new picture replaces the old one.
     */
    private void loadPhoto() {
        Glide.with(context)
                .load("https://expense.example" + g.FILE_URL)
                .into(profileImg);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.backLl) {
            finish();
        } else if (v.getId() == R.id.btn_photo) {
            // The which argument is the index into pictureItem; any other index does nothing.
            new AlertDialog.Builder(context).setItems(pictureItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        takePicture();
                    } else if (which == 1) {
                        takeGallery();
                    }
                }
            }).create().show();
        } else if (v.getId() == R.id.btn_password) {
            // The dialog only hands back the new password; the request and storing it happen in
            // doPasswordModify.
            PasswordModifyDialog dialog = new PasswordModifyDialog(context);
            dialog.setOnPasswordModifyListener(new PasswordModifyDialog.OnPasswordModifyListener() {
                @Override
                public void onPasswordModify(String newPassword) {
                    doPasswordModify(newPassword);
                }
            });
            dialog.show();
        } else if (v.getId() == R.id.btn_logout) {
            doLogout();
        }
    }

    /* 카메라 시작 */
    private void takePicture() {
        // The millisecond timestamp gives each shot its own file name in Const.EXTERNAL_STORAGE.
        File file = new File(Const.EXTERNAL_STORAGE, System.currentTimeMillis() + ".jpeg");
        try {
            // A creation failure is only logged; the camera is still started with this file.
            file.createNewFile();
        } catch (Exception e) {
            Log.e(TAG, "fileCreation fail");
        }
        mPhotoFile = file;
        // From API 23 (M) the file is shared through the FileProvider authority "<package
        // name>.provider"; older versions pass a plain file Uri.
        mProfilePhotoUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file) : Uri.fromFile(file);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mProfilePhotoUri);
        // With EXTRA_OUTPUT set, the image ends up in the file rather than in the returned Intent,
        // so onActivityResult goes by mPhotoFile.
        startActivityForResult(intent, Const.PHOTO_REQUEST_CODE);
    }

    /* 앨범 시작 */
    private void takeGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // The chosen image's content Uri comes back in data under GALLERY_REQUEST_CODE.
        intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, Const.GALLERY_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed picker ends here, so nothing is uploaded and no spinner opens.
        if (resultCode != RESULT_OK) {
            return;
        }

        String path = null;
        if (requestCode == Const.PHOTO_REQUEST_CODE) {
            path = mPhotoFile.getPath(); // a content Uri's path is not the file's
        } else if (requestCode == Const.GALLERY_REQUEST_CODE) {
            // PhotoUtil resolves the content Uri to a local file; a null file leaves path null and
            // ends the method below.
            File origin = PhotoUtil.getImageFile(context, data.getData());
            if (origin != null) path = origin.getPath();
        }
        // Also reached for any request code other than the two above.
        if (path == null) {
            return;
        }

        try {
            // 축소 후 회전값 적용, JPEG 로 저장
            Bitmap bmp = PhotoUtil.setPhotoRotate(path, PhotoUtil.photoResize(path, 4));
            // The ".jpg" extension keeps this output apart from the camera's ".jpeg" file, even
            // within the same millisecond.
            File f = new File(Const.EXTERNAL_STORAGE, System.currentTimeMillis() + ".jpg");
            FileOutputStream fos = new FileOutputStream(f);
            // Quality 80 of 100; the stream is closed before the upload so the whole file is
            // written.
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.close();

            postProfilePhoto(f);
        } catch (Exception e) {
            // Any decode, write or compress failure is only printed; no upload and no message
            // follow.
            e.printStackTrace();
        }
    }

    // 프로필 사진 등록
    private void postProfilePhoto(File f) {
        // Not cancelable, so it stays until the callback dismisses it.
        getLoadingCircleDialog(getResources().getString(R.string.request_loading_str));

        Map<String, RequestBody> map = new HashMap<String, RequestBody>();
        // The saved user id goes as the text part "user_id"; the photo goes as the list part
        // "fileList", named after the local file.
        map.put("user_id", RequestBody.create(MediaType.parse("text/plain"), pu.getUserId()));
        List<MultipartBody.Part> file = new ArrayList<>();
        file.add(MultipartBody.Part.createFormData("fileList", f.getName(), RequestBody.create(MediaType.parse("image/*"), f)));

        RetrofitSingleton.getInstance().getRestJSON().postProfileInsert(map, file).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Dismissed first so the spinner closes on every reply, including one that toJson
                // turns into null.
                if (mProgress != null) mProgress.dismiss();
                JSONObject resultJson = toJson(response);
                if (resultJson == null) return;
                try {
                    // Only "0000" updates the picture; another code shows res_msg. A missing key
                    // throws JSONException, which is printed and changes nothing.
                    if (resultJson.getString("res_cd").equals("0000")) {
                        // attach_INFO becomes the path that loadPhoto appends to the host.
                        g.FILE_URL = resultJson.getString("attach_INFO");
                        loadPhoto();
                    } else {
                        Toast.makeText(context, "" + resultJson.getString("res_msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                onRequestFailure(t);
            }
        });
    }

    // 비밀번호 변경
    private void doPasswordModify(final String newPw) {
        getLoadingCircleDialog(getResources().getString(R.string.request_loading_str));

        // The password is sent exactly as the dialog returned it, and that same string is what
        // gets stored on success.
        RetrofitSingleton.getInstance().getRestJSON().doPasswordModify(newPw, pu.getUserId(), "alive", "1", "1000").enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (mProgress != null) mProgress.dismiss();
                JSONObject resultJson = toJson(response);
                if (resultJson == null) return;
                try {
                    if (resultJson.getString("res_cd").equals("0000")) {
                        // 자동 로그인이 새 비밀번호로 되도록 저장
                        pu.putUserPw(newPw);
                    } else {
                        Toast.makeText(context, "" + resultJson.getString("res_msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                onRequestFailure(t);
            }
        });
    }

    // 로그아웃
    private void doLogout() {
        getLoadingCircleDialog(getResources().getString(R.string.request_loading_str));

        // Nothing local is cleared until the server answers "0000"; after a failed request the
        // user stays signed in here.
        RetrofitSingleton.getInstance().getRestJSON().doLogout(pu.getUserId(), "alive", "1", "1000").enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (mProgress != null) mProgress.dismiss();
                JSONObject resultJson = toJson(response);
                if (resultJson == null) return;
                try {
                    if (resultJson.getString("res_cd").equals("0000")) {
                        // Removes the saved preferences and the in-memory user state together, so
                        // neither keeps the old login.
                        pu.spClear();
                        g.clear();
                        // The static web views of MainActivity and DetailActivity are cleared only
                        // when those screens have set them.
                        if (MainActivity.webView != null) {
                            Const.clearWebView(MainActivity.webView, context);
                        }
                        if (DetailActivity.detailWebView != null) {
                            Const.clearWebView(DetailActivity.detailWebView, context);
                        }

                        Intent intent = new Intent(context, LoginActivity.class);
                        // CLEAR_TASK with NEW_TASK removes every activity of the task, so back
                        // cannot lead into a signed-in screen; finish also ends this one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(context, "" + resultJson.getString("res_msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                onRequestFailure(t);
            }
        });
    }

    /**
     * The answer as a JSONObject, or null after the network error toast when there is none.
     */
    private JSONObject toJson(Response<JsonObject> response) {
        try {
            // A null response, a null body or a body that does not parse all fall through to the
            // network error toast and null; callers then just return.
            if (response != null && response.body() != null) {
                return new JSONObject(response.body().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Toast.makeText(context, getResources().getString(R.string.network_err_str), Toast.LENGTH_SHORT).show();
        return null;
    }

    private void onRequestFailure(Throwable t) {
        // The "" prefix turns a null message into the text "null".
        Log.i(TAG, "" + t.getMessage());
        // Same outcome as a bad reply in toJson: spinner closed, network error shown.
        if (mProgress != null) mProgress.dismiss();
        Toast.makeText(context, getResources().getString(R.string.network_err_str), Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds and shows a new dialog on each call and stores it in mProgress, replacing any earlier
     * reference.
     */
    private void getLoadingCircleDialog(String msg) {
        mProgress = new ProgressDialog(context);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setMessage(msg);
        mProgress.setCancelable(false);
        mProgress.setProgress(0);
        mProgress.setMax(100);
        mProgress.show();
    }
}
