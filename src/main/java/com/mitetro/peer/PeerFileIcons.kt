package com.mitetro.peer

/** The icon shown for a file, chosen by its extension. */
object PeerFileIcons {
    fun iconForFile(name: String): Int =
        when (name.substringAfterLast('.', "").lowercase()) {
            "jpg", "jpeg", "png", "gif", "webp", "heic", "bmp" -> R.mipmap.file_photo_foreground
            "mp4", "mkv", "mov", "avi", "webm", "3gp" -> R.mipmap.file_video_foreground
            "mp3", "m4a", "aac", "flac", "ogg", "wav", "opus" -> R.mipmap.file_audio_foreground
            "zip", "rar", "7z", "tar", "gz" -> R.mipmap.file_zip_foreground
            "apk" -> R.mipmap.file_apk_foreground
            "pdf", "doc", "docx", "txt", "odt", "xls", "xlsx", "ppt", "pptx" -> R.mipmap.file_doc_foreground
            else -> R.drawable.ic_peer_file
        }
}
