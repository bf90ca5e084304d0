package com.dranebex.ui.ui.chat.input

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.LifecycleOwner
import com.bumptech.glide.Glide
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.R
import com.dranebex.ui.model.KusThumbnailFile
import com.dranebex.ui.ui.chat.KusChatViewModel
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show
import java.io.File
import java.net.URLConnection

/**
 * A permission the screen asks for, with the request code its result comes back with.
 */
data class KusRequestPermission(val manifestString: String, val requestCode: Int)

/**
 * An activity the screen starts for a result, with the request code the result comes back with.
 */
data class KusStartIntent(val intent: Intent, val requestCode: Int)

/**
 * The chat's input: the text, the send button (enabled as the view model says), the attach button
 * (storage permission where needed, then a file picker) and the picked files with their remove
 * buttons.
 */
class KusChatInputView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    /**
     * This stays null until initView, and the handlers use ?. on it, so a tap before then does
     * nothing.
     */
    private var viewModel: KusChatViewModel? = null

    /**
     * The layout is inflated in init, before the property initialisers below run in declaration
     * order, so their findViewById calls find the views.
     */
    init {
        orientation = VERTICAL
        View.inflate(context, R.layout.kus_view_chat_input, this)
    }

    /** The message being typed. */
    val input: EditText = findViewById(R.id.kus_input)!!

    /** Sends the text and the picked files. */
    val send: ImageView = findViewById(R.id.kus_send)!!

    /** Picks a file to send. */
    val attach: ImageView = findViewById(R.id.kus_attach)!!

    /** The picked files. */
    val thumbnails: LinearLayout = findViewById(R.id.kus_thumbnails)!!

    /**
     * Joins the input to [viewModel] for the lifetime of [owner].
     */
    internal fun initView(viewModel: KusChatViewModel, owner: LifecycleOwner) {
        this.viewModel = viewModel
        input.doAfterTextChanged { viewModel.textChanged(it?.toString()) }
        send.setOnClickListener {
            viewModel.sendClicked()
            // The text is cleared after sendClicked, which fires doAfterTextChanged once more with
            // an empty text.
            input.text = null
        }
        attach.setOnClickListener { attachClicked() }
        // Enabled state follows the view model's LiveData, and the observers stop with owner.
        viewModel.sendButtonDisabled.observe(owner) { send.isEnabled = !it }
        viewModel.addAttachmentButtonEnabled.observe(owner) { attach.isEnabled = it }
        viewModel.inputAttachments.observe(owner) { files -> showThumbnails(files.orEmpty()) }
    }

    /**
     * Lets the customer type and send again.
     */
    fun enableInputView() = setInputEnabled(true)

    /**
     * Stops the customer typing and sending (e.g. while the assistant offers choices).
     */
    fun disableInputView() = setInputEnabled(false)

    /**
     * Takes the picked file of the picker started by [attachClicked] (this view's overload of
     * android-all's hidden View.onActivityResult).
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        // Another request code, a cancelled picker or a result without a uri is ignored.
        if (requestCode == PICK_FILE && resultCode == Activity.RESULT_OK && uri != null) attach(uri)
    }

    /**
     * Opens the picker once the storage permission is granted.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A denial, or an empty result from an interrupted request, opens nothing.
        if (requestCode == STORAGE_PERMISSION && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            openPicker()
        }
    }

    private fun setInputEnabled(enabled: Boolean) {
        input.isEnabled = enabled
        // When re-enabling, attach is off only if the view model says false, so no value yet
        // counts as enabled. Send is on only when sendButtonDisabled is known and false, so no
        // value keeps it off.
        attach.isEnabled = enabled && viewModel?.addAttachmentButtonEnabled?.value != false
        send.isEnabled = enabled && viewModel?.sendButtonDisabled?.value == false
    }

    private fun attachClicked() {
        // From Android 13 the picker needs no storage permission (and it is never granted).
        val granted = ContextCompat.checkSelfPermission(context, STORAGE) == PackageManager.PERMISSION_GRANTED
        if (granted || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            openPicker()
        } else {
            viewModel?.requestPermission(KusRequestPermission(STORAGE, STORAGE_PERMISSION))
        }
    }

    private fun openPicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
        viewModel?.startIntent(KusStartIntent(intent, PICK_FILE))
    }

    /** Copies the picked file into the cache, where the upload reads it. */
    private fun attach(uri: Uri) {
        try {
            val resolver = context.contentResolver
            // The name is the provider's display name, else the uri's last path segment, else
            // "attachment".
            val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "attachment"
            // Picked files with the same name write to the same file in the cache.
            val file = File(context.cacheDir, name)
            // openInputStream may return null. The !! turns that into an exception, which is
            // caught below like any read failure, logged, and the file is not attached.
            resolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            // The type is taken from the resolver, then guessed from the name, and finally
            // defaults to application/octet-stream.
            val type = resolver.getType(uri) ?: URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
            viewModel?.attachDocument(KusThumbnailFile(Uri.fromFile(file).toString(), name, type, file.length()))
        } catch (e: Exception) {
            KusLog.kusLogError("Error attaching $uri ${e.localizedMessage}")
        }
    }

    private fun showThumbnails(files: List<KusThumbnailFile>) {
        // The row is rebuilt from scratch on every change, and an empty list hides it.
        thumbnails.removeAllViews()
        if (files.isEmpty()) thumbnails.remove() else thumbnails.show()
        files.forEach { file ->
            val item = LayoutInflater.from(context).inflate(R.layout.kus_item_thumbnail, thumbnails, false)
            Glide.with(this).load(file.uri).into(item.findViewById<ImageView>(R.id.kus_thumbnail_image)!!)
            item.findViewById<TextView>(R.id.kus_thumbnail_name)!!.text = file.name
            // Removal goes through the view model, and the row is redrawn when inputAttachments
            // changes.
            item.findViewById<ImageView>(R.id.kus_thumbnail_remove)!!.setOnClickListener { viewModel?.removeAttachment(file) }
            thumbnails.addView(item)
        }
    }

    private companion object {
        const val STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE
        /**
         * These request codes come back through onActivityResult and onRequestPermissionsResult,
         * so the two must differ.
         */
        const val STORAGE_PERMISSION = 8101
        const val PICK_FILE = 8102
    }
}
