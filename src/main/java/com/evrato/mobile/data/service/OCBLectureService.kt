/*
 * Stores each lecture as JSON under lecture:<id>. Adding works as an upsert. Removal first takes
 * the lecture out of its course record, then deletes the row.
 */
package com.evrato.mobile.data.service

import com.evrato.mobile.data.type.OCBLecture

object OCBLectureService {
    @Throws
    fun addLecture(lecture: OCBLecture): OCBLecture {
        // An existing row is overwritten through updateLecture instead of create.
        if (getLecture(lecture.id) !== null) {
            updateLecture(lecture)
            return lecture
        }

        val dbKey = "lecture:${lecture.id}"

        DatabaseService.create(dbKey, lecture)

        return lecture
    }

    @Throws
    fun getLecture(lectureId: Int): OCBLecture? {
        val data =
            DatabaseService.get("lecture:$lectureId")
                ?: return null

        return OCBLecture.fromJSONString(data.value!!)
    }

    @Throws
    fun updateLecture(lecture: OCBLecture) {
        // Updating an unknown lecture does nothing.
        if (getLecture(lecture.id) === null) return

        DatabaseService.update("lecture:${lecture.id}", lecture)
    }

    fun removeLecture(lectureId: Int) {
        // An unknown id returns before any change to a course.
        val lecture =
            getLecture(lectureId)
                ?: return


        OCBCourseService.removeLectureFromCourse(lecture)

        DatabaseService.delete("lecture:${lectureId}")
    }
}
