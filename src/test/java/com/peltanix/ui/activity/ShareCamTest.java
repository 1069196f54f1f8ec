package com.peltanix.ui.activity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.nordavik.Library.model.MyCamera;
import com.nordavik.Library.util.QRUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.zendavel.joylite.R;
import io.zendavel.joylite.TestApp;

import static com.peltanix.ui.activity.Screens.click;
import static com.peltanix.ui.activity.Screens.fromDeviceList;
import static com.peltanix.ui.activity.Screens.mainScreen;
import static com.peltanix.ui.activity.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a camera: the camera hands out a guest code, shown as a QR code and sent to other apps; revoking ends it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareCamTest {

    @After
    public void tearDown() {
        TestApp.stop();
    }

    /** The phone's media store (the host's part): keeps each inserted image in a file. */
    public static class MediaStoreStandIn extends ContentProvider {
        final List<File> images = new ArrayList<File>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            try {
                images.add(File.createTempFile("media", ".jpg"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return Uri.withAppendedPath(uri, String.valueOf(images.size()));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = images.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 1;
        }
    }

    /** A media store that takes no image, as on a phone whose storage cannot be written. */
    public static class FullMediaStore extends MediaStoreStandIn {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }
    }

    private static String readQr(Bitmap bitmap) throws Exception {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels)))).getText();
    }

    private static ShareCamActivity shareScreen() throws Exception {
        TestApp.startWith(TestApp.PTZ);
        return fromDeviceList(mainScreen(), 0, R.id.ly_camera_share, ShareCamActivity.class);
    }

    /** Taps share and waits until the screen starts the QR screen; returns that screen's intent. */
    private static Intent askForCode(final ShareCamActivity share) throws Exception {
        click(share.findViewById(R.id.txt_share_ok));
        TestApp.until("share code", new TestApp.Check() {
            @Override
            public boolean ok() {
                return shadowOf(share).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(share).peekNextStartedActivity();
    }

    /** Asks for a guest code and opens the QR screen once it shows the code. */
    private static ShareQRCodeActivity qrScreen() throws Exception {
        ShareCamActivity share = shareScreen();
        askForCode(share);
        ShareQRCodeActivity qr = open(share, ShareQRCodeActivity.class);
        final ImageView shown = (ImageView) qr.findViewById(R.id.img_share_qr_code);
        TestApp.until("QR code", new TestApp.Check() {
            @Override
            public boolean ok() {
                return shown.getDrawable() != null;
            }
        });
        return qr;
    }

    @Test
    public void theQrCodeCarriesAGuestCodeTheCameraAccepts() throws Exception {
        final ShareQRCodeActivity qr = qrScreen();
        String token = qr.getIntent().getStringExtra("share_device");
        Drawable drawable = ((ImageView) qr.findViewById(R.id.img_share_qr_code)).getDrawable();
        assertEquals(token, readQr(((BitmapDrawable) drawable).getBitmap()));

        String plain = QRUtils.decodeBase64(token);
        assertTrue(plain, plain.startsWith(TestApp.PTZ + "_"));
        assertEquals(MyCamera.CAMERA_STATUS_ONLINE, Screens.guestLogin(TestApp.PTZ, plain.substring(TestApp.PTZ.length() + 1)));

        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        click(qr.findViewById(R.id.btn_share_qr_code));
        Intent chooser = shadowOf(qr).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(image);
        File sent = media.images.get(Integer.parseInt(image.getLastPathSegment()) - 1);
        assertEquals(token, readQr(BitmapFactory.decodeFile(sent.getPath())));
    }

    @Test
    public void withoutTheMediaStoreTheCodeIsSharedAsText() throws Exception {
        ShareQRCodeActivity qr = qrScreen();
        Robolectric.setupContentProvider(FullMediaStore.class, MediaStore.AUTHORITY);
        click(qr.findViewById(R.id.btn_share_qr_code));
        Intent send = shadowOf(qr).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
    }

    @Test
    public void revokingEndsEveryGuestCode() throws Exception {
        ShareCamActivity share = shareScreen();
        String plain = QRUtils.decodeBase64(askForCode(share).getStringExtra("share_device"));
        String code = plain.substring(plain.indexOf('_') + 1);

        click(share.findViewById(R.id.txt_share_cancel));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_positive).performClick();
        TestApp.idle(300);
        assertEquals(share.getString(R.string.list_share_cancle_success), Screens.toast());
        assertEquals(MyCamera.CAMERA_STATUS_PWD_ERR, Screens.guestLogin(TestApp.PTZ, code));
    }
}
