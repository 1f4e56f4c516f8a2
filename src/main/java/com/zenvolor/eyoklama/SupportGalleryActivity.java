/*
 * Shows one image file with its name as a caption. The caller passes the file path as "image_uri"
 * and the caption as "image_name"; SupportChatActivity writes a temporary file before opening this
 * screen and deletes it once the screen returns.
 */
package com.zenvolor.eyoklama;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvolor.eyoklama.Utils.BaseActivity;

import java.io.File;

public class SupportGalleryActivity extends BaseActivity {

    private TextView txtFileName;
    private ImageView galleryImgView;

    private void initializeComponents() {
        galleryImgView = findViewById(R.id.galleryImgView);
        txtFileName = findViewById(R.id.txtFileName);

        final String imagePath = getIntent().getStringExtra("image_uri");
        File imageFile = new File(imagePath);

        // When the file is missing, the image view stays empty but the caption is still set.
        if (imageFile.exists()) {
            // Path üzerinden bitmap oluştur
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            galleryImgView.setImageBitmap(bitmap);
        }

        String imageName = getIntent().getStringExtra("image_name");
        txtFileName.setText(imageName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_gallery);
        setupHeader("");
        initializeComponents();
    }
}
