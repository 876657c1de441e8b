/*
 * Stand-in for Share2 (gdut.bsx:share2, served by no registry): shares one file through the
 * system, to the named app when it is installed, else through the share sheet.
 */
package gdut.bsx.share2;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

public class Share2 {
    private final Builder mBuilder;

    private Share2(Builder builder) {
        mBuilder = builder;
    }

    public void shareBySystem() {
        Builder b = mBuilder;
        if (b.shareFileUri == null) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(b.contentType);
        send.putExtra(Intent.EXTRA_STREAM, b.shareFileUri);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (b.componentPackage != null) {
            send.setComponent(new ComponentName(b.componentPackage, b.componentClass));
        }
        // Intent.resolveActivity hands back an explicit component unchecked: ask the package manager
        if (send.getComponent() == null || b.activity.getPackageManager().resolveActivity(send, 0) == null) {
            send.setComponent(null);
            send = Intent.createChooser(send, b.title);
        }
        if (b.requestCode != -1) {
            b.activity.startActivityForResult(send, b.requestCode);
        } else {
            b.activity.startActivity(send);
        }
    }

    public static class Builder {
        private final Activity activity;
        private String contentType = "*/*";
        private Uri shareFileUri;
        private String title;
        private String componentPackage;
        private String componentClass;
        private int requestCode = -1;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setShareFileUri(Uri shareFileUri) {
            this.shareFileUri = shareFileUri;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setShareToComponent(String packageName, String className) {
            this.componentPackage = packageName;
            this.componentClass = className;
            return this;
        }

        public Builder setOnActivityResult(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public Share2 build() {
            return new Share2(this);
        }
    }
}
