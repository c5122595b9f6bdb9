/*
 * Room entity for one checked unit; the default id 0 lets Room assign the key on insert.
 */
package com.syrafen.kangbaitest.ksf.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One checked unit. With no exception flag set it is a pass. */
@Entity
data class RecordItem(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    var sn: String? = null,
    var timestamp: Long = System.currentTimeMillis(),
    var outsideException: Boolean = false,
    var interiorException: Boolean = false,
    var drivenException: Boolean = false,
    var colorException: Boolean = false,
    var customerCompany: String? = null,
    var cameraModel: String? = null,
    var freezerModel: String? = null,
    var imgName: String? = null,
    var uploaded: Boolean = false,
) {
    /**
     * Computed only at construction, so changing a flag afterwards leaves result as it was. As a
     * var in the body it is a column of its own, which Room sets from the stored value when
     * reading.
     */
    var result: Boolean = !(outsideException || interiorException || drivenException || colorException)
}
