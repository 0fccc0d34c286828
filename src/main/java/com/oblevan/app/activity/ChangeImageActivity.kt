/*
 * Lets the user pick a picture from the device, crop it to a square and upload it as multipart
 * form data to a server endpoint chosen from the launch extras. onCreate reads the extras, sets up
 * the screen for the guardian or child case, shows the current image through Glide with the stored
 * auth token, and wires the buttons. Picking goes through onActivityResult twice: the chooser
 * result starts the cropper, and the cropper result stores the cropped file's path in path. The
 * upload button then runs uploadFile, an AsyncTask that streams the file on a background thread
 * and, on HTTP 200, opens ProfileActivity and finishes this screen.
 */
package com.oblevan.app.activity

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.oblevan.app.R
import com.oblevan.app.model.helper.Constants
import com.oblevan.app.model.helper.DataHelper
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.UUID

class ChangeImageActivity : AppCompatActivity() {

    /**
     * These fields are filled only when all four launch extras are present; otherwise they stay
     * empty strings, which the later checks treat as absent.
     */
    var imageUrl = ""
    /**
     * Local filesystem path of the cropped image; it is empty until a crop succeeds, and the
     * upload button refuses to upload while it is empty.
     */
    var path = ""
    /**
     * Exactly "guardian" selects the guardian text and name field; any other value, including
     * empty, is handled as the child case.
     */
    var activityName = ""
    /**
     * Empty means the upload adds a new guardian with PUT; non-empty means an existing record is
     * updated with POST.
     */
    var guardianId = ""
    var guardianName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_image)

        // Extras are read only if all four exist, so an intent missing any one of them behaves
        // like adding a new guardian with no current image.
        if (intent.hasExtra("image_url") && intent.hasExtra("activity")
            && intent.hasExtra("guardian_id") && intent.hasExtra("guardian_name")
        ) {
            imageUrl = intent.getStringExtra("image_url")!!
            activityName = intent.getStringExtra("activity")!!
            guardianId = intent.getStringExtra("guardian_id")!!
            guardianName = intent.getStringExtra("guardian_name")!!
        }

        if (activityName == "guardian") {
            findViewById<TextView>(R.id.descChangeImage).text =
                "Change guardian's image here"
            findViewById<EditText>(R.id.guardianNameEdit).visibility = View.VISIBLE

        } else {
            findViewById<TextView>(R.id.descChangeImage).text = "Change child's image here"
            findViewById<EditText>(R.id.guardianNameEdit).visibility = View.GONE
            // The child case hides and clears the name field, so an add request built from it
            // carries an empty name.
            findViewById<EditText>(R.id.guardianNameEdit).setText("")
        }

        // The same stored token is sent as the Authorization header both when loading the image
        // here and in uploadFile.
        val authToken = DataHelper.getDefaults(this, "authToken")
        if (imageUrl.isNotEmpty()) {
            val glideUrl = GlideUrl(
                this.imageUrl, LazyHeaders.Builder().addHeader("Authorization", authToken)
                    .build()
            )
            // The current image is shown and the name field pre-filled only when both the URL and
            // the guardian id are non-empty.
            if (guardianId.isNotEmpty()) {
                findViewById<EditText>(R.id.guardianNameEdit).setText(guardianName)
                // Disk and memory caching are both turned off, so the image is fetched from the
                // server on every load; the avatar drawable shows while loading and on failure.
                Glide.with(this)
                    .load(glideUrl)
                    .placeholder(R.drawable.avatar)
                    .signature(object : Key {
                        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
                            UUID.randomUUID().toString()
                        }
                    })
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .error(R.drawable.avatar)
                    .into(findViewById<ImageView>(R.id.changeAvatar))
            }
        }

        findViewById<ImageView>(R.id.changeAvatar).setOnClickListener {
            val pickPhoto = Intent()
            pickPhoto.type = "image/*"
            pickPhoto.action = Intent.ACTION_GET_CONTENT
            // Request code 1 is the one onActivityResult matches to hand the picked image to the
            // cropper.
            startActivityForResult(Intent.createChooser(pickPhoto, "Select Picture"), 1)
        }

        findViewById<ImageButton>(R.id.btnBackImage).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btnUpload).setOnClickListener {
            if (DataHelper.checkInternetConnection(this)) {
                val name = findViewById<EditText>(R.id.guardianNameEdit).text.toString()

                // Three endpoints are possible: an empty guardianId gives PUT to the add URL with
                // the encoded name appended (for example "Ann Lee" becomes "Ann+Lee"); a set id in
                // the child case gives POST to the change-image URL plus the id; a set id in the
                // guardian case gives POST to the edit URL with the id and a name query parameter.
                if (path.isNotEmpty()) {
                    if (guardianId.isEmpty()) {
                        uploadFile(path, Constants.URL_ADD_GUARDIAN + URLEncoder.encode(name, "UTF-8"), "PUT").execute()
                    } else {
                        if (activityName != "guardian") {
                            uploadFile(path, Constants.URL_CHANGE_IMAGE + guardianId, "POST")
                                .execute()
                        } else {
                            uploadFile(
                                path,
                                Constants.URL_EDIT_GUARDIAN + guardianId + "?name=" + URLEncoder.encode(name, "UTF-8"),
                                "POST"
                            ).execute()
                        }
                    }
                } else {
                    Toast.makeText(this, "Select an image.", Toast.LENGTH_SHORT).show()
                }

            } else {
                Toast.makeText(
                    this,
                    "No internet connection.", Toast.LENGTH_SHORT
                ).show()
            }
        }

    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        try {

            // First step: the content URI picked in the chooser goes to the cropper with a fixed
            // 1:1 ratio and compression quality 50, which reports back under
            // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            if (requestCode == 1 && resultCode == RESULT_OK) {
                // A result without a URI throws here; the outer catch swallows it, so nothing
                // happens and path stays as before.
                val result = data?.data!!
                CropImage.activity(result)
                    .setAspectRatio(1, 1)
                    .setOutputCompressQuality(50)
                    .setFixAspectRatio(true)
                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .start(this)
            }

            // Second step: a successful crop previews the new image and records its file path,
            // which is what enables the upload button.
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                val result = CropImage.getActivityResult(data)
                if (result != null && resultCode == AppCompatActivity.RESULT_OK) {
                    val imagePath = result.uri
                    findViewById<ImageView>(R.id.changeAvatar).setImageURI(imagePath)
                    path = File(imagePath.path).toString()
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    val error: Exception = result.error
                }
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Each instance uploads one file once, as an AsyncTask can only be executed once; its fields
     * are set up at construction on the UI thread.
     */
    inner class uploadFile(
        val selectedFilePath: String, val url: String,
        val method: String
    ) :
        AsyncTask<Void?, Void?, String>() {
        val activity = this@ChangeImageActivity
        var connection: HttpURLConnection? = null
        var dataOutputStream: DataOutputStream? = null
        var lineEnd = "\r\n"
        val twoHyphens = "--"
        /**
         * The boundary must match the one declared in the Content-Type header and the delimiter
         * lines written around the file part.
         */
        val boundary = "*****"
        var bytesRead = 0
        var bytesAvailable = 0
        var bufferSize = 0
        var buffer = ByteArray(0)
        var serverResponseCode = 0
        /**
         * Each chunk copied from the file is capped at 1 MiB, that is 1048576 bytes.
         */
        val maxBufferSize = 1024 * 1024
        val selectedFile = File(selectedFilePath)
        val authToken = DataHelper.getDefaults(this@ChangeImageActivity, "authToken")
        /**
         * Takes the last non-empty path segment; for example "/data/cache/cropped.jpg" gives
         * "cropped.jpg", and a trailing slash in "/a/b/" still gives "b".
         */
        val parts =
            selectedFilePath.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val fileName = parts[parts.size - 1]

        /**
         * Runs on the UI thread before the background work and shows the progress overlay that
         * onPostExecute hides again.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            findViewById<RelativeLayout>(R.id.lytProgressImage).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): String? {
            // This runs off the UI thread, so the toast is posted to it; an empty string is
            // returned and no request is made.
            if (!selectedFile.isFile) {
                runOnUiThread {
                    Toast.makeText(
                        this@ChangeImageActivity,
                        "Select a valid file", Toast.LENGTH_LONG
                    ).show()
                }
                return ""
            } else {
                try {
                    val fileInputStream = FileInputStream(selectedFile)

                    // The connection is wrapped by Firebase Performance so the request is recorded
                    // in its network metrics.
                    val connection =
                        FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as HttpURLConnection
                    this.connection = connection
                    connection.doInput = true
                    connection.doOutput = true
                    connection.useCaches = false
                    connection.requestMethod = method
                    connection.setRequestProperty("Connection", "Keep-Alive")
                    connection.setRequestProperty("ENCTYPE", "multipart/form-data")
                    connection.setRequestProperty(
                        "Content-Type",
                        "multipart/form-data;boundary=$boundary"
                    )
                    connection.setRequestProperty("uploadfile", selectedFilePath)
                    connection.setRequestProperty("Authorization", authToken)
                    // The body is written as an opening boundary line, the part header, a blank
                    // line, the raw file bytes, a CRLF and a closing boundary ending in "--".
                    dataOutputStream = DataOutputStream(connection.outputStream)
                    dataOutputStream!!.writeBytes(twoHyphens + boundary + lineEnd)
                    dataOutputStream!!.writeBytes(
                        "Content-Disposition: form-data; name=\"uploadfile\";filename=\"" +
                                "test" + "\"" + lineEnd
                    )
                    dataOutputStream!!.writeBytes(lineEnd)
                    // The buffer is sized once from the first available count; later reads ask for
                    // no more than the remaining bytes, so they fit. For a 2.5 MiB file the reads
                    // are 1 MiB, 1 MiB, 0.5 MiB, then a zero-length read ends the loop; an empty
                    // file skips the loop and sends an empty part.
                    bytesAvailable = fileInputStream.available()
                    bufferSize = bytesAvailable.coerceAtMost(maxBufferSize)
                    buffer = ByteArray(bufferSize)
                    // read file and write it into form...
                    bytesRead =
                        fileInputStream.read(buffer, 0, bufferSize)
                    while (bytesRead > 0) {
                        try {
                            dataOutputStream!!.write(
                                buffer,
                                0,
                                bytesRead
                            )
                        } catch (e: OutOfMemoryError) {
                            Toast.makeText(
                                this@ChangeImageActivity, "Insufficient Memory!",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        bytesAvailable = fileInputStream.available()
                        bufferSize =
                            bytesAvailable.coerceAtMost(maxBufferSize)
                        bytesRead =
                            fileInputStream.read(buffer, 0, bufferSize)
                    }
                    dataOutputStream!!.writeBytes(lineEnd)
                    dataOutputStream!!.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd)

                    // Responses from the server (code and message)
                    try {
                        // Reading the response code sends the request and blocks until the status
                        // line arrives; the code stays 0 if this throws OutOfMemoryError.
                        serverResponseCode = connection.responseCode
                    } catch (e: OutOfMemoryError) {
                        Toast.makeText(
                            this@ChangeImageActivity, "Memory Insufficient!",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    val serverResponseMessage =
                        connection.responseMessage
                    // Only status 200 counts as success; other codes such as 201 skip navigation
                    // and are just returned. Navigation and finish run on the UI thread because
                    // this is the background thread.
                    if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                        runOnUiThread {
                            //Checking is Guardian or child
                            if (activityName == "guardian") {
                                val intent = Intent(
                                    this@ChangeImageActivity,
                                    ProfileActivity::class.java
                                )
                                startActivity(intent)
                            } else {
                                val intent = Intent(
                                    this@ChangeImageActivity,
                                    ProfileActivity::class.java
                                )
                                startActivity(intent)
                            }
                            Toast.makeText(
                                this@ChangeImageActivity, "Image" +
                                        " Upload completed.", Toast.LENGTH_LONG
                            ).show()
                            finish()
                        }
                    }
                    fileInputStream.close()
                    dataOutputStream!!.flush()
                    dataOutputStream!!.close()

                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    runOnUiThread {
                        Toast.makeText(
                            this@ChangeImageActivity, "File Not Found", Toast.LENGTH_SHORT
                        ).show()
                    }
                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                    runOnUiThread {
                        Toast.makeText(
                            this@ChangeImageActivity, "URL Error!", Toast.LENGTH_SHORT
                        ).show()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    // IOExceptions from connecting, writing the body or reading the status are
                    // reported by a runnable posted to the UI thread.
                    runOnUiThread(ChangeImageActivityFileErrorToast(this))
                }
                // The status code is returned as text, for example "200", or "0" when no status
                // was read.
                return "" + serverResponseCode
            }
        }

        /**
         * Runs on the UI thread after doInBackground whatever it returned and only hides the
         * progress overlay; the returned string is not used.
         */
        override fun onPostExecute(s: String) {
            super.onPostExecute(s)
            findViewById<RelativeLayout>(R.id.lytProgressImage).visibility = View.GONE
        }

    }

}
