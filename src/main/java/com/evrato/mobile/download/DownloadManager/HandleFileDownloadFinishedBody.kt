/*
 * Records one finished file on the active download by giving it its path, full progress and the
 * downloaded state. It then stores the rebuilt lecture in activeDownload and both services, and
 * completes the download once isLectureDownloaded accepts it.
 */
package com.evrato.mobile.download.DownloadManager

import com.evrato.mobile.DownloadManager.type.OCBDownloadState
import com.evrato.mobile.data.service.OCBDownloadService
import com.evrato.mobile.data.service.OCBLectureService
import com.evrato.mobile.data.type.OCBLectureFile

internal suspend fun OCBDownload.handleFileDownloadFinishedBody(file: OCBLectureFile) {
    val id = file.id
    val type = file.type
    val path = file.path

    // With no active download, a finished file changes nothing.
    val activeDownload = activeDownload ?: return

    val fileArray =
        getFileArrayToUpdate(activeDownload, type).map { lectureFile ->
            if (lectureFile.id == id){
                // Updates the matching entry in place; map keeps every other file unchanged.
                lectureFile.uri = path
                lectureFile.progress = 100.0
                lectureFile.state = OCBDownloadState.DOWNLOADED.state
            }
            lectureFile
        }



    val updatedLecture = updateFileArrayOfLecture(
        activeDownload,
        fileArray,
        type
    )

   this.activeDownload = updatedLecture
    OCBDownloadService.updateDownloads(updatedLecture)
    OCBLectureService.updateLecture(updatedLecture)

    val isFinished = isLectureDownloaded(updatedLecture)
    if (!isFinished) return
    completeDownload(updatedLecture)
}
