/*
 * Orders FileModel instances by dateTime in ascending order, smallest value first.
 */
package com.daltalia.statussaver.utils

import com.daltalia.statussaver.models.FileModel
import java.util.Comparator

class FileComparator : Comparator<FileModel> {
    override fun compare(fileModel1: FileModel?, fileModel2: FileModel?): Int {
        // Either null argument throws a NullPointerException.
        return fileModel1!!.dateTime.compareTo(fileModel2!!.dateTime)
    }
}
