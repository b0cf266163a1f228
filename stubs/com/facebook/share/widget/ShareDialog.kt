// Stand-in for the Facebook share dialog, which can't be had here. It can show only where the
// Facebook app is installed, and hands the photo to that app.
package com.facebook.share.widget

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import com.facebook.share.model.SharePhotoContent

class ShareDialog(private val activity: Activity) {

    fun canShow(content: SharePhotoContent) = try {
        activity.packageManager.getPackageInfo(FACEBOOK_APP, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    fun show(content: SharePhotoContent) {
        val path = MediaStore.Images.Media.insertImage(activity.contentResolver, content.photos[0].bitmap, "Picture", null)
        val intent = Intent(Intent.ACTION_SEND)
        intent.setPackage(FACEBOOK_APP)
        intent.type = "image/jpeg"
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path))
        activity.startActivity(intent)
    }

    companion object {
        private const val FACEBOOK_APP = "com.facebook.katana"
    }
}
