package com.mitetro.peer

/** The icon shown for a file, chosen by its extension. */
object PeerFileIcons {
    fun iconForFile(name: String): Int =
        when (name.substringAfterLast('.', "").lowercase()) {
            "jpg", "jpeg", "png", "gif", "webp", "heic", "bmp" -> R.mipmap.file_photo
            "mp4", "mkv", "mov", "avi", "webm", "3gp" -> R.mipmap.file_video
            "mp3", "m4a", "aac", "flac", "ogg", "wav", "opus" -> R.mipmap.file_audio
            "zip", "rar", "7z", "tar", "gz" -> R.mipmap.file_zip
            "apk" -> R.mipmap.file_apk
            "pdf", "doc", "docx", "txt", "odt", "xls", "xlsx", "ppt", "pptx" -> R.mipmap.file_doc
            else -> R.drawable.ic_peer_file
        }
}
