/*
 * Edits one shop's name, phone, address and photo, reading current values from the local
 * TABLE_SHOP_LST row and a PNG in app-private storage. The ShopID extra, together with the
 * session's dealer id, keys both that row and the image file. Each field edit goes to
 * activity_shopInfoEdit under request code 0 and returns through onActivityResult, which updates
 * the views and writes all three fields back to the row. Gallery (2) and camera (4) results go on
 * to a crop screen (5), and its bitmap is scaled and saved over the image file. Leaving through
 * back or the back button returns the shown values to the caller.
 */
package kr.welvilin.kyauth.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import common.text.StringUtil;

import app.auth.cache.ShopDbHelper;
import app.listeners.ProfilePhotoPickerListener;
import app.auth.AuthHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import kr.welvilin.kyauth.AppStatus;
import kr.welvilin.kyauth.R;

@SuppressLint("HandlerLeak")
public class activity_ProfileEdit extends Activity implements View.OnClickListener {

    /**
     * Each field has a detail text and a summary text, and the two are always set together;
     * onClick sends the summary copies to the edit screen.
     */
    public ImageButton shopNameButton, shopTelButton, shopAddrButton;
    public TextView shopNameText, shopTelText, shopAddrText;
    public TextView shopNameSummary, shopTelSummary, shopAddrSummary;
    public ImageButton photoEditButton;

    public AppStatus appStatus;

    /**
     * Id of the shop being edited, taken from the ShopID extra; it selects the table row, names
     * the image file and is passed on to the edit screen.
     */
    public String shopId;


    public ImageButton backShopButton;

