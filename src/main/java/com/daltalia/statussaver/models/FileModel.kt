/*
 * Holds a file path and a Long timestamp; Serializable allows Java object serialization.
 */
package com.daltalia.statussaver.models

import java.io.Serializable

class FileModel : Serializable {
    var filePath: String = ""
    var dateTime: Long = 0
}
