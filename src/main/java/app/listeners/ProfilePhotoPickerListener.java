/*
 * Handles the photo dialog choice for the profile-edit screen. Index 0 launches the camera,
 * writing to a temp file; index 1 opens the image picker; index 2 deletes the stored photo and
 * clears its view. The camera result returns to the activity under request code 4 and the picker
 * result under code 2.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;

import kr.welvilin.kyauth.R;
import kr.welvilin.kyauth.activity.activity_ProfileEdit;

public class ProfilePhotoPickerListener implements DialogInterface.OnClickListener {
    public final activity_ProfileEdit edit;
    public final String fileName;
    public final String photoFileName;


    public ProfilePhotoPickerListener(final activity_ProfileEdit activity, final String fileName, final String photoFileName) {
        this.edit = activity;
        this.fileName = fileName;
        this.photoFileName = photoFileName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:

                //사진을 찍기 위하여 설정합니다.
                Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                String urlCapture = "tmp_" + edit.shopId + ".jpg";
                // The capture URI is kept on the activity; for a shopId of 12 it points to
                // tmp_12.jpg in the root of external storage.
                edit.photoUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), urlCapture));
                intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, edit.photoUri);

                edit.startActivityForResult(intentCamera, 4);
                break;

            case 1:
                //앨범에서 선택
                Intent intentAlbum = new Intent(Intent.ACTION_PICK);
                intentAlbum.setType(MediaStore.Images.Media.CONTENT_TYPE);
                edit.startActivityForResult(intentAlbum, 2);
                break;
            case 2:
                // 사진 이미지 삭제 - 매매자가로고가 존재하는지 확인
                if (edit.fileExists(fileName)) {
                    if (new File(edit.getFilesDir(), photoFileName).delete()) {
                        ImageView iv = edit.findViewById(R.id.shop_photo);
                        iv.setImageBitmap(null);
                    }
                }
                break;

            default:
                break;
        }

        // The dialog is cancelled after every choice, including indexes that match no case.
        dialog.cancel();
    }
}