    /**
     * Navigation bar buttons. n4 is shown selected and has no case in onClick, so tapping it falls
     * to the default case and does nothing.
     */
    public ImageButton n0Button;
    public ImageButton n1Button;
    public ImageButton n2Button;
    public ImageButton n3Button;
    public ImageButton n4Button;
    public ProgressDialog progressDialog;


    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.shop_info);

        // Without an authorized app state the screen closes at once, before any view or field is
        // set up.
        AppStatus appManager = (AppStatus) this.getApplicationContext();
        if (!appManager.authorized) {
            finish();
            return;
        }
        // ## Navibar
        n0Button = (ImageButton) findViewById(R.id.n0_btn);
        n1Button = (ImageButton) findViewById(R.id.n1_btn);
        n2Button = (ImageButton) findViewById(R.id.n2_btn);
        n3Button = (ImageButton) findViewById(R.id.n3_btn);
        n4Button = (ImageButton) findViewById(R.id.n4_btn);

        n0Button.setOnClickListener(this);
        n1Button.setOnClickListener(this);
        n2Button.setOnClickListener(this);
        n3Button.setOnClickListener(this);
        n4Button.setOnClickListener(this);

        n4Button.setSelected(true);

        backShopButton = (ImageButton) findViewById(R.id.back_shop_info);
        backShopButton.setOnClickListener(this);

        appStatus = (AppStatus) this.getApplicationContext();

        Intent intent;
        intent = getIntent();

        shopId = intent.getStringExtra("ShopID");

        shopNameText = (TextView) findViewById(R.id.shop_name);
        shopTelText = (TextView) findViewById(R.id.shop_tel);
        shopAddrText = (TextView) findViewById(R.id.shop_addr);
        shopNameSummary = (TextView) findViewById(R.id.shop_name2);
        shopTelSummary = (TextView) findViewById(R.id.shop_tel2);
        shopAddrSummary = (TextView) findViewById(R.id.shop_addr2);

        shopNameButton = (ImageButton) findViewById(R.id.shop_name_btn);
        shopNameButton.setOnClickListener(this);
        shopTelButton = (ImageButton) findViewById(R.id.shop_tel_btn);
        shopTelButton.setOnClickListener(this);
        shopAddrButton = (ImageButton) findViewById(R.id.shop_addr_btn);
        shopAddrButton.setOnClickListener(this);
        photoEditButton = (ImageButton) findViewById(R.id.photo_edit);
        photoEditButton.setOnClickListener(this);

        // ## 이미지 가져오기

        String imagePath = StringUtil.combinePath(getFilesDir() + "/",
                StringUtil.concat(new StringBuilder().append(appStatus.session.dealerId).append("_"), shopId, ".png"));

        // The photo is shown only if a saved file exists; otherwise the layout's own image stays.
        if (this.fileExists(imagePath)) {
            ImageView image = (ImageView) this.findViewById(R.id.shop_photo);
            Bitmap bm = BitmapFactory.decodeFile(imagePath);
            image.setImageBitmap(bm);
        }

        // ## 기타 정보 가져오기 & 표시.
        ShopDbHelper dbHelper = new ShopDbHelper(this);
        // Column order matters, because the reads below use positions 2, 4 and 5 for name, address
        // and phone.
        String[] columns = {"USER_INDEX", "SHOP_INDEX", "SHOP_NAME", "SHOP_ZIP", "SHOP_ADDR", "SHOP_TELNO"};
        Cursor cursor = dbHelper.db.query("TABLE_SHOP_LST", columns, "SHOP_INDEX = ?", new String[]{shopId}, null, null, null);

        // Only the first matching row is used; with no row, all six text views keep their layout
        // text.
        if (cursor.getCount() > 0) {
            cursor.moveToNext();

            String shopIndex = cursor.getString(1);
            String shopName = cursor.getString(2);
            String shopAddr = cursor.getString(4);
            String shopTel = cursor.getString(5);

            shopNameText.setText(shopName);
            shopNameSummary.setText(shopName);
            shopAddrText.setText(shopAddr);
            shopAddrSummary.setText(shopAddr);
            shopTelText.setText(shopTel);
            shopTelSummary.setText(shopTel);
        }

        // The values are already copied into the views, so the cursor and helper can be closed
        // here.
        cursor.close();
        dbHelper.close();

    }

    /**
     * Returns false for a null path instead of building a File from it.
     */
    public boolean fileExists(String pathName) {
        if (pathName != null) {
            File file = new File(pathName);
            return file.exists();
        }
        return false;
    }

    /**
     * The extras written here are the same BACK, NAME, ADDRESS and TEL set that the back_shop_info
     * button writes, so the caller gets one result shape for both ways out.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent evt) {
        // Back key events are reported as handled, and a back press returns the fields. Other keys
        // take their default handling.
        int keyCode;
        if (evt.getAction() == KeyEvent.ACTION_DOWN) {
            keyCode = evt.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    Intent data = new Intent();
                    data.putExtra("BACK", true);

                    data.putExtra("NAME", shopNameText.getText().toString());
                    data.putExtra("ADDRESS", shopAddrText.getText().toString());
                    data.putExtra("TEL", shopTelText.getText().toString());

                    setResult(RESULT_OK, data);
                    finish();
                    break;
            }
        }
        // The back key is consumed on both its down and up events, so the default back handling
        // never runs; any other key goes to the superclass.
        return evt.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(evt);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStop() {
        super.onStop();

        AppStatus appStatus = (AppStatus) this.getApplicationContext();
        // Sets the shared app object's activityState to -1 each time this screen stops, which also
        // happens when another screen opens over it.
        appStatus.activityState = -1;

    }

    // request codes: 0 = shop info edit, 2 = gallery pick, 4 = camera capture, 5 = crop
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        // The current texts are read first so that the two fields not being edited are written
        // back unchanged.
        if (reqCode == 0 && resCode == RESULT_OK) {
            String shopName = shopNameText.getText().toString();
            String shopAddr = shopAddrText.getText().toString();
            String shopTel = shopTelText.getText().toString();

            // EditMode selects the field that came back: 0 is name, 1 is phone, 2 is address. For
            // example, EditMode 1 with Tel set replaces only shopTel before the update. A missing
            // extra gives -1, which matches no case, so the row is rewritten with its current
            // values.
            int editMode = data.getIntExtra("EditMode", -1);
            switch (editMode) {
                case 0:
                    shopName = data.getStringExtra("Name");

                    shopNameText.setText(shopName);
                    shopNameSummary.setText(shopName);
                    break;
                case 1:
                    shopTel = data.getStringExtra("Tel");

                    shopTelText.setText(shopTel);
                    shopTelSummary.setText(shopTel);
                    break;
                case 2:
                    shopAddr = data.getStringExtra("Addr");

                    shopAddrText.setText(shopAddr);
                    shopAddrSummary.setText(shopAddr);
                    break;
            }

            ShopDbHelper dbHelper = new ShopDbHelper(this);

            ContentValues updateRowValue = new ContentValues();
            String[] whereClause = {shopId};

            updateRowValue.put("SHOP_NAME", shopName);
            updateRowValue.put("SHOP_ADDR", shopAddr);
            updateRowValue.put("SHOP_TELNO", shopTel);

            // Updates every row whose SHOP_INDEX equals shopId with all three values, not only the
            // edited one.
            dbHelper.db.update("TABLE_SHOP_LST", updateRowValue, " SHOP_INDEX = ? ", whereClause);
            dbHelper.close();

        } else if (reqCode == 2 && resCode != RESULT_CANCELED && data != null) {
            // Gallery result: the picked URI is kept in photoUri and becomes the crop input, and a
            // result without a URI is ignored.
            photoUri = data.getData();
            if (photoUri != null) {
                startCrop();
            }
        } else if (reqCode == 4 && resCode != RESULT_CANCELED) {
            // Camera result: the URI points at an external-storage file named through the tmp_
            // prefix helper and the shop id, and the crop starts from it; the intent data is not
            // read.
            photoUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                    StringUtil.concat(StringUtil.withPrefix("tmp_"), shopId, ".jpg")));
            startCrop();
        } else if (reqCode == 5 && resCode != RESULT_CANCELED) {
            Bundle extras = data.getExtras();

            if (extras != null) {

                // Because startCrop sets return-data, the cropped image comes back inline as the
                // data bitmap.
                Bitmap bitmap = (Bitmap) extras.getParcelable("data");
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;

                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    int newWidth;
                    int newHeight;
                    // Scales the longer side to a fixed size and keeps the aspect ratio: a wider
                    // image gets width 180, and any other gets height 178. For example, 200x100
                    // becomes 180x90 and 178x356 becomes 89x178.
                    if (width > height) {
                        newWidth = 180;
                        newHeight = (int) (180.0 / width * height);
                    } else {
                        newHeight = 178;
                        newWidth = (int) (178.0 / height * width);
                    }

                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

                    // openFileOutput writes into app-private files and replaces any earlier photo
                    // for this dealer and shop; PNG is lossless, so the quality value has no
                    // effect.
                    String fileName = appStatus.session.dealerId + "_" + shopId + ".png";
                    FileOutputStream fos = openFileOutput(fileName, MODE_PRIVATE);
                    resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Reloads the saved file through the same path helpers as onCreate; if nothing
                // exists at that path, the image view is left as it was.
                String fileName = StringUtil.combinePath(getFilesDir() + "/", StringUtil.concat(
                        new StringBuilder().append(appStatus.session.dealerId).append("_"), shopId, ".png"));

                if (this.fileExists(fileName)) {
                    ImageView image = (ImageView) this.findViewById(R.id.shop_photo);
                    Bitmap bm = BitmapFactory.decodeFile(fileName);
                    image.setImageBitmap(bm);
                }
            }
            // photoUri is null when this screen was recreated while the crop screen was shown.
            File file = photoUri == null ? null : new File(photoUri.getPath());
            if (file != null && file.exists()) {

            }
        }
    }

    /**
     * Input of the crop screen. Gallery and camera results set it, and it is cleared to null each
     * time the photo menu opens.
     */
    public Uri photoUri;
    public static final int DEFAULT_VALUE = 0;

    public activity_ProfileEdit() {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int defaultValue = DEFAULT_VALUE;
                    throw new NullPointerException();
                } catch (Exception e) {
                    String exceptionMessage = (String) msg.obj;
                    if (exceptionMessage != "") {
                        AuthHelper.createAlertDialogWithListener(activity_ProfileEdit.this, exceptionMessage, false,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                    }
                }
            }
        };
    }

    /**
     * Opens the crop action on photoUri with a 1:1 frame and 90x90 output and asks for the bitmap
     * inline; the result comes back under request code 5. photoUri must be set before the call.
     */
    public final void startCrop() {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(photoUri, "image/*");
        intent.putExtra("outputX", 90);
        intent.putExtra("outputY", 90);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 5);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        // The three field buttons only build an intent and break out of the switch, while every
        // other case returns early, so only those three reach the shared extras and request code 0
        // at the end.
        switch (view.getId()) {
            case R.id.shop_addr_btn:
                intent = new Intent(this, activity_shopInfoEdit.class);
                intent.putExtra("EditMode", 2);
                break;

            case R.id.shop_name_btn:
                intent = new Intent(this, activity_shopInfoEdit.class);
                intent.putExtra("EditMode", 0);
                break;

            case R.id.shop_tel_btn:
                intent = new Intent(this, activity_shopInfoEdit.class);
                intent.putExtra("EditMode", 1);
                break;

            case R.id.back_shop_info:
                intent = new Intent();
                intent.putExtra("BACK", true);

                intent.putExtra("NAME", shopNameText.getText().toString());
                intent.putExtra("ADDRESS", shopAddrText.getText().toString());
                intent.putExtra("TEL", shopTelText.getText().toString());

                setResult(RESULT_OK, intent);
                finish();
                return;

            case R.id.photo_edit: {
                String oldFilePath = StringUtil.concat(new StringBuilder().append(appStatus.session.dealerId).append("_"),
                        shopId, ".png");

                String fullPathName = StringUtil.combinePath(getFilesDir() + "/", oldFilePath);
                // Reset before a new pick, so photoUri only holds a URI from this attempt's
                // gallery or camera result.
                photoUri = null;

                String[] items;
                // The delete choice is offered only when a saved photo exists, which gives four
                // items instead of three. The listener receives both the full path and the bare
                // file name.
                if (fileExists(fullPathName)) {
                    items = new String[]{"사진찍기", "갤러리에서 선택", "지우기", "취소"};
                } else {
                    items = new String[]{"사진찍기", "갤러리에서 선택", "취소"};
                }

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this,
                        android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                alertDialog.setCancelable(true);
                // A checked index of -1 leaves no item preselected.
                alertDialog.setSingleChoiceItems(items, -1, new ProfilePhotoPickerListener(activity_ProfileEdit.this, fullPathName, oldFilePath));
                final AlertDialog alert = alertDialog.create();
                alert.show();

                return;
            }

            // Nav cases return BACK false with no field values, unlike the two back paths. n0 only
            // closes this screen.
            case R.id.n0_btn:
                intent = new Intent();
                intent.putExtra("BACK", false);
                setResult(RESULT_OK, intent);
                finish();
                return;

            case R.id.n1_btn:
                intent = new Intent();
                intent.putExtra("BACK", false);
                setResult(RESULT_OK, intent);

                // CLEAR_TOP brings back an existing visit screen in the task and finishes the
                // screens above it.
                intent = new Intent(this, activity_VisitAuth.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return;

            case R.id.n2_btn:
                intent = new Intent();
                intent.putExtra("BACK", false);
                setResult(RESULT_OK, intent);

                intent = new Intent(this, activity_RemoteAuth.class);
                startActivity(intent);
                finish();
                return;

            // Here finish is called before activity_AuthKey starts, the reverse of the n1 and n2
            // order.
            case R.id.n3_btn:
                progressDialog = AuthHelper.createProgressDialog(this, "정보를 갱신하고 있습니다.");

                intent = new Intent();
                intent.putExtra("BACK", false);
                setResult(RESULT_OK, intent);
                finish();

                intent = new Intent(this, activity_AuthKey.class);
                startActivity(intent);
                return;

            default:
                return;
        }

        // Sends the shop id and the current summary texts with the EditMode set above; the answer
        // returns to onActivityResult as request code 0.
        intent.putExtra("ShopID", shopId);
        intent.putExtra("Name", shopNameSummary.getText().toString());
        intent.putExtra("Tel", shopTelSummary.getText().toString());
        intent.putExtra("Addr", shopAddrSummary.getText().toString());
        startActivityForResult(intent, 0);

    }

    /** A progress dialog still open when the screen closes, such as n3's, closes with it. */
    @Override
    public void onDestroy() {
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }

}
