/*
 * Copies one file's progress onto the matching file of the active download and hands the rebuilt
 * lecture to setDownloadProgress. Does nothing when no download is active.
 */
package com.evrato.mobile.download.DownloadManager

import com.evrato.mobile.data.type.OCBLectureFile

internal suspend fun OCBDownload.handleFileDownloadProgressBody(file: OCBLectureFile) {
    val id = file.id
    val progress = file.progress
    val type = file.type

    val activeDownload = activeDownload ?: return


    val fileArray =
        getFileArrayToUpdate(activeDownload, type).map { lectureFile ->
            if (lectureFile.id == id)
                // If no id matches, the lecture passes through unchanged.
                lectureFile.progress = progress
            lectureFile
        }

    val updatedLecture = updateFileArrayOfLecture(
        activeDownload,
        fileArray,
        type
    )

    setDownloadProgress(updatedLecture)
}
